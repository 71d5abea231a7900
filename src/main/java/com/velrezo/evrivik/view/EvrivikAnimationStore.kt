/*
 * Loads each file in the EvrivikAnimations asset folder as a map from frame key to bytes, stored
 * under its file name, and plays one animation at a time. setActiveAnimation picks the animation
 * by name plus ".json" and sets a random start position. Each getFrame call then returns the frame
 * at the floor of that position and advances it by half.
 */
package com.velrezo.evrivik.view

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.math.floor
import kotlin.random.Random

class EvrivikAnimationStore(context: Context) {
    private val animationStore = HashMap<String, HashMap<Int, ByteArray>>()
    private var activeAnimation: String = "idle.json"
    private var animationFolder = "EvrivikAnimations/"
    private var animationStoreIndex = 0.0


    init {
        val mapper = jacksonObjectMapper()
        val fileList = context.assets.list("EvrivikAnimations")
        if (fileList != null) {
            for (filename in fileList) {
                val frames: HashMap<Int, ByteArray> =
                    mapper.readValue(
                        context.assets.open(animationFolder + filename),
                        object : TypeReference<HashMap<Int, ByteArray>>() {})
                animationStore[filename] = frames
            }
        }
    }

    fun setActiveAnimation(name: String) {
        val animation = animationStore[name + ".json"]
        if (animation != null) {
            activeAnimation = name + ".json"
            animationStoreIndex = Random.nextInt(0, animation.size).toDouble()
        } else {
            // An unknown name keeps the current animation but rewinds its position to 0.
            animationStoreIndex = 0.0
        }
    }

    fun getFrame(): ByteArray? {
        val animation = animationStore[activeAnimation]
        if (animation != null && animation.isNotEmpty()) {
            // each frame is returned twice before moving on
            val bytes = animation[floor(animationStoreIndex).toInt() % animation.size]
            if (bytes != null) {
                animationStoreIndex += 0.5
                return bytes
            }
        }
        return null
    }
}
