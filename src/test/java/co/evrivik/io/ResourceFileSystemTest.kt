/*
 * Reads a shader from the app's assets through a ResourceFileSystem rooted at "avatar/shaders" and
 * compares it with the same file read straight from the source tree.
 */
package co.evrivik.io

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourceFileSystemTest {
    @Test fun readsAFileFromTheAppsAssets() {
        val fs = ResourceFileSystem(ApplicationContext(RuntimeEnvironment.getApplication()), Path("avatar/shaders"))
        // The relative File path only resolves when the test runs from the module directory.
        assertEquals(File("src/main/assets/avatar/shaders/quad.vert").readText(), fs.text("quad.vert"))
    }
}
