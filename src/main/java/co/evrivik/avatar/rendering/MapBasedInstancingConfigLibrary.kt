/*
 * Looks up instancing settings in a fixed map keyed by geometry.
 */
package co.evrivik.avatar.rendering

import co.evrivik.model.ModelGeometry

class MapBasedInstancingConfigLibrary(
        private val map: Map<ModelGeometry, InstancingConfig>
) : InstancingConfigLibrary {
    /**
     * Geometry missing from the map yields null.
     */
    override fun get(geometry: ModelGeometry): InstancingConfig? = map[geometry]
}
