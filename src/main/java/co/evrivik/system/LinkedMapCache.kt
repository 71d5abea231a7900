/*
 * A least-recently-used cache that pairs a HashMap from key to node with a doubly linked list
 * ordered from most recently used at head to least recently used at tail. Each push and each hit
 * moves the entry to head. When the map holds capacity entries, a push evicts tail and returns it.
 */
package co.evrivik.system

import kotlin.math.max

class LinkedMapCache<KEY, TYPE>(capacity: Int) : Cache<KEY, TYPE> {

    private class Node<KEY, TYPE>(
            val key: KEY,
            val value: TYPE,
            var prev: Node<KEY, TYPE>?,
            var next: Node<KEY, TYPE>?
    )

    /**
     * Capacities below 2 are raised to 2.
     */
    private val capacity: Int = max(capacity, 2)

    private var head: Node<KEY, TYPE>? = null
    private var tail: Node<KEY, TYPE>? = null
    /**
     * The capacity*4/3 initial size keeps capacity entries under HashMap's default 0.75 load
     * factor, e.g. capacity 3 gives 4.
     */
    private val map: MutableMap<KEY, Node<KEY, TYPE>> = HashMap(this.capacity * 4 / 3)

    /**
     * Only neighbours, head and tail are relinked; the node keeps its own prev and next, which
     * every caller resets.
     */
    private fun popNode(node: Node<KEY, TYPE>) {
        if (node.prev != null) {
            node.prev!!.next = node.next
        } else {
            head = node.next
        }
        if (node.next != null) {
            node.next!!.prev = node.prev
        } else {
            tail = node.prev
        }
    }

    /**
     * The caller must already have set node.next to the current head and node.prev to null.
     */
    private fun pushNode(node: Node<KEY, TYPE>) {
        head?.prev = node
        head = node
        if (tail == null) {
            tail = node
        }
    }

    override fun pop(key: KEY): TYPE? {
        val node: Node<KEY, TYPE>? = map.remove(key)
        return if (node != null) {
            popNode(node)
            node.prev = null
            node.next = null
            node.value
        } else {
            null
        }
    }

    override fun push(key: KEY, value: TYPE): Pair<KEY, TYPE>? {
        // Removing the key first means replacing a value does not count toward capacity or leave a
        // stale node.
        pop(key)
        val lastNode = tail
        // Example with capacity 2 holding a and b, where b is more recent: pushing c evicts tail a
        // and returns a to its old value.
        val removed = if (map.size >= capacity && lastNode != null) {
            val prevLast = lastNode.prev
            tail = prevLast
            prevLast?.next = null
            lastNode.prev = null
            map.remove(lastNode.key)
            lastNode.key to lastNode.value
        } else {
            null
        }
        val freshNode = Node(key, value, null, head)
        pushNode(freshNode)
        map[key] = freshNode
        return removed
    }

    /**
     * The default is called only on a miss; its value is inserted through push, and any eviction
     * is passed to removedConsumer.
     */
    private inline fun get(key: KEY, noinline removedConsumer: ((PartialKeyVal<KEY, TYPE>) -> Unit)?, default: () -> TYPE): TYPE {
        val node = map[key]
        return if (node != null) {
            popNode(node)
            // Head is read only after popNode, because unlinking the head node changes head.
            node.next = head
            node.prev = null
            pushNode(node)
            node.value
        } else {
            val value: TYPE = default()
            val removed = push(key, value)
            if (removed != null && removedConsumer != null) {
                removedConsumer(removed)
            }
            value
        }
    }

    override fun get(key: KEY, default: () -> TYPE): TYPE = get(key, null, default)

    override fun get(key: KEY, default: () -> TYPE, removedConsumer: (PartialKeyVal<KEY, TYPE>) -> Unit): TYPE = get(key, removedConsumer, default)

    /**
     * A miss returns null and inserts nothing.
     */
    override fun get(key: KEY): TYPE? {
        val node = map[key]
        return if (node != null) {
            popNode(node)
            node.next = head
            node.prev = null
            pushNode(node)
            node.value
        } else {
            null
        }
    }

    override fun getSize(): Int {
        return map.size
    }

}
