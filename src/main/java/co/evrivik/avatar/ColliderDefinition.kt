package co.evrivik.avatar

import co.evrivik.math.Vec3
import co.evrivik.model.BoundingBox

/**
 * Describes how a collider is constructed.
 */
sealed class ColliderDefinition(
    /**
     * A name in the animation graph for the transform node that is used as a reference to position this collider.
     */
    val transformGraphNodeName: String,

    /**
     * Describes whether particles are constrained to be inside, outside, on the surface of the collider or none.
     */
    val bound: ColliderBound,
) {

    /**
     * A collider generated from a bone of the skeleton.
     */
    class FromNode(
        /**
         * The name of the skeleton's bone that is used as a reference to position this collider.
         */
        val nodeBoneName: String,

        transformGraphNodeName: String,
        bound: ColliderBound,
    ) : ColliderDefinition(transformGraphNodeName, bound)

    /**
     * Generates a collider to fit a bounding box.
     */
    class FromBoundingBox(
        /**
         * The bounding box to use for collision reference.
         */
        val boundingBox: BoundingBox,

        transformGraphNodeName: String,
        bound: ColliderBound,
    ) : ColliderDefinition(transformGraphNodeName, bound)

    /**
     * Holds the same two centers and radii as fromBufferedLine takes. transformGraphNodeName1 is
     * passed up as transformGraphNodeName, and transformGraphNodeName2 is kept beside it.
     */
    class BufferedLine(
        /**
         * The first extreme of the line.
         */
        val center1: Vec3,

        /**
         * The radius around [center1].
         */
        val radius1: Float,

        /**
         * The second extreme of the line.
         */
        val center2: Vec3,

        /**
         * The radius around [center2].
         */
        val radius2: Float,

        /**
         * Also used as [transformGraphNodeName].
         */
        val transformGraphNodeName1: String,

        val transformGraphNodeName2: String,

        bound: ColliderBound,
    ) : ColliderDefinition(transformGraphNodeName1, bound)
}
