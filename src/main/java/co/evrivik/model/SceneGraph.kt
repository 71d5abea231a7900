/*
 * Holds an immutable tree of instances in which one ModelNode can appear as several GraphNodes,
 * one for each place it is attached. Each add method leaves the receiver unchanged and returns a
 * new SceneGraph, or returns the receiver itself when a parent is missing or a check fails, so
 * callers must keep the returned value. Four persistent structures are kept in step: instances per
 * model node, the flat node list, the bone-name index and the animation scopes. Both add paths use
 * the private companion helpers to merge entries.
 */
package co.evrivik.model

import co.evrivik.functional.flazy
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.mutate
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.collections.immutable.plus
import kotlinx.collections.immutable.putAll
import kotlinx.collections.immutable.toPersistentList
import kotlinx.collections.immutable.toPersistentSet

class SceneGraph
private constructor(
    private val modelNodeToGraphNode: PersistentMap<ModelNode, PersistentList<GraphNode>>,
    val nodes: PersistentList<GraphNode>,
    private val nameToModelNode: PersistentMap<String, PersistentList<ModelNode>>,
    val rootModelNode: ModelNode,
    val rootGraphNode: GraphNode,
    val animations: PersistentMap<Animation, PersistentSet<GraphNode>>
) {
    // Starts a graph holding only the root, registered in every index so lookups by model node or
    // bone name find it.
    private constructor(
        rootModel: ModelNode,
        rootGraphNode: GraphNode,
    ) : this(
        modelNodeToGraphNode = persistentHashMapOf(rootModel to persistentListOf(rootGraphNode)),
        nodes = persistentListOf(rootGraphNode),
        nameToModelNode = persistentHashMapOf(rootModel.boneName to persistentListOf(rootModel)),
        rootModel,
        rootGraphNode,
        animations = persistentHashMapOf()
    )

    constructor(root: ModelNode) :
            this(root, GraphNode(root))

    // Has one entry per graph instance, so a model node with geometry that is attached under two
    // parent instances appears twice.
    val geometryNodes: List<ModelNode> by flazy {
        nodes.filter { it.modelNode.geometries.isNotEmpty() }
            .map { it.modelNode }
    }
    
    // Looks up by boneName, not name, and returns an empty list rather than null for an unknown
    // bone.
    operator fun get(name: String): List<ModelNode> {
        return nameToModelNode[name] ?: emptyList()
    }

    // Returns null when the model node was never added; otherwise returns all its instances in
    // creation order.
    operator fun get(modelNode: ModelNode): PersistentList<GraphNode>? {
        return modelNodeToGraphNode[modelNode]
    }

    fun addChild(parent: ModelNode, child: ModelNode): SceneGraph {
        return addChildren(parent, listOf(child))
    }

    // Creates each child once under every instance of parent: 2 parent instances and 3 children
    // give 6 new graph nodes, appended grouped by child. Each copy inherits its parent's
    // superGraphParent, so it stays in the same subgraph scope.
    fun addChildren(parent: ModelNode, childrenToAdd: Iterable<ModelNode>): SceneGraph {
        modelNodeToGraphNode[parent]?.let { parentGraphNodeList ->
            val childGraphNodeLists = childrenToAdd.map { child ->
                // Add each child to each instance of the parent
                parentGraphNodeList.map { parentGraphNode ->
                    GraphNode(child, parentGraphNode, parentGraphNode.superGraphParent)
                }
            }
            val updatedModelMap = modelNodeToGraphNode.mutate { map ->
                updateModelNodeToGraphNode(map, childrenToAdd.zip(childGraphNodeLists))
            }
            val updatedGraphNodes = nodes + childGraphNodeLists.flatten()
            val updatedNameToModelNode = nameToModelNode.mutate { map ->
                for (newModelNode in childrenToAdd) {
                    // A child whose boneName is already indexed, even by another model node,
                    // aborts the whole call. The return leaves the inline mutate block, and the
                    // maps and list built above are discarded.
                    if (!updateNameToModelNode(map, newModelNode)) {
                        println("[ERROR] Bone ${newModelNode.boneName} being added to ${parent.name} is already in graph with root ${rootModelNode.name}, ignoring the following bones: ${
                            childrenToAdd.joinToString { it.boneName }
                        }")
                        return this
                    }
                }
            }

            return SceneGraph(
                updatedModelMap,
                updatedGraphNodes,
                updatedNameToModelNode,
                rootModelNode, rootGraphNode,
                animations
            )
        }
        // When the parent is unknown, the error is logged and the unchanged graph is returned.
        println("[ERROR] Node ${parent.name} not found in graph with root ${rootModelNode.name} while adding children")
        return this
    }

    // Gives each animation an empty scope set. Because putAll overwrites, an animation that is
    // already present loses its existing scope.
    fun addAnimations(animations: Collection<Animation>): SceneGraph {
        return SceneGraph(
            modelNodeToGraphNode,
            nodes,
            nameToModelNode,
            rootModelNode,
            rootGraphNode,
            this.animations.putAll(
                animations.map { it to persistentSetOf() }
            )
        )
    }

    fun addChildGraph(parent: ModelNode, childGraph: SceneGraph): SceneGraph {
        return addChildGraphs(parent, listOf(childGraph))
    }

    // Copies every node of each child graph once per instance of parent, so a 4-node child graph
    // under a parent with 2 instances adds 8 graph nodes. The builders are built only at the end,
    // so an error return during the copy yields the receiver without any part of the copy.
    fun addChildGraphs(parent: ModelNode, childGraphs: Iterable<SceneGraph>): SceneGraph {
        modelNodeToGraphNode[parent]?.let { parentGraphNodes ->
            val modelMap = modelNodeToGraphNode.builder()
            val nodeList = nodes.builder()
            val nameMap = nameToModelNode.builder()
            val animationMap = animations.builder()
            for (childGraph in childGraphs) {
                for (parentGraphNode in parentGraphNodes) {
                    // Maps nodes of the child graph to their new instances in this graph
                    val childGraphNodeRemap = hashMapOf<GraphNode, GraphNode>()
                    // Sets both parent and superGraphParent of the copied root to the attach
                    // point, which marks where the subgraph begins.
                    val rootGraphNode = GraphNode(
                        childGraph.rootModelNode,
                        parentGraphNode,
                        parentGraphNode
                    )
                    updateModelNodeToGraphNode(modelMap, childGraph.rootModelNode, listOf(rootGraphNode))
                    nodeList.add(rootGraphNode)
                    // The result is ignored here, so a bone name already in this graph gains
                    // another model node instead of aborting as it does in addChildren.
                    updateNameToModelNode(nameMap, childGraph.rootModelNode)
                    childGraphNodeRemap[childGraph.rootGraphNode] = rootGraphNode
                    // Use an iterator to skip the first item since we already added the root
                    val graphIterator = childGraph.nodes.iterator()
                    // This works only because nodes always starts with the root, whose remap entry
                    // was set just above.
                    graphIterator.next()
                    while (graphIterator.hasNext()) {
                        val childGraphNode = graphIterator.next()
                        val childGraphNodeParent =
                            childGraphNode.parent ?: let {
                                println("[ERROR] Node ${childGraphNode.modelNode.name} of graph with root ${childGraph.rootModelNode.name} does not have a parent but it is not the root")
                                return this
                            }
                        // Parents always come before children in nodes, so a parent missing from
                        // the remap means the child graph is inconsistent, and the call is
                        // abandoned.
                        val parentGraphNodeRemap =
                            childGraphNodeRemap[childGraphNodeParent] ?: let {
                                println("[ERROR] Node ${childGraphNodeParent.modelNode.name} of graph with root ${childGraph.rootModelNode.name} not found while adding child graphs to graph with root ${rootModelNode.name}, it should just have been added")
                                return this
                            }
                        val childSuperGraphParent = childGraphNode.superGraphParent
                        // A node with no superGraphParent in the child graph is scoped to the
                        // attach point; otherwise its old scope node is remapped to that node's
                        // copy.
                        val newSuperGraphParent =
                            childSuperGraphParent?.let { parent ->
                                childGraphNodeRemap[parent] ?: let {
                                    println("[ERROR] Node ${parent.modelNode.name} of graph with root ${childGraph.rootModelNode.name} not found while adding child graphs to graph with root ${rootModelNode.name}, it should just have been added")
                                    return this
                                }
                            } ?: parentGraphNode
                        val newChildGraphNode = GraphNode(
                            childGraphNode.modelNode,
                            parentGraphNodeRemap,
                            newSuperGraphParent
                        )
                        updateModelNodeToGraphNode(modelMap, childGraphNode.modelNode, listOf(newChildGraphNode))
                        nodeList.add(newChildGraphNode)
                        updateNameToModelNode(nameMap, childGraphNode.modelNode)
                        childGraphNodeRemap[childGraphNode] = newChildGraphNode
                    }
                    // Runs once per parent instance, so each animation of the child graph gets a
                    // scope node inside every copy.
                    updateAnimationToGraphNode(
                        animationMap,
                        childGraphNodeRemap,
                        childGraph.animations,
                        parentGraphNode
                    )
                }
            }
            return SceneGraph(
                modelMap.build(),
                nodeList.build(),
                nameMap.build(),
                rootModelNode, rootGraphNode,
                animationMap.build()
            )
        }
        println("[ERROR] Node ${parent.name} not found in graph with root ${rootModelNode.name} while adding child graphs")
        return this
    }

    private companion object {
        fun updateModelNodeToGraphNode(
            modelNodeToGraphNode: MutableMap<ModelNode, PersistentList<GraphNode>>,
            newModelNodes: List<Pair<ModelNode, Collection<GraphNode>>>
        ) {
            newModelNodes.forEach { (node, nodes) ->
                updateModelNodeToGraphNode(modelNodeToGraphNode, node, nodes)
            }
        }

        /**
         * Appends to an existing instance list, which keeps creation order; a missing key starts a
         * new list.
         */
        fun updateModelNodeToGraphNode(
            modelNodeToGraphNode: MutableMap<ModelNode, PersistentList<GraphNode>>,
            newModelNode: ModelNode,
            newGraphNodeList: Collection<GraphNode>
        ) {
            val graphInstances = modelNodeToGraphNode[newModelNode]
            if (graphInstances == null) {
                modelNodeToGraphNode[newModelNode] =
                    newGraphNodeList.toPersistentList()
            } else {
                modelNodeToGraphNode[newModelNode] =
                    graphInstances.addAll(newGraphNodeList)
            }
        }

        /**
         * Returns true only when the bone name was not yet indexed. For a known name it still adds
         * the model node if it is not already listed, yet returns false, so false does not mean
         * nothing changed.
         */
        fun updateNameToModelNode(
            nameToModelNode: MutableMap<String, PersistentList<ModelNode>>,
            newModelNode: ModelNode
        ): Boolean {
            val existingInstances = nameToModelNode[newModelNode.boneName]
            return if (existingInstances == null) {
                nameToModelNode[newModelNode.boneName] = persistentListOf(newModelNode)
                true
            } else {
                nameToModelNode[newModelNode.boneName] =
                    if (!existingInstances.contains(newModelNode)) existingInstances.add(
                        newModelNode
                    ) else existingInstances
                false
            }
        }

        fun updateAnimationToGraphNode(
            animations: MutableMap<Animation, PersistentSet<GraphNode>>,
            graphNodeRemap: Map<GraphNode, GraphNode>,
            newAnimations: Map<Animation, PersistentSet<GraphNode>>,
            parentGraphNode: GraphNode,
        ) {
            // Rescopes an animation scoped to child nodes {a, b} to the copies of a and b; one
            // with an empty scope is scoped to parentGraphNode. Nodes missing from the remap are
            // logged and dropped, and the result is unioned with any existing scope for that
            // animation.
            newAnimations.forEach { (key, animatedNodes) ->
                val scopedAnimatedNodes = if (animatedNodes.isNotEmpty()) {
                    animatedNodes.mapNotNull { animatedNode ->
                        graphNodeRemap[animatedNode] ?: let {
                            println("[ERROR] Animation superparent node ${animatedNode.name} not found in graph node remap $graphNodeRemap")
                            null
                        }
                    }.toPersistentSet()
                } else {
                    persistentSetOf(parentGraphNode)
                }
                animations[key] = animations[key]?.addAll(scopedAnimatedNodes) ?: scopedAnimatedNodes
            }
        }
    }
}
