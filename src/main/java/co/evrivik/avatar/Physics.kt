/*
 * Simulates secondary motion for scene-graph bones whose physics properties are enabled, on top of
 * an animated pose. The public constructor turns the scene graph into computation-tree nodes whose
 * callbacks combine each node's relative matrix with its parent's accumulated matrix, routing
 * physics bones through computePhysicsBone. Each computePhysics call builds or updates that tree
 * against a supplied previous-frame tree, derives colliders from the bone transforms of the tree
 * being computed, and returns a new Physics holding per-bone results. The returned instance must
 * drive the next step, because it carries the previous frame's tree forward as the frame before
 * last.
 */
package co.evrivik.avatar

import co.evrivik.functional.LateInit
import co.evrivik.functional.Try
import co.evrivik.math.ComputationTree
import co.evrivik.math.Mat3
import co.evrivik.math.Mat4
import co.evrivik.math.PIn
import co.evrivik.math.Quaternion
import co.evrivik.math.Vec3
import co.evrivik.math.identity
import co.evrivik.math.mul
import co.evrivik.math.rotate
import co.evrivik.model.Joint
import co.evrivik.model.PhysicsProperties
import co.evrivik.model.SceneGraph
import kotlin.math.acos
import kotlin.math.min
import kotlin.math.sqrt

class Physics {
    /**
     * Null until the first computePhysics; later steps call updated on it instead of building a
     * new tree. Each node value pairs the matrix relative to the parent with the accumulated
     * model-view matrix.
     */
    private val tree: ComputationTree<String, Pair<Mat4, Mat4>, ComputationContext>?
    private val prevTree: ComputationTree<String, Mat4, Map<String, Mat4>>?
    private val computationNodes: List<ComputationTree.Node<String, Pair<Mat4, Mat4>, ComputationContext>>
    /**
     * Only bones whose physics properties are enabled; computePhysicsBone throws for a name
     * outside this map.
     */
    private val physicsBones: Map<String, PhysicsProperties>
    /**
     * Physics-bone name mapped to its simulated parent-relative matrix, the first half of the
     * tree's node value.
     */
    val result: Map<String, Mat4>
    private val rootKey: String
    /**
     * Collider shapes in their bound pose, each keyed by the node whose accumulated transform
     * moves it at every step.
     */
    private val colliders: Collection<Pair<String, BonePhysicsCollider>>

    /**
     * Called only by computePhysics to carry state into the next step.
     */
    private constructor(
        tree: ComputationTree<String, Pair<Mat4, Mat4>, ComputationContext>?,
        prevTree: ComputationTree<String, Mat4, Map<String, Mat4>>?,
        computationNodes: List<ComputationTree.Node<String, Pair<Mat4, Mat4>, ComputationContext>>,
        physicsBones: Map<String, PhysicsProperties>,
        result: Map<String, Mat4>,
        rootKey: String,
        colliders: Collection<Pair<String, BonePhysicsCollider>>
    ) {
        this.tree = tree
        this.prevTree = prevTree
        this.computationNodes = computationNodes
        this.physicsBones = physicsBones
        this.result = result
        this.rootKey = rootKey
        this.colliders = colliders
    }

    constructor(
        sceneGraph: SceneGraph, colliderDefinitions: Collection<ColliderDefinition>
    ) {
        tree = null
        prevTree = null
        // Bones with disabled properties are dropped here, so they are animated like any other
        // node.
        this.physicsBones = sceneGraph.nodes.mapNotNull { node ->
            node.modelNode.physicsProperties?.let { node.name to it }
        }.toMap(HashMap()).filterValues { it.enabled }
        this.colliders = colliderDefinitions.map { definition ->
            when (definition) {
                is ColliderDefinition.BufferedLine -> definition.transformGraphNodeName to
                        definition.run { fromBufferedLine(center1, radius1, center2, radius2, bound) }
                is ColliderDefinition.FromBoundingBox -> definition.transformGraphNodeName to
                        definition.run { fromBoundingBox(boundingBox.center, boundingBox.size, bound) }
                is ColliderDefinition.FromNode -> definition.run {
                    // Uses the first node under that name and its first geometry; indexing fails
                    // if either list is empty.
                    val bb = sceneGraph[definition.nodeBoneName][0]
                        .geometries[0].mesh.vertexData.vertexBounds
                    definition.transformGraphNodeName to fromBoundingBox(bb.center, bb.size, bound)
                }
            }
        }
        computationNodes = sceneGraph.nodes.map { node ->
            val name = node.name
            // The root gets an empty parent name.
            val parentName = node.parent?.name ?: ""
            val transform = node.modelNode.transform
            // The callback depends on whether the node has a static transform and whether it is a
            // physics bone; each returns the matrix relative to the parent paired with that matrix
            // times the parent's accumulated matrix, and an animated matrix takes precedence over
            // the static transform.
            ComputationTree.Node<String, Pair<Mat4, Mat4>, ComputationContext>(name, parentName,
                if (transform != null)
                    if (name in physicsBones)
                        { relativeParentTransform, ctx ->
                            val parentTransform = relativeParentTransform.second
                            val relativeTransform = ctx.animatedBones[name] ?: transform.matrix
                            val relativeParentToWorld = computePhysicsBone(
                                name, relativeTransform, parentTransform,
                                ctx.prevTree, ctx.prevPrevTree, ctx.colliders
                            )
                            // The simulated matrix replaces the animated one in both halves of the
                            // pair, so child bones follow the simulated pose.
                            relativeParentToWorld to relativeParentToWorld.mul(parentTransform)
                        }
                    else
                        { (_, parentModelViewTransform), ctx ->
                            val relativeTransform = ctx.animatedBones[name] ?: transform.matrix
                            relativeTransform to relativeTransform.mul(parentModelViewTransform)
                        }
                else if (name in physicsBones)
                    { (_, parentModelViewTransform), ctx ->
                        val relativeTransform = ctx.animatedBones[name]
                        // With neither animation nor static transform, the simulation starts from
                        // an identity relative matrix.
                        val relativeParentToWorld = computePhysicsBone(
                            name, relativeTransform ?: Mat4.identity(), parentModelViewTransform,
                            ctx.prevTree, ctx.prevPrevTree, ctx.colliders
                        )
                        relativeParentToWorld to relativeParentToWorld.mul(parentModelViewTransform)
                    }
                else
                    { (_, parentModelViewTransform), ctx ->
                        ctx.animatedBones[name].let { bone ->
                            if (bone != null)
                                bone to bone.mul(parentModelViewTransform)
                            else Mat4.identity() to parentModelViewTransform
                        }
                    }
                )
        }
        result = mapOf() // dummy
        rootKey = sceneGraph.rootGraphNode.name
    }

