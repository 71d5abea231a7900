package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Description
import com.github.ricky12awesome.jss.JsonSchema.StringEnum
import kotlinx.serialization.Serializable

/** An accessory and it's properties */
@Serializable
data class AccessoryItem(
  @Description(
    "Name of the accessory this item references.",
    "The accessory should have a corresponding JSON in Models/accessories/.",
  )
  @StringEnum("\$accessoryNames")
  val name: String,

  @Description(
    "Properties to set to the accessory. For example {\"color\": \"#FF00FF\"}",
  )
  val properties: Map<String, String> = emptyMap(),
)
