/*
 * Marker annotation, retained at runtime so reflection can read it.
 */
package co.evrivik.renderer

@Retention(AnnotationRetention.RUNTIME)
annotation class RendererInternal
