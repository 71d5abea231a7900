package co.evrivik.math

/** Marks a times that multiplies element by element, not as matrices. */
@Target(AnnotationTarget.FUNCTION)
annotation class ElementWiseMatrixMultiplication

/** Marks a times that multiplies element by element, not as quaternions. */
@Target(AnnotationTarget.FUNCTION)
annotation class ElementWiseQuaternionMultiplication
