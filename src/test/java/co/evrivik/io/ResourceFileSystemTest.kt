package co.evrivik.io

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceFileSystemTest {
    @Test fun readsAFileFromTheAppsAssets() {
        val fs = ResourceFileSystem(ApplicationContext(RuntimeEnvironment.getApplication()), Path("io"))
        assertEquals("hello from assets\n", fs.text("hello.txt"))
    }
}
