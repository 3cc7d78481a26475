package app.elteria.ui.identify

/** Function reference to [TunerModel.onDragEnd] handed to the dial. */
internal class TunerDragEndAction(private val model: TunerModel) : () -> Unit {

    override fun invoke() {
        // Ending the drag also commits, in the order onDragEnd sets.
        model.onDragEnd()
    }
}
