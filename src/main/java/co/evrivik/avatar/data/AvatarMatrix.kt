/*
 * Describes one avatar setup as a kotlinx.serialization data class, and its schema annotations add
 * field descriptions and limit the model name and blendshape keys to named value sets.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Arrays.Description
import com.github.ricky12awesome.jss.JsonSchema.Arrays.PropertyNames
import com.github.ricky12awesome.jss.JsonSchema.Arrays.StringEnum
import kotlinx.serialization.Serializable

/**
 * Only modelName has no default, so a minimal JSON object needs just that key. The name becomes
 * null, and blendshapes, accessories and animations become empty when left out.
 */
@Serializable
data class AvatarMatrix(
        @Description(["Name of this avatar matrix (optional)"])
        val name: String? = null,

        @Description(["Name of the model to use for the base avatar head."])
        @StringEnum(["\$avatarModels"])
        val modelName: String,

        @Description(["Blendshapes to set for the avatar, overrides any tracker blendshapes as well."])
        @PropertyNames(["\$blendshapeNames"])
        val blendshapes: Map<String, Float> = emptyMap(),

        @Description(["List of accessories to put on the avatar."])
        val accessoryItems: List<AccessoryItem> = emptyList(),

        @Description(["List of animations that should be loaded together with the avatar."])
        val animations: List<AnimationItem> = emptyList(),
)
