package co.evrivik.avatar

/**
 * collide dispatches on this value, and SURFACE ignores the particle radius.
 */
enum class ColliderBound {
    /**
     * Force physics particles to be outside of the collider shape.
     */
    OUT,

    /**
     * Force physics particles to be inside of the collider shape.
     */
    IN,

    /**
     * No constraint is imposed to particles relative to the collider shape.
     */
    NONE,

    /**
     * Force physics particles to be on the surface of the collider shape.
     */
    SURFACE,
}
