package app.elteria.ui.identify

import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf

import app.elteria.domain.Dial
import app.elteria.domain.KnobMath

/**
 * Frequency-state model for the fine-tuning dial. [rotate] adds the signed angle deltas the gestures
 * feed in (converted to kHz by [KnobMath]) onto [liveFreqKhz]; [committedFreqKhz] is the frequency
 * that drives identification.
 *
 * Backed by Compose snapshot state (`mutableDoubleStateOf` / `mutableStateOf`) so Composable reads
 * recompose when it changes.
 *
 * Two stops:
 *  - moving the live frequency into a new display value ([KnobMath.displayKhz] changes) bumps
 *    [dragCommitToken];
 *  - a drag commits once, in [onDragEnd]; steps, typed input and band jumps commit at once.
 *
 * @property startFreqKhz the (clamped) frequency the model opens at.
 */
class TunerModel(initialFreqKhz: Double = Dial.DEFAULT_FREQ_KHZ, initialToleranceKhz: Int = DEFAULT_TOLERANCE_KHZ) {

    /** The frequency this model opens at, clamped by [Dial.clamp]. */
    val startFreqKhz: Double = Dial.clamp(initialFreqKhz)

    private val liveFreqKhzState = mutableDoubleStateOf(startFreqKhz)
    private val committedFreqKhzState = mutableDoubleStateOf(startFreqKhz)

    /** The ± window (in kHz) searched around the committed frequency. */
    private val toleranceKhzState = mutableIntStateOf(initialToleranceKhz)

    /** Whether a finger is currently on the dial. */
    private val isDraggingState = mutableStateOf(false)

    /** Bumps every time the live frequency moves into a new display value ([KnobMath.displayKhz]). */
    private val dragCommitTokenState = mutableIntStateOf(0)

    /** The live (possibly mid-drag) frequency in kHz. */
    var liveFreqKhz: Double
        get() = liveFreqKhzState.doubleValue
        /**
         * The setters are private, so only this model's methods change these states. Callers go
         * through rotate, step, submitInput, jumpToBand and commit.
         */
        private set(value) { liveFreqKhzState.doubleValue = value }

    /**
     * The display frequency last committed for identification. Updates immediately on a step, typed
     * input or band jump, and after a drag on [onDragEnd]. Call [commit] to move it without ending
     * the drag.
     */
    var committedFreqKhz: Double
        get() = committedFreqKhzState.doubleValue
        private set(value) { committedFreqKhzState.doubleValue = value }

    /** The current search window in kHz. Mutable via [setTolerance]. */
    var toleranceKhz: Int
        get() = toleranceKhzState.intValue
        private set(value) { toleranceKhzState.intValue = value }

    /** Whether a finger is on the dial. */
    var isDragging: Boolean
        get() = isDraggingState.value
        private set(value) { isDraggingState.value = value }

    /** Bumps each time the live frequency moves into a new display value; only the model writes it. */
    var dragCommitToken: Int
        get() = dragCommitTokenState.intValue
        private set(value) { dragCommitTokenState.intValue = value }

    /** The first contact with the dial: raise [isDragging]. The frequency is moved by [rotate]. */
    fun onDragStart() {
        // Neither the frequency nor the token changes here.
        isDragging = true
    }

    /**
     * Add the frequency change for a signed [deltaDegrees] on [ring] (see [KnobMath.frequencyDelta])
     * to the live frequency, clamped by [Dial.clamp]. Nothing is committed here.
     */
    fun rotate(deltaDegrees: Float, ring: KnobMath.Ring) {
        // The delta is added before clamping, so turning past an edge stops at that edge. Turning
        // back then moves away from it at once.
        applyLive(Dial.clamp(liveFreqKhz + KnobMath.frequencyDelta(deltaDegrees, ring)))
    }

    /** The drag ended: stop dragging, then [commit] the final frequency. */
    fun onDragEnd() {
        // The drag is marked over before the commit, so the committed change is never seen with a
        // drag still in progress.
        isDragging = false
        commit()
    }

    /** Step by [deltaKhz] from the displayed live frequency (see [Dial.step]) and commit. */
    fun step(deltaKhz: Double) {
        // The step starts from the shown number, not the raw live value, so a fraction between
        // display values is not carried into the result.
        applyLive(Dial.step(KnobMath.displayKhz(liveFreqKhz).toDouble(), deltaKhz))
        commit()
    }

    /** Apply a typed frequency, parsed by [Dial.parseInput] against the live one, and commit. */
    fun submitInput(text: String) {
        applyLive(Dial.parseInput(text, liveFreqKhz))
        commit()
    }

    /** Jump the dial to a band's centre [centerKhz] (clamped) and commit. */
    fun jumpToBand(centerKhz: Double) {
        applyLive(Dial.clamp(centerKhz))
        commit()
    }

    /** Set the search window. */
    fun setTolerance(khz: Int) { toleranceKhz = khz }

    /** Set the committed frequency to the display value of the current live one. */
    fun commit() {
        // The committed value is always a display value, never the raw live frequency. Committing
        // twice with no move writes the same value again.
        committedFreqKhz = KnobMath.displayKhz(liveFreqKhz).toDouble()
    }

    /**
     * Move the live frequency and, only when the change lands in a new display value
     * ([KnobMath.displayKhz] changes), bump [dragCommitToken]. It neither commits nor ends a drag.
     */
    private fun applyLive(freqKhz: Double) {
        // An unchanged value writes no state and bumps no token, e.g. rotating further against a
        // clamped edge.
        if (freqKhz == liveFreqKhz) return
        // This must be read before the live value is overwritten below, or old and new would
        // always match.
        val crossedDisplayValue = KnobMath.displayKhz(liveFreqKhz) != KnobMath.displayKhz(freqKhz)
        liveFreqKhz = freqKhz
        // The token counts display-value crossings, not moves. Small turns within one display
        // value leave it unchanged.
        if (crossedDisplayValue) dragCommitToken++
    }

    companion object {
        /** The search window a new model starts with, in kHz. */
        const val DEFAULT_TOLERANCE_KHZ = 10

        /** Preset stops for the search-window selector, in kHz. */
        val TOLERANCE_OPTIONS = listOf(0, 5, 10, 20, 50)

        /** How long, once the live frequency last moved, before a drag commits. */
        const val DRAG_COMMIT_DEBOUNCE_MS = 120L
    }
}