    /**
     * Per-step inputs shared by every node callback. prevTree holds last frame's matrices and
     * prevPrevTree the frame before; colliders arrive as a LateInit because they are derived from
     * the tree these callbacks build.
     */
    class ComputationContext(
        // relative to parent bone
        val animatedBones: Map<String, Mat4>,
        val prevTree: ComputationTree<String, Mat4, Map<String, Mat4>>,
        val prevPrevTree: ComputationTree<String, Mat4, Map<String, Mat4>>,
        val colliders: LateInit<Collection<BonePhysicsCollider>>
    )

    internal fun computePhysicsBone(
        graphNodeName: String,
        currentRelativeMatrix: Mat4,
        currentParentModelViewMatrix: Mat4,
        prevTree: ComputationTree<String, Mat4, Map<String, Mat4>>,
        prevPrevTree: ComputationTree<String, Mat4, Map<String, Mat4>>,
        collidersForTransforms: LateInit<Collection<BonePhysicsCollider>>
    ): Mat4 {
        val rotCurrent = currentParentModelViewMatrix.mat3
        /**
         * A singular parent rotation falls back to identity instead of failing.
         */
        val invRotCurrent = (currentParentModelViewMatrix.mat3.inverse()) ?: Mat3.identity()
        val current = currentRelativeMatrix.mul(currentParentModelViewMatrix)
        val currentPos = current.w.xyz
        val parentPos = currentParentModelViewMatrix.w.xyz

        /**
         * Missing history falls back one frame at a time, so a bone with no earlier frames starts
         * with zero velocity.
         */
        val previous = prevTree.compute(graphNodeName)?.w?.xyz ?: currentPos
        val previousTwo = prevPrevTree.compute(graphNodeName)?.w?.xyz ?: previous

        val forwardVec = currentPos - parentPos

        val lengthForward = forwardVec.length()
        /**
         * The negated comparison also returns the animated matrix unchanged for a NaN length; a
         * zero-length bone has no direction to rotate.
         */
        if (!(lengthForward > 1e-5f))
            return currentRelativeMatrix

        val props = physicsBones[graphNodeName] ?: throw IllegalStateException("Physics bone $graphNodeName got lost")
        val stiffness = props.joint.stiffness
        /**
         * Example: stiffness 0.25 gives 0.9 * (1 - 0.5) = 0.45 of last frame's displacement kept;
         * stiffness 1 keeps none.
         */
        val friction = 0.9f * (1f - sqrt(stiffness))

        /**
         * Scales the collision radius by the bone's model-view matrix along the unit diagonal, so
         * an unscaled bone with radius 2 yields length 2.
         */
        val modelViewRadius = (oneNormalized * props.collisionRadius).mul(current.mat3)
        val modelViewRadiusLength = modelViewRadius.length()

        val prevVec = previous - previousTwo
        val gravityVec = gravityVec * props.gravity

        /**
         * Verlet-style step: last position plus damped last displacement plus gravity. It is then
         * projected onto the sphere of radius lengthForward around the parent, which keeps the
         * bone length.
         */
        val nextPos = previous + (prevVec * friction + gravityVec)
        var nextLocalPos = (parentPos + (nextPos - parentPos).normalized(Vec3.zero) * lengthForward)

        /**
         * Colliders run in collection order, each taking the previous one's output, so the last
         * collider has the final say.
         */
        collidersForTransforms.get().forEach { collider ->
            nextLocalPos = collider.collide(nextLocalPos, modelViewRadiusLength)
        }

        /**
         * Rescaled again because a collider push can change the distance from the parent.
         */
        val correctPos = (nextLocalPos - parentPos).normalized(Vec3.zero) * lengthForward
        /**
         * Stiffness weights the animated direction: with 0.25, a quarter comes from the animated
         * pose and three quarters from the simulation.
         */
        val blendPos = forwardVec * stiffness + correctPos * (1 - stiffness)

        /**
         * If the animated and simulated directions cancel out, the animated direction is used.
         */
        val blendDirection = blendPos.normalized() ?: (forwardVec / lengthForward)

        var forward = blendDirection * lengthForward

        when (val joint = props.joint) {
            is Joint.Hinge -> {
                // The result keeps the angle the animated bone makes with the hinge axis. It
                // rotates the axis by that angle about the normal of the plane holding the axis
                // and the blended direction, falling back to the animated direction when that
                // normal is degenerate.
                val jointAxisModelView = joint.axis.mul(rotCurrent).normalized()!!
                val angleRad = acos(jointAxisModelView.dot(forwardVec / lengthForward))
                val rotation = Quaternion.fromRotation(
                    angleRad,
                    jointAxisModelView.cross(blendDirection).normalized() ?: jointAxisModelView.cross(forwardVec).normalized()!!
                )
                forward = jointAxisModelView.mul(rotation) * lengthForward
            }
            else -> {}
        }

        /**
         * Back into the parent's local frame, where the rotation is applied to the relative
         * matrix.
         */
        val nextForwardVec = forward.mul(invRotCurrent)
        val currentForwardVec = forwardVec.mul(invRotCurrent)

        val currentNormalizedVec = currentForwardVec.normalized()!!
        val nextNormalizedVec = nextForwardVec.normalized()!!
        val axis = currentNormalizedVec.cross(nextNormalizedVec)
        val cosAlpha = currentNormalizedVec.dot(nextNormalizedVec)
        /**
         * Directions within about 0.81 degrees (acos 0.9999) count as unchanged, which also avoids
         * a near-zero rotation axis.
         */
        if (cosAlpha > 0.9999f)
            return currentRelativeMatrix
        /**
         * Below 0.99 the angle is capped at angleLimit times PIn. Otherwise cosAlpha and the axis
         * length, which equals sin alpha for two unit vectors, are passed directly.
         */
        val rotationVec = if (props.joint.angleLimit < 0.99f)
            Mat4.rotate(min(acos(cosAlpha), props.joint.angleLimit * PIn), axis)
        else
            Mat4.rotate(cosAlpha, axis.length(), axis)
        return currentRelativeMatrix.mul(rotationVec)
    }

