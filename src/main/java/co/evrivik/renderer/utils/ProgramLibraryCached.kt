package co.evrivik.renderer.utils

import co.evrivik.functional.Try
import co.evrivik.io.FileSystem
import co.evrivik.io.Path
import co.evrivik.renderer.Device
import co.evrivik.renderer.Program
import co.evrivik.system.Cache
import co.evrivik.system.LinkedMapCache
import co.evrivik.system.StrongWeakCache
import co.evrivik.system.SynchronizedCache

/**
 * Assembles and compiles shader programs on demand and stores them in a cache.
 *
 * Subsequent calls return cached programs.
 * This class is synchronized and thus thread safe.
 */
open class ProgramLibraryCached(
	private val device: Device,
	private val shaderProvider: (String) -> String,
	private val shaderProcessorProvider: ((String) -> String) -> ((String) -> String),

	/** Shaders that are injectable must be located here.
	 * This is typically a subdirectory of the assets root, such as:
	 * "EvrivikShaders/shaders/" */
	private val shaderSubdir: Path,
	capacity: Int,
	weakCapacity: Int = capacity * 2
) : ProgramLibrary {

	/**
	 * A weakCapacity of zero or less selects a plain LinkedMapCache. Otherwise the weak tier holds
	 * weakCapacity programs, so capacity 8 with the default weakCapacity gives 16.
	 */
	protected val programs: Cache<ProgramConfig, Try<Program>> = SynchronizedCache(if (weakCapacity > 0) StrongWeakCache(capacity, weakCapacity) else LinkedMapCache(capacity))


	constructor(
		device: Device,
		fileSystem: FileSystem,
		shaderSubdir: Path,

		/** Absolute base path to disambiguate shader name paths, e.g. "EngineAssets/". Must start with one asset root, typically: "EvrivikShaders/". */
		absoluteBase: Path,
		capacity: Int,
		weakCapacity: Int = capacity * 2
	) : this(
		device = device,
		shaderProvider = ShaderLoader(fileSystem)::load,
		shaderProcessorProvider = { ShaderPreprocessor(it, absoluteBase)::process },
		shaderSubdir = shaderSubdir,
		capacity = capacity,
		weakCapacity = weakCapacity
	)

	constructor(
		device: Device,
		shaderProvider: (String) -> String,
		shaderSubdir: Path,

		/** Absolute base path to disambiguate shader name paths, e.g. "EngineAssets/". Must start with one asset root, typically: "EvrivikShaders/". */
		absoluteBase: Path,
		capacity: Int,
		weakCapacity: Int = capacity * 2
	) : this(
		device = device,
		shaderProvider = shaderProvider,
		shaderProcessorProvider = { ShaderPreprocessor(it, absoluteBase)::process },
		shaderSubdir = shaderSubdir,
		capacity = capacity,
		weakCapacity = weakCapacity
	)


	override fun getProgram(programConfig: ProgramConfig): Try<Program> {
		// The ProgramConfig is the cache key, so configs that compare equal share one compiled Try
		// result.
		return programs.get(programConfig) { createProgram(programConfig, shaderProvider) }
	}

	protected fun createProgram(programConfig: ProgramConfig, shaderProvider: (String) -> String): Try<Program> {
		val shaderName = programConfig.vertexName + "_" + programConfig.fragmentName

		// The defines checks come first, so any locator ending in "vertex.defines" or
		// "fragment.defines" yields the joined defines and never reaches shaderProvider.
		val locatorProvider: (String) -> String = { locator: String -> when {
			locator.endsWith("vertex.defines") -> programConfig.vertexDefines.joinToString( separator = "\n" )
			locator.endsWith("fragment.defines") -> programConfig.fragmentDefines.joinToString( separator = "\n" )
			// With vertexName "a" and fragmentName "b", shaderName is "a_b". Locator "a_b" +
			// extensions[0] then loads shaderSubdir/a + extensions[0]. Any other locator goes to
			// shaderProvider unchanged.
			locator == shaderName + Program.extensions[0] -> shaderProvider(shaderSubdir.join(programConfig.vertexName + Program.extensions[0]).toString())
			locator == shaderName + Program.extensions[1] -> shaderProvider(shaderSubdir.join(programConfig.fragmentName + Program.extensions[1]).toString())
			else -> shaderProvider(locator)
		} }
		return device.createProgram(shaderName, shaderProcessorProvider(locatorProvider))
	}
}
