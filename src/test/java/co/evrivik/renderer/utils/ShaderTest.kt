/*
 * Writes shader sources into a temporary folder and reads them back through DeviceFileSystem and
 * ShaderLoader. ShaderPreprocessor inlines includes, taking angle-bracket names from the shader
 * library path and quoted names from the including file's folder, and it inlines each file only
 * once. ProgramLibraryCached builds programs from a ProgramConfig and turns its defines into a
 * generated include. It caches both successes and failures by config value.
 */
package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.io.DeviceFileSystem
import co.evrivik.io.Path
import co.evrivik.renderer.DeviceConfig
import co.evrivik.renderer.OpenGLContext
import co.evrivik.renderer.createDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShaderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Lazy because TemporaryFolder creates its root only when the rule runs before each test, so
     * reading tmp.root during construction would fail.
     */
    private val fs by lazy { DeviceFileSystem(Path(tmp.root.path)) }

    /**
     * Creates missing parent folders first, so nested paths such as evrivik/shaderLib can be
     * written directly.
     */
    private fun write(path: String, text: String) = java.io.File(tmp.root, path).run { parentFile.mkdirs(); writeText(text) }

    @Test fun preprocessorResolvesIncludesOnceAndLoaderReadsThemFromAFileSystem() {
        write("evrivik/shaderLib/common.glsl", "float common;")
        write("shaders/light.glsl", "#include <common.glsl>\nfloat light;")
        write("shaders/quad.frag", "#include <common.glsl>\n#include \"light.glsl\"\n//#include \"off.glsl\"\nvoid main() {}")

        // Tracing it: common.glsl is inlined at the top of quad.frag. light.glsl includes
        // common.glsl again and gets nothing for it, leaving only its newline before "float
        // light;". The line starting with // is kept as text and not followed.
        assertEquals("float common;\n\nfloat light;\n//#include \"off.glsl\"\nvoid main() {}",
            ShaderPreprocessor(ShaderLoader(fs)::load, SHADER_LIB_PATH).process("shaders/quad.frag"))
    }

    @Test fun libraryLoadsAProgramByNameWithItsDefinesOnceThenFromTheCache() {
        write("evrivik/shaderLib/common.glsl", "float common;")
        write("shaders/quad.vert", "#include <common.glsl>\nvoid main() {}")
        write("shaders/quad.frag", "#include \"fragment.defines\"\nvoid main() {}")
        val device = createDevice(DeviceConfig(4, OpenGLContext.create().getOrThrow())).getOrThrow()
        val processed = mutableMapOf<String, String>()
        // The preprocessor factory wraps each provider so that every processed source is recorded
        // under its locator.
        val library = ProgramLibraryCached(device, ShaderLoader(fs)::load,
            { provider -> { locator -> ShaderPreprocessor(provider, SHADER_LIB_PATH).process(locator).also { processed[locator] = it } } },
            Path("shaders"), 4)
        val config = ProgramConfig("quad", "quad", fragmentDefines = listOf(ShaderDefine("RED", true)))

        val program = library.getProgram(config)
        assertTrue(program is Try.Value)
        // Sources are recorded under quad_quad.vert and quad_quad.frag, built from both config
        // names, even though the files read are shaders/quad.vert and shaders/quad.frag.
        assertEquals("float common;\nvoid main() {}", processed["quad_quad.vert"])
        // The fragment defines arrive through the "fragment.defines" include, which expands to an
        // #ifndef/#define/#endif block for RED.
        assertEquals("\n#ifndef RED\n#define RED\n#endif\n\nvoid main() {}", processed["quad_quad.frag"])

        processed.clear()
        // config.copy() is equal to config but is a new instance, so the cache is keyed by value,
        // and nothing is preprocessed on the hit.
        assertSame(program, library.getProgram(config.copy()))
        assertEquals(mapOf<String, String>(), processed)
    }

    @Test fun aMissingShaderFileLoadsAsEmptyAndAFailingLookupIsAnErrorTheLibraryKeeps() {
        assertEquals("", ShaderLoader(fs).load("shaders/missing.vert"))

        val device = createDevice(DeviceConfig(4, OpenGLContext.create().getOrThrow())).getOrThrow()
        var lookups = 0
        val library = ProgramLibraryCached(device, { _: String -> lookups++; throw NoSuchElementException() }, Path("shaders"), Path(""), 4)
        val failed = library.getProgram(ProgramConfig("quad", "quad"))

        assertTrue((failed as Try.Error).error is NoSuchElementException)
        // The failed Try itself is cached: the same Error comes back, and the throwing lookup ran
        // only once.
        assertSame(failed, library.getProgram(ProgramConfig("quad", "quad")))
        assertEquals(1, lookups)
    }
}
