/*
 * Copies the default tolerance, in kHz, from the current settings value into the tuner model.
 */
package app.elteria

import androidx.compose.runtime.MutableState
import app.elteria.data.settings.AppSettings
import app.elteria.ui.identify.TunerModel

internal fun applyTolerance(
    tuner: TunerModel,
    settings: MutableState<AppSettings>,
) {
    tuner.setTolerance(settings.value.defaultToleranceKhz)
}
