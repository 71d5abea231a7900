/*
 * Describes one accessory as serializable data whose JsonSchema annotations supply descriptions
 * and allowed string values for a generated JSON schema. colorProperties lists two values but is
 * marked as an open enum, so other strings are not excluded.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.OpenEnum
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

/**
 * Only name and parts are required when decoding; colorProperties and conflictingContainers fall
 * back to empty lists when absent from the JSON.
 */
@Serializable
data class Accessory(
  @Description(
    "Name of the accessory",
  )
  val name: String,

  @Description(
    "List of parts that this accessory consists of.",
    "Most accessories have only one part containing the model",
    "but some hair models can contain the model part and also a texture overlay part.",
  )
  val parts: List<AccessoryPart>,

  @Description(
    "List of colors that can be changed in this accessory, for example \"color\" or \"highlightColor\".",
    "These are picked up by the designed to show appropriate color pickers in the UI.",
  )
  @StringEnum("color", "highlightColor")
  @OpenEnum
  val colorProperties: List<String> = emptyList(),

  @Description("List of containers that should be cleared if this accessory is added.")
  @StringEnum("\$containerNames")
  val conflictingContainers: List<String> = emptyList(),
)
