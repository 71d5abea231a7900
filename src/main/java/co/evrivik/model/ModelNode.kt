/*
 * Names one model node and carries its optional geometries, transform and physics properties.
 */
package co.evrivik.model

class ModelNode(
    val name: String,
    val boneName: String,
    val modelName: String,
    val geometries: List<ModelGeometry> = emptyList(),
    val transform: Transform? = null,
    val physicsProperties: PhysicsProperties? = null
) {
    /**
     * Lists only the three names.
     */
    override fun toString(): String {
        return "ModelNode[name=$name, boneName=$boneName, modelName=$modelName]"
    }
}
