/*
 * Holds the settings of a random value distribution as a serializable value with read-only
 * properties. kotlinx.serialization maps it to and from formats such as JSON, and each property's
 * JsonSchema description is attached for a generated schema.
 */
package co.evrivik.avatar.data

import com.github.ricky12awesome.jss.JsonSchema
import kotlinx.serialization.Serializable

/**
 * The constructor checks nothing: a mode outside the bounds or a lower bound above the upper bound
 * is kept as given. Omitted fields take their defaults, so an empty object yields all-null floats,
 * rareShare 0.1 and modeIsMedian false.
 */
@Serializable
class RandomValueDefinition(
	@JsonSchema.Description("Lower bound of the interval to generate from, if null the interval will be [0;1]")
	val lowerBound: Float? = null,
	@JsonSchema.Description("Upper bound of the interval to generate from, if null the interval will be [0;1]")
	val upperBound: Float? = null,
	@JsonSchema.Description("Mode (or mode and median if modeIsMedian is true) of the distribution, must be inside the interval, can be null, ignored if kurtosis is null")
	val mode: Float? = null,
	@JsonSchema.Description("The \"kurtosis\" (not really) of the polynomial distribution, see [randPolyCheatSheet.png](http://avatar-docs.example/sdkdoc/randPolyCheatSheet.png), uniform distribution used if null, specifies the \"narrowness\" of the probability density shape of the polynomial distribution")
	val kurtosis: Float? = null,
	@JsonSchema.Description("The ratio of the uniform distribution in the resulting distribution, e.g. the probability of the lowest 5% values will be at least 0.05 * rareShare, it is the area of a \"lower rectangle\" in a probability density graph. Ignored if kurtosis is null (and only uniform distribution is used).")
	val rareShare: Float = 0.1f,
	@JsonSchema.Description("Generate the random numbers so that half of them fall to the left of the specified mode and half to the right, ignored if kurtosis or mode is null")
	val modeIsMedian: Boolean = false
)
