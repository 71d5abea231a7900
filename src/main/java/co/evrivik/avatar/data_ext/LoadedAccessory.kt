package co.evrivik.avatar.data_ext

data class LoadedAccessory (
    val name: String,
    val parts: List<LoadedAccessoryPart>,
    val conflictingContainers: List<String>,
) {
    /**
     * Built once at construction. Parts sharing a container give one entry, and equals ignores
     * this set.
     */
    val containers = parts.map { it.container }.toSet()
}
