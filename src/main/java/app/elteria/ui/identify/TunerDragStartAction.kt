package app.elteria.ui.identify

/** Function reference to [TunerModel.onDragStart] handed to the dial. */
internal class TunerDragStartAction(private val model: TunerModel) : () -> Unit {

    override fun invoke() {
        // Only raises isDragging; the frequency moves through rotate.
        model.onDragStart()
    }
}
