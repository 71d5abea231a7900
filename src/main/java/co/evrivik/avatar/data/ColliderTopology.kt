/*
 * Enum of collider topologies, with LINE_LIST as its only value.
 */
package co.evrivik.avatar.data

@Suppress("unused")
enum class ColliderTopology {
    LINE_LIST,
}
