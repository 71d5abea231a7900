/*
 * Holds named float weights for a fixed set of facial blendshapes. The public constructor takes
 * values keyed by name and lays them out in blendshapeList order through a private constructor
 * that calls AbstractBlendshapes.elements. The base class is given the names and elements, and it
 * builds further instances through factory.
 */
package co.evrivik.avatar

import co.evrivik.model.AbstractBlendshapes

/**
 * Most common facial blendshapes.
 */
class ExpressionBlendshapes private constructor(
    names: List<String>,
    elements: FloatArray,
) : AbstractBlendshapes<ExpressionBlendshapes>(names, elements) {

    /**
     * Values are always laid out in blendshapeList order and looked up in the map by name.
     * defaultValue is passed to AbstractBlendshapes.elements together with the map.
     */
    constructor(blendshapes: Map<String, Float>, defaultValue: Float = 0f) : this(
        names = blendshapeList,
        blendshapes = blendshapes,
        defaultValue = defaultValue,
    )

    /**
     * Its parameter list differs from the public constructor's, which lets that constructor
     * delegate here and have the element array filled before the primary constructor runs.
     */
    private constructor(names: List<String>, blendshapes: Map<String, Float>, defaultValue: Float) : this(
        names = names,
        elements = AbstractBlendshapes.elements(names, blendshapes, defaultValue),
    )

    companion object {
        // Element indices follow this order, so reordering changes what each index means. Left
        // names come first and their right pairs follow in reverse, e.g. eyeBlink_L at 3 mirrors
        // eyeBlink_R at 38.
        val blendshapeList: List<String> =
            listOf(
                "browOuterUp_L",
                "browInnerUp_L",
                "browDown_L",
                "eyeBlink_L",
                "eyeSquint_L",
                "eyeWide_L",
                "eyeLookUp_L",
                "eyeLookOut_L",
                "eyeLookIn_L",
                "eyeLookDown_L",
                "noseSneer_L",
                "mouthUpperUp_L",
                "mouthSmile_L",
                "mouthLeft",
                "mouthFrown_L",
                "mouthLowerDown_L",
                "jawLeft",
                "cheekPuff",
                "mouthShrugUpper",
                "mouthFunnel",
                "mouthRollLower",
                "jawOpen",
                "tongueOut",
                "mouthPucker",
                "mouthRollUpper",
                "jawRight",
                "mouthLowerDown_R",
                "mouthFrown_R",
                "mouthRight",
                "mouthSmile_R",
                "mouthUpperUp_R",
                "noseSneer_R",
                "eyeLookDown_R",
                "eyeLookIn_R",
                "eyeLookOut_R",
                "eyeLookUp_R",
                "eyeWide_R",
                "eyeSquint_R",
                "eyeBlink_R",
                "browDown_R",
                "browInnerUp_R",
                "browOuterUp_R",
            )
    }

    /**
     * Passes the given array and names straight to the primary constructor, with no map lookup.
     */
    override fun factory(elements: FloatArray, names: List<String>): ExpressionBlendshapes =
        ExpressionBlendshapes(names, elements)
}
