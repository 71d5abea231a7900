package co.evrivik.tracker

/**
 * Represents the relative strength of models.
 */
enum class Precision {
    /**
     * FaceTrackerFactories maps High to the Size16 models and Low to Size16_192.
     */
    High,
    Low
}
