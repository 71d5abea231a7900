/*
 * Represents a path from one model node up to the root as an immutable collection. Each GraphNode
 * holds one ModelNode and points to its parent, so contains, size and iteration all walk the
 * parent chain. The name is prefixed with the superGraphParent's name, which places this path
 * inside an enclosing graph.
 */
package co.evrivik.model

import java.util.function.Predicate
import kotlinx.collections.immutable.ImmutableCollection

data class GraphNode(
        val modelNode: ModelNode,
        val parent: GraphNode? = null,
        val superGraphParent: GraphNode? = null
) : ImmutableCollection<ModelNode> {
    val superGraphNamePath: String? = superGraphParent?.name
    /**
     * A superGraphParent named a and a model node named b give a/b. Without a superGraphParent the
     * plain name is used.
     */
    val name: String = concatNamePath(superGraphNamePath, modelNode.name)
    /**
     * Counts this node plus every ancestor, e.g. a node two levels below the root has size 3.
     */
    override val size: Int = (parent?.size ?: 0) + 1

    override fun contains(element: ModelNode): Boolean {
        return modelNode == element || parent?.contains(element) ?: false
    }

    override fun containsAll(elements: Collection<ModelNode>): Boolean {
        return elements.all { contains(it) }
    }

    override fun isEmpty(): Boolean {
        return false
    }

    /**
     * Iterator traversing the parents until it passes the root node
     */
    override fun iterator(): Iterator<ModelNode> {
        return Iter(this)
    }

    override fun toString(): String {
        return "GraphNode(modelNode=$modelNode, parent=$parent, superGraphParent=$superGraphParent)"
    }

    companion object {

        fun concatNamePath(namePath: String?, name: String): String =
                if (namePath != null)
                    "$namePath/$name"
                else
                    name
    }

    private class Iter(
            private var node: GraphNode?
    ) : Iterator<ModelNode> {
        override fun hasNext(): Boolean {
            return node != null
        }

        override fun next(): ModelNode {
            val r = node!!.modelNode
            node = node!!.parent
            return r
        }
    }
}
