/*
 * Serializable node of a computation tree whose annotations feed a generated JSON schema. The take
 * string selects an operation, a variable name or a quoted number. Args nests further nodes of the
 * same type, and scale, bias, min and max adjust the node's result.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema.Definition
import com.github.ricky12awesome.jss.JsonSchema.Arrays.Description
import com.github.ricky12awesome.jss.JsonSchema.OpenEnum
import com.github.ricky12awesome.jss.JsonSchema.Arrays.StringEnum
import kotlinx.serialization.Serializable

/**
 * In JSON, only take is required. An omitted args becomes an empty list, scale becomes 1, bias
 * becomes 0, and min and max become 0 and 1. Removing a bound needs an explicit null. OpenEnum
 * keeps take open to strings outside the listed operations.
 */
@Serializable
@Definition("ComputationDefinition")
class ComputationDefinition(
    @Description(["Defines what this computation does. Will be taken as a variable name if not \"sum\", \"product\", \"if\", \"pow\", \"abs\", \"max\", \"min\" or float number (in \"\")"])
    @OpenEnum
    @StringEnum(["sum", "product", "if", "pow", "abs", "max", "min"])
    val take: String,
    @Description(["List of computation definitions the results of which will be used as input of this computation. Number and interpretation depends on the operation defined by `take`"])
    val args: List<ComputationDefinition> = listOf(),
    @Description(["A float number the computation result will be multiplied by, defaults to 1"])
    val scale: Float = 1.0f,
    @Description(["A float number that will be added to the computation result, defaults to 0"])
    val bias: Float = 0.0f,
    @Description(["Optional (can be null) lower bound of the final computation result, defaults to 0"])
    val min: Float? = 0.0f,
    @Description(["Optional (can be null) upper bound of the final computation result, defaults to 1"])
    val max: Float? = 1.0f
)
