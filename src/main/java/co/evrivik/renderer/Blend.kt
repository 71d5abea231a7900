/*
 * Describes one blend state as separate equations for color and alpha, each with a source and a
 * destination factor, plus an optional constant color read by the Const factors. The defaults
 * (source One, destination Zero) make each equation return the source unchanged, so every preset
 * only overrides what differs.
 */
package co.evrivik.renderer

/**
 * constRGBA holds red, green, blue and alpha in that order; only avg sets it, to 0.5 for each,
 * pairing it with its Const factors.
 */
data class Blend(
    val operationCol: BlendOp,
    val operationAlpha: BlendOp,
    val factorSrcCol: BlendFac = BlendFac.One,
    val factorSrcAlpha: BlendFac = BlendFac.One,
    val factorDstCol: BlendFac = BlendFac.Zero,
    val factorDstAlpha: BlendFac = BlendFac.Zero,
    val constRGBA: FloatArray? = null,
) {
      /**
       * Worked results per channel, with source s and destination d: mul gives s*d (0.5 and 0.8
       * give 0.4); smoothAdd gives s + d*(1 - s) (0.5 and 0.5 give 0.75); avg gives 0.5*s + 0.5*d;
       * srcSubDst gives s - d and dstSubSrc gives d - s. For min and max OpenGL ignores the
       * factors.
       */
      companion object {
        /**
         *  Component-wise minimum.
         */
        val min = Blend(
            operationCol = BlendOp.Min,
            operationAlpha = BlendOp.Min,
        )

        /**
         *  Component-wise maximum.
         */
        val max = Blend(
            operationCol = BlendOp.Max,
            operationAlpha = BlendOp.Max,
        )

        /**
         *  Multiplies all pixels.
         */
        val mul = Blend(
            operationCol = BlendOp.Add,
            operationAlpha = BlendOp.Add,
            factorSrcCol = BlendFac.DstCol,
            factorSrcAlpha = BlendFac.DstA,
        )

        /** Adds source and destination */
        val add = Blend(
            operationCol = BlendOp.Add,
            operationAlpha = BlendOp.Add,
            factorDstCol = BlendFac.One,
            factorDstAlpha = BlendFac.One,
        )

        /**
         *  Like add, but with a smooth change from bounds to zero.
         */
        val smoothAdd = Blend(
            operationCol = BlendOp.Add,
            operationAlpha = BlendOp.Add,
            factorDstCol = BlendFac.OneMinusSrcCol,
            factorDstAlpha = BlendFac.OneMinusSrcA,
        )

        /**
         *  Subtract destination from source.
         */
        val srcSubDst = Blend(
            operationCol = BlendOp.Sub,
            operationAlpha = BlendOp.Sub,
            factorDstCol = BlendFac.One,
            factorDstAlpha = BlendFac.One,
        )


        /**
         *  Subtract source from destination.
         */
        val dstSubSrc = Blend(
            operationCol = BlendOp.ReverseSub,
            operationAlpha = BlendOp.ReverseSub,
            factorDstCol = BlendFac.One,
            factorDstAlpha = BlendFac.One,
        )

        /**
         *  Average source and destination.
         */
        val avg = Blend(
            operationCol = BlendOp.Add,
            operationAlpha = BlendOp.Add,
            factorSrcCol = BlendFac.ConstCol,
            factorSrcAlpha = BlendFac.ConstA,
            factorDstCol = BlendFac.ConstCol,
            factorDstAlpha = BlendFac.ConstA,
            constRGBA = floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f),
        )
    }
}
