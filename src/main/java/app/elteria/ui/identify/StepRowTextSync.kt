package app.elteria.ui.identify

import androidx.compose.runtime.MutableState

import app.elteria.domain.KnobMath

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors the emitted frequency's display value into the step row's text while it isn't focused. */
internal class StepRowTextSync(
    private val focused: MutableState<Boolean>,
    private val text: MutableState<String>,
) : FlowCollector<Double> {

    override suspend fun emit(value: Double) {
        // While the field has focus, nothing is written, so text being typed is not overwritten.
        // Otherwise the display value is shown, not the raw Double.
        if (!focused.value) text.value = KnobMath.displayKhz(value).toString()
    }
}
