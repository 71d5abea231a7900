/*
 * Returns a geometry's instancing settings, or null if it has none.
 */
package co.evrivik.avatar.rendering

import co.evrivik.model.ModelGeometry

interface InstancingConfigLibrary {
    fun get(geometry: ModelGeometry): InstancingConfig?
}
