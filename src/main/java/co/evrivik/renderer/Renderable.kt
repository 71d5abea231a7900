/*
 * Describes what to draw: one program and pipeline config over nodes holding optional textures,
 * uniforms and geometries, with default-true predicates over T.
 */
package co.evrivik.renderer

data class Renderable<T>(
    val program: Program,
    val pipelineConfig: PipelineConfig,
    val nodes: Iterable<Node<T>>,
    val enabled: (T) -> Boolean = { true }
) {
    // Wraps the single node in a one-element list.
    constructor(program: Program, pipelineConfig: PipelineConfig, node: Node<T>, enabled: (T) -> Boolean = { true })
            : this(program, pipelineConfig, listOf(node), enabled)

    // Because T is contravariant, a node typed for a supertype fits here.
    data class Node<in T>(
        val textures: Iterable<TextureBind<T>>? = null,
        val uniforms: Iterable<UniformBind<T>>? = null,
        val geometries: Iterable<Geometry>? = null,
        val enabled: (T) -> Boolean = { true }
    )
}
