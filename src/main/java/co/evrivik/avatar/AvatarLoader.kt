package co.evrivik.avatar

/**
 * Resolves "$key fallback" chains, where the first key present wins. For example, "$a $b x" gives
 * x when neither a nor b is set, and "$a" alone gives "" when a is missing.
 */
fun evaluateProperties(value: String, properties: Map<String, String>): String {
    if (!value.startsWith('$')) {
        return value
    }
    val i = value.indexOf(' ')
    val key = if (i < 0) value else value.substring(0, i)
    val after = if (i < 0) "" else evaluateProperties(value.substring(i + 1).trim(), properties)
    return if (key.startsWith('$')) {
        val actualKey = key.substring(1)
        properties[actualKey] ?: after
    } else {
        key
    }
}
