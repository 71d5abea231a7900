/*
 * Resolves materials from a fixed geometry-keyed map.
 */
package co.evrivik.avatar.rendering

import co.evrivik.model.ModelGeometry

class MapBasedMaterialLibrary(
        private val map: Map<ModelGeometry, Material>
) : MaterialLibrary {
    /**
     * A null or unmapped geometry falls back to Material.DEFAULT, so this never returns null.
     */
    override fun get(geometry: ModelGeometry?): Material =
            map[geometry] ?: Material.DEFAULT
}
