package co.evrivik.model

import co.evrivik.functional.flazy
import co.evrivik.math.Vector
import co.evrivik.math.toNumArray

/**
 * A base class for named blendshapes vectors, mapping a series of names to their weights.
 */
abstract class AbstractBlendshapes<T : AbstractBlendshapes<T>> protected constructor(
		/** The ordered list of all blendshape names. */
		val names: List<String>,
		elements: FloatArray) : Vector<T>(elements) {

	/** Returns the blendshapes as a Map from name to weight */
	val blendshapes: Map<String, Float> by flazy {
		// Assumes elements has at least names.size entries. If a name repeats, its last weight
		// wins in the map.
		names.indices.map { index -> names[index] to elements[index] }.toMap()
	}

	/**
	 * New vectors keep this instance's names, so element i still belongs to names[i].
	 */
	protected abstract fun factory(elements: FloatArray, names: List<String>): T

	/** Passes this instance's names when constructing a new object. */
	override fun factory(elements: FloatArray) = factory(elements, names)


	protected companion object {
		/**
		 * Returns an array of values in the order specified by names.
		 * The values are specified as a mapping [name : weight].
		 */
		fun elements(names: List<String>, blendshapes: Map<String, Float>, defaultValue: Float): FloatArray
				= names.map { blendshapes[it] ?: defaultValue }.toNumArray()

		/**
		 * Returns an array of shape [names.size], with weights written in the order given by indices.
		 */
		fun elements(names: List<String>, indices: Iterable<Int>, weights: Iterable<Float>): FloatArray {
			// Indices that are never written keep weight 0.
			val elements = FloatArray(names.size) // Padded with zeros
			// zip stops at the shorter input, so extra indices or weights are ignored.
			// Out-of-range indices are logged and skipped.
			for ((index, value) in indices.zip(weights)) {
				if (index >= 0 && index < names.size)
					elements[index] = value
				else println("[Error] Blendshape index $index out of bounds for ${names.size} names $names")
			}
			return elements
		}
	}
}
