/*
 * Holds a base property, a value property with its float mask, a blend mode and an invert flag; no
 * blending happens here.
 */
package co.evrivik.avatar.rendering

class BlendingLayer<T>(
  baseValue: Material.Property<out T>,
  value: Material.Property<out T>,
  val valueMask: Material.Property<Float>,
  val blendMode: BlendMode,
  val invertValue: Boolean = false,
) {

  /**
   * An unchecked cast turns the out-projected constructor parameter into Material.Property<T>, and
   * nothing checks the type at runtime.
   */
  @Suppress("UNCHECKED_CAST")
  val baseValue = baseValue as Material.Property<T>

  @Suppress("UNCHECKED_CAST")
  val value = value as Material.Property<T>

}
