/*
 * Blendshape weight vectors built through Factory, which supplies one shared names list; unset
 * slots stay zero and out-of-range indices are skipped with a printed error.
 */
package co.evrivik.model

class AnimationBlendshapes private constructor(names: List<String>, values: FloatArray)
	: AbstractBlendshapes<AnimationBlendshapes>(names, values) {

	private constructor(names: List<String>, indices: Iterable<Int>, weights: Iterable<Float>)
			: this(names, elements(names, indices, weights))

	override fun factory(elements: FloatArray, names: List<String>)
			= AnimationBlendshapes(names, elements)

	class Factory(val names: List<String>) {
		// Indices and weights are zipped, so entries past the shorter sequence are dropped.
		fun create(indices: Iterable<Int>, weights: Iterable<Float>)
				= AnimationBlendshapes(names, indices, weights)
	}
}
