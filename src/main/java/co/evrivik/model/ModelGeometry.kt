/*
 * Ties a named geometry to its mesh and an optional material name.
 */
package co.evrivik.model

class ModelGeometry(
        val name: String,
        val mesh: ModelMesh,
        val material: String?
)
