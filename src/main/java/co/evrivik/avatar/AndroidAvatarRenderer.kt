/*
 * Declares one private constant: a framebuffer cache capacity of two.
 */
package co.evrivik.avatar

private const val FRAMEBUFFER_CACHE_CAPACITY = 2
