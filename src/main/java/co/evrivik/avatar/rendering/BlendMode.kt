/*
 * Lists the blend modes a layer can use to combine values.
 */
package co.evrivik.avatar.rendering

enum class BlendMode {
  Multiply,
  SrcOver,
  Plus,
  Screen,
  LinearBurn,
  Overlay,
  Darken,
  Lighten,
  LinearLight,
  SoftLight,
  HsvLighten,
  LightDodge,
}
