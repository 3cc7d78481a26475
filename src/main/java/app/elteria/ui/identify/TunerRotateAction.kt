package app.elteria.ui.identify

import app.elteria.domain.KnobMath

/** Function reference to [TunerModel.rotate] handed to the dial. */
internal class TunerRotateAction(private val model: TunerModel) : (Float, KnobMath.Ring) -> Unit {

    override fun invoke(deltaDegrees: Float, ring: KnobMath.Ring) {
        // Forwards unchanged; clamping and the token bump happen in the model.
        model.rotate(deltaDegrees, ring)
    }
}
