package co.evrivik.avatar.data_ext

import co.evrivik.avatar.data.ComputationDefinition
import co.evrivik.functional.Try
import co.evrivik.logging.logError
import co.evrivik.math.ComputeExpression

/**
 * Turns a ComputationDefinition tree into a ComputeExpression tree, recursing through args and
 * choosing the node type from take. Every node carries the definition's scale, bias, min and max.
 * Any Exception thrown while building is returned as Try.Error.
 */
fun ComputationDefinition.convert(): Try<ComputeExpression> {
  return try {
    Try.Value(
      when (take) {
        "if" -> {
          // The fixed-arity operators are "if" with three args, "abs" with one and "pow" with two.
          // Any other count fails the whole conversion.
          if (args.size != 3) throw Exception("Unsupported number of arguments ${args.size} to \"$take\" ")
          // A failed child aborts this node through getOrThrow and the catch below.
          ComputeExpression.If(args[0].convert().getOrThrow(), args[1].convert().getOrThrow(), args[2].convert().getOrThrow(),
            scale, bias, min, max)
        }
        "abs" -> {
          if (args.size != 1) throw Exception("Unsupported number of arguments ${args.size} to \"$take\" ")
          ComputeExpression.Abs(args[0].convert().getOrThrow(),
            scale, bias, min, max)
        }
        "pow" -> {
          if (args.size != 2) throw Exception("Unsupported number of arguments ${args.size} to \"$take\" ")
          ComputeExpression.Pow(args[0].convert().getOrThrow(), args[1].convert().getOrThrow(),
            scale, bias, min, max)
        }
        "sum" ->
          ComputeExpression.Sum(
            args.map { it.convert().getOrThrow() },
            scale, bias, min, max)
        "max" ->
          ComputeExpression.Max(
            args.map { it.convert().getOrThrow() },
            scale, bias, min, max)
        "min" ->
          ComputeExpression.Min(
            args.map { it.convert().getOrThrow() },
            scale, bias, min, max)
        "product" ->
          ComputeExpression.Product(
            args.map { it.convert().getOrThrow() },
            scale, bias, min, max)

        else -> {
          // Any other take that parses as a Float is a literal, for example "2.5" gives
          // Value(2.5f). Otherwise it names a variable whose supplier returns 0f.
          val fromFloat = take.toFloatOrNull()
          if (fromFloat != null) {
            ComputeExpression.Value(fromFloat,
              scale, bias, min, max)
          } else {
            ComputeExpression.Variable(take,
              { 0f },
              scale, bias, min, max)
          }
        }
      }
    )
  } catch (err: Exception) {
    Try.Error(err)
  }
}

/**
 * Each failure is logged with its entry name. Entries for which logError returns null are dropped,
 * so the result can have fewer keys than the input.
 */
fun Map<String, ComputationDefinition>.convert(): Map<String, ComputeExpression> {
  return this.mapNotNull { (name, def) ->
    logError(
      def.convert(),
      "Failed to process expression for $name")?.let { name to it }
  }.toMap()
}
