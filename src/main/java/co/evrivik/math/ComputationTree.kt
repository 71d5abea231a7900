/*
 * Derives each node's value from its parent's value and a shared context, chaining back to
 * rootValue; updated rebuilds the tree for new inputs.
 */
package co.evrivik.math

import co.evrivik.functional.flazy
import co.evrivik.logging.Logger
import co.evrivik.logging.error

class ComputationTree<K, V : Any, C>(
    private val rootKey: K,
    val rootValue: V,
    internal val context: C,
    private val nodes: Iterable<Node<K, V, in C>>
) {
    class Node<K, V, C>(
        val key: K,
        val parentKey: K,
        val computation: (V, C) -> V?
    )

    /**
     * When keys repeat, toMap keeps the last node.
     */
    private val values = nodes
        .map { node ->
            node.key to flazy {
                if (node.parentKey == rootKey) node.computation(rootValue, context)
                else compute(node)

            }
        }
        .toMap()

    /**
     * A null parent value or computation result gives null; an unknown parent key logs and returns
     * rootValue without applying the computation.
     */
    private fun compute(node: Node<K, V, in C>): V? =
        values[node.parentKey]?.value?.let { node.computation(it, context) } ?: if (node.parentKey in values) null else {
            Logger.error("Failed to get parent key ${node.parentKey}, using rootValue")
            rootValue
        }

    fun compute(key: K): V? = if (key == rootKey) rootValue else values[key]?.value

    fun updated(rootValue: V, context: C): ComputationTree<K, V, C> =
        ComputationTree(rootKey, rootValue, context, nodes)
}
