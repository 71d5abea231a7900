package co.evrivik.io

val DEVELOPMENT_SERVERS: Array<String> = arrayOf(
    "192.168.0.157"
)

/**
 * Relative paths; Android combines the common and Android entries, common first.
 */
val RESOURCE_PATHS_COMMON: Array<String> =
    arrayOf("src/commonMain/resources/")

val RESOURCE_PATHS_ANDROID: Array<String> =
    arrayOf("src/androidMain/resources/")

val RESOURCE_PATHS_IOS: Array<String> =
    arrayOf("src/iosMain/resources/")