    /**
     * tempTree serves as last frame's tree and this instance's prevTree as the frame before; on
     * the first step tempTree fills both roles. Errors raised in the block, such as a missing
     * bone, surface through the returned Try.
     */
    fun computePhysics(
        animatedBones: Map<String, Mat4>,
        tempTree: ComputationTree<String, Mat4, Map<String, Mat4>>
    ): Try<Physics> = Try {
        // colliders are transformed by the bones of the tree being computed
        val tree = LateInit.create({ colliders: LateInit<Collection<BonePhysicsCollider>> ->
            val ctx = prevTree?.let {
                ComputationContext(animatedBones, tempTree, it, colliders)
            } ?: ComputationContext(animatedBones, tempTree, tempTree, colliders)
            // The root's pair uses tempTree's root value as both the relative and the accumulated
            // matrix.
            this.tree?.updated(tempTree.rootValue to tempTree.rootValue, ctx)
                ?: ComputationTree(rootKey, tempTree.rootValue to tempTree.rootValue, ctx, computationNodes)
        }) { currentTree: ComputationTree<String, Pair<Mat4, Mat4>, ComputationContext> ->
            colliders.map { (boundNodeName, collider) ->
                val boneTransform = currentTree.compute(boundNodeName)?.second ?: error("Cannot find bone $boundNodeName")
                // Each collider follows the accumulated matrix of its bound node in the tree being
                // computed.
                collider.mul(boneTransform)
            }
        }
        val newResult = physicsBones.entries.map { (key, _) ->
            val pos = tree.compute(key)?.first ?: error("Cannot find bone $key")
            key to pos
        }.toMap()
        // tempTree is stored as prevTree, so the next call treats it as the frame before last.
        Physics(
            tree, tempTree,
            computationNodes, physicsBones, newResult,
            rootKey, colliders
        )
    }


    private companion object {
        /**
         * Unit diagonal used to measure the collision radius under the bone's scale.
         */
        val oneNormalized = Vec3.one.normalized()!!
        /**
         * Points down the y axis; each bone scales it by its own gravity value.
         */
        val gravityVec = -Vec3.yAxis
    }
}
