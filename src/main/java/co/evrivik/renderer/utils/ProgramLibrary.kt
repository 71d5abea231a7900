/*
 * Supplies a Program for a given config, with failure reported through Try.
 */
package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.renderer.Program

interface ProgramLibrary {
    fun getProgram(programConfig: ProgramConfig): Try<Program>
}
