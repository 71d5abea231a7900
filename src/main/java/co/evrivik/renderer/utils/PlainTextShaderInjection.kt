/*
 * A marker annotation that is kept at runtime so reflection can detect it.
 */
package co.evrivik.renderer.utils

@Retention(AnnotationRetention.RUNTIME)
annotation class PlainTextShaderInjection
