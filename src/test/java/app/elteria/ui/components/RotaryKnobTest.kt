package app.elteria.ui.components

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Composed in Robolectric's sandbox like AppTest, whose Android classes it must not load first. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RotaryKnobTest {
    @Test
    fun everyGestureThatStartsEnds() = runComposeUiTest {
        val calls = mutableListOf<String>()
        setContent {
            RotaryKnob({ _, ring -> calls += "rotate $ring" }, { calls += "start" }, { calls += "end" }, "knob")
        }
        val knob = onNodeWithContentDescription("knob")
        // A tap on the inner knob that never moves.
        knob.performTouchInput { down(center); up() }
        waitForIdle()
        assertEquals(listOf("start", "end"), calls)
        calls.clear()
        // A turn of the outer ring: from the left of the dial up to its top.
        knob.performTouchInput {
            val dial = center.copy(y = center.y + MARKER_SPACE.toPx() / 2)
            down(dial.copy(x = dial.x - width * 0.4f))
            moveTo(dial.copy(y = dial.y - width * 0.4f))
            up()
        }
        waitForIdle()
        assertEquals(listOf("start", "rotate COARSE", "end"), calls)
    }
}
