package app.elteria

import android.os.Looper
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README's start command; surefire leaves it out of the test run). It does the host's
 * part and nothing more: Robolectric builds MainActivity, the main looper runs past the splash, the
 * content handed to setContent is composed with Compose for desktop, and the screen is written to
 * target/screen.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() = runDesktopComposeUiTest(412, 915) {
        startApp()
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waitForIdle()
        }
        val png = File(System.getProperty("screen.png", "target/screen.png"))
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", png.apply { parentFile.mkdirs() })
        println("ElteRia: screen written to ${png.absolutePath}")
    }
}
