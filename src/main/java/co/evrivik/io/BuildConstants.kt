package co.evrivik.io

/**
 * Hosts of development servers, comma-separated in the system property evrivik.developmentServers
 * (e.g. a LAN address); none when it is unset.
 */
val DEVELOPMENT_SERVERS: Array<String> =
    System.getProperty("evrivik.developmentServers", "").split(',').filter { it.isNotBlank() }.toTypedArray()

/**
 * Relative paths; Android combines the common and Android entries, common first.
 */
val RESOURCE_PATHS_COMMON: Array<String> =
    arrayOf("src/commonMain/resources/")

val RESOURCE_PATHS_ANDROID: Array<String> =
    arrayOf("src/main/assets/")

val RESOURCE_PATHS_IOS: Array<String> =
    arrayOf("src/iosMain/resources/")
