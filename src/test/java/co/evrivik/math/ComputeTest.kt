/*
 * Evaluates ComputeExpression trees against maps of variable values, then checks that
 * ComputationTree computes each node from its parent's result only when asked, reuses that result,
 * recomputes after updated, and falls back for unknown keys and missing parents.
 */
package co.evrivik.math

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComputeTest {
    @Test
    fun expressionsEvaluateAndTreesComputeLazily() {
        // clamp(a + 2 * b, max 10) * 0.1, with a defaulting to 1.
        val a = ComputeExpression.Variable("a", { 1f }, 1f, 0f, null, null)
        val b = ComputeExpression.Variable("b", { 0f }, 1f, 0f, null, null)
        // With b = 2 and a at its default 1: 1 + 2 × 2 = 5, times 0.1 gives 0.5. With a = 3 and b
        // = 4 the sum is 11, held to 10 before scaling, so 1.
        val sum = ComputeExpression.Sum(listOf(a, ComputeExpression.Product(listOf(ComputeExpression.Value(2f, 1f, 0f, null, null), b), 1f, 0f, null, null)), 0.1f, 0f, null, 1f)
        assertEquals(0.5f, sum.evaluate(mapOf("b" to 2f)), 1e-6f)
        assertEquals(1f, sum.evaluate(mapOf("a" to 3f, "b" to 4f)), 0f)
        // a defaults to 1, so If takes Abs(b): |-2| = 2; with a = 0 it takes the empty Max, which
        // evaluates to 3 here.
        val choice = ComputeExpression.If(a, ComputeExpression.Abs(b, 1f, 0f, null, null), ComputeExpression.Max(listOf(), 1f, 3f, null, null), 1f, 0f, null, null)
        assertEquals(2f, choice.evaluate(mapOf("b" to -2f)), 0f)
        assertEquals(3f, choice.evaluate(mapOf("a" to 0f)), 0f)

        var runs = 0
        val nodes = listOf(
            ComputationTree.Node<String, Float, Float>("child", "parent") { v, c -> v * c },
            ComputationTree.Node<String, Float, Float>("parent", "root") { v, c -> runs++; v + c })
        // Root value 1 and a context value of 10 passed to every node.
        val tree = ComputationTree("root", 1f, 10f, nodes)
        // Building the tree runs no node; each is computed on first demand.
        assertEquals(0, runs)
        // parent is 1 + 10 = 11, then child is 11 × 10 = 110.
        assertEquals(110f, tree.compute("child"))
        assertEquals(11f, tree.compute("parent"))
        // parent ran once, its result reused for both child and its own lookup.
        assertEquals(1, runs)
        // With root 2, parent becomes 12 and child 120, and parent runs once more.
        assertEquals(120f, tree.updated(2f, 10f).compute("child"))
        assertEquals(2, runs)
    }

    @Test
    fun treeFallsBackForUnknownKeysAndParents() {
        val tree = ComputationTree("root", 1f, Unit, listOf(ComputationTree.Node<String, Float, Unit>("orphan", "missing") { v, _ -> v + 5 }))
        // An unknown key gives null, and the root's own key gives the root value.
        assertNull(tree.compute("nothing"))
        assertEquals(1f, tree.compute("root"))
        // A missing parent logs an error and gives the root value itself.
        assertEquals(1f, tree.compute("orphan"))
    }
}
