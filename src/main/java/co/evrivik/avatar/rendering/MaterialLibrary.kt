/*
 * Maps a possibly null geometry to a material, which is never null.
 */
package co.evrivik.avatar.rendering

import co.evrivik.model.ModelGeometry

interface MaterialLibrary {
    fun get(geometry: ModelGeometry?): Material
}
