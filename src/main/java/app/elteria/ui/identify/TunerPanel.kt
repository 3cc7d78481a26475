/*
 * Builds the tuner card and connects its controls to a TunerModel, which holds all of the state.
 * TunerPanel stacks five parts in one column: the frequency readout, the rotary knob, the band
 * strip, the fine-step row and the tolerance row. Each user gesture is passed on to a model
 * method: step, submitInput, jumpToBand, setTolerance or one of the knob action objects. The live
 * frequency is passed down as a lambda rather than a value, so each child reads it inside its own
 * scope. StepRow keeps its own text and editing state, copies the live frequency into the field
 * while it is not focused, and commits the typed text once, on blur or on Done.
 */
package app.elteria.ui.identify

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.contentDescription

import app.elteria.domain.Band
import app.elteria.domain.KnobMath
import app.elteria.domain.bandSegmentKey
import app.elteria.ui.components.BandStrip
import app.elteria.ui.components.TuneChip
import app.elteria.ui.components.RotaryKnob
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.freqReadoutStyle
import app.elteria.ui.theme.monoFamily

/**
 * Tuner card: big frequency readout, the rotary knob, the band strip,
 * the fine-step row (-10/-1/[freq]/+1/+10) and the tolerance row.
 *
 * All state lives in [TunerModel]; callbacks only pass gestures down.
 * The knob is sized inside [BoxWithConstraints] to the available width,
 * capped at [KNOB_MAX_DIAMETER].
 */
@Composable
fun TunerPanel(
    model: TunerModel,
    strings: StringTable,
    onToast: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The clip and the border share one shape so the one-dp border follows the same rounded
    // corners the background is clipped to.
    val shape = RoundedCornerShape(Dimens.dialRadius)
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(Ink.panel2, Ink.panel)))
            .border(1.dp, Ink.line, shape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Radial glow behind the readout.
        Box(
            Modifier.matchParentSize().drawBehind {
                // The glow is centred at the top middle of the card. It fades from amber at 0.18
                // alpha to fully transparent at 0.7 of a 100dp radius, so nothing is painted past
                // about 70dp from that point.
                drawRect(
                    Brush.radialGradient(
                        0f to Ink.amber.copy(alpha = 0.18f),
                        0.7f to Color.Transparent,
                        1f to Color.Transparent,
                        center = Offset(size.width / 2f, 0f),
                        radius = 100.dp.toPx(),
                    ),
                )
            },
        )
        Column(Modifier.padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 18.dp)) {
            // Passing a lambda instead of model.liveFreqKhz moves the frequency read into
            // FreqReadout, and the same pattern is used for BandStrip and StepRow below.
            FreqReadout(freqProvider = { model.liveFreqKhz }, table = strings)

            BoxWithConstraints(
                Modifier.fillMaxWidth().padding(top = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // maxWidth is measured after the column's 18dp side padding. With 300dp available
                // the knob is capped at 224dp, and with 200dp it shrinks to 200dp.
                val diameter = minOf(KNOB_MAX_DIAMETER, maxWidth)
                // Three action objects are built around the same model, and the fourth argument
                // joins knobFast and knobSlow with " / ".
                RotaryKnob(
                    TunerRotateAction(model),
                    TunerDragStartAction(model),
                    TunerDragEndAction(model),
                    strings.knobFast + " / " + strings.knobSlow,
                    diameter = diameter,
                )
            }
            Text(
                strings.knobHint,
                Modifier.fillMaxWidth().padding(top = 9.dp),
                color = Ink.dim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )

            // Clicking a band jumps the model to that band's centerKhz rather than to its edge.
            BandStrip(
                freqProvider = { model.liveFreqKhz },
                labelOf = { band -> bandLabel(band, strings) },
                onBandClick = { band -> model.jumpToBand(band.centerKhz) },
                modifier = Modifier.padding(top = 6.dp),
            )
            // startFreqKhz is read only the first time StepRow builds its text state. After that
            // the field follows the live frequency through the lambda.
            StepRow(
                model.startFreqKhz,
                { model.liveFreqKhz },
                model::step,
                model::submitInput,
                Modifier.padding(top = 10.dp),
            )
            // The info button does not open anything itself; it sends the tolerance info text to
            // the caller through onToast.
            ToleranceRow(
                table = strings,
                selectedKhz = model.toleranceKhz,
                onSelect = model::setTolerance,
                onInfo = { onToast(strings.toleranceInfo) },
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** Cap for the knob diameter. */
private val KNOB_MAX_DIAMETER = 224.dp

// ---- Band label (localized for mw, label key otherwise) --------------------

private fun bandLabel(band: Band, strings: StringTable): String =
    if (band.labelKey == "mw") strings.bandMw else band.labelKey

// ---- Frequency readout -----------------------------------------------------

@Composable
private fun FreqReadout(
    freqProvider: () -> Double,
    table: StringTable,
    modifier: Modifier = Modifier,
) {
    // The value read here drives both the numeric readout and the band segment line below, so both
    // always come from the same frequency.
    val freqKhz = freqProvider()
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(text = KnobMath.displayKhz(freqKhz).toString(), style = freqReadoutStyle)
            Text(
                text = table.freqUnit,
                Modifier.padding(start = 4.dp, bottom = 7.dp),
                color = Ink.amberDim,
                fontSize = 15.sp,
            )
        }
        // bandSegmentKey turns the frequency into a key for the bandSegments lookup. A null result
        // is turned into empty text, so the line is blank rather than failing.
        Text(
            text = table.bandSegments[bandSegmentKey(freqKhz)].orEmpty(),
            Modifier.padding(top = 8.dp),
            color = Ink.muted,
            fontSize = 12.sp,
            letterSpacing = 2.sp,
        )
    }
}

// ---- Fine-step row -----------------------------------------------------------

/**
 * `-10` `-1` [editable freq] `+1` `+10`.
 * The middle field is a decimal input pre-filled with the start frequency;
 * it follows the live frequency while not focused and commits its text on
 * blur or Done.
 */
@Composable
private fun StepRow(
    startKhz: Double,
    freqProvider: () -> Double,
    onStep: (Double) -> Unit,
    onCommitInput: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured during composition because the Done action runs outside composition and has to
    // clear focus from there.
    val focus = LocalFocusManager.current
    // True only while the field has focus. It stops the live frequency from overwriting the field
    // and switches the border to amber.
    var editing by remember { mutableStateOf(false) }
    // Pre-filled with the start frequency.
    var text by remember {
        // Only the initial startKhz seeds the field, because remember ignores later values.
        // After that the text follows the live frequency through the effect below.
        mutableStateOf(KnobMath.displayKhz(startKhz).toString())
    }
    // Mirror the live frequency into the field unless it is being edited.
    LaunchedEffect(freqProvider) {
        // snapshotFlow emits only when the frequency it reads changes. Values that arrive while
        // editing is true are dropped, not queued, so after editing the field keeps its own text
        // until the next change comes in.
        snapshotFlow { freqProvider() }.collect { liveKhz ->
            if (!editing) text = KnobMath.displayKhz(liveKhz).toString()
        }
    }
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each button sends a signed delta to onStep. The labels use the Unicode minus sign, not a
        // hyphen.
        StepButton("−10") { onStep(-10.0) }
        StepButton("−1") { onStep(-1.0) }
        // The arguments are positional: the current text, the edit callback that stores each
        // keystroke locally, then the modifier.
        BasicTextField(
            text,
            onValueChange = { text = it },
            Modifier
                .weight(1f)
                .onFocusChanged { state ->
                    val wasEditing = editing
                    // wasEditing is read before the update, so onCommitInput runs only on a
                    // focused-to-unfocused change. The first focus callback, with false then
                    // false, commits nothing. A blur after Done has already reset editing also
                    // finds wasEditing false and does not commit a second time.
                    editing = state.isFocused
                    // Commit on blur only, not per keystroke.
                    if (wasEditing && !state.isFocused) onCommitInput(text)
                }
                .clip(RoundedCornerShape(Dimens.stepButtonRadius))
                .background(Ink.bg)
                .border(
                    1.dp,
                    if (editing) Ink.amberDim else Ink.line,
                    RoundedCornerShape(Dimens.stepButtonRadius),
                )
                .padding(horizontal = 10.dp, vertical = 12.dp),
            singleLine = true,
            textStyle = TextStyle(
                color = Ink.text,
                fontSize = 15.sp,
                fontFamily = monoFamily,
                textAlign = TextAlign.Center,
            ),
            cursorBrush = SolidColor(Ink.amber),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    onCommitInput(text)
                    // Committed here already, so the blur that follows does not commit again.
                    editing = false
                    focus.clearFocus()
                },
            ),
        )
        // These mirror the negative buttons with the same magnitudes, so the step row is symmetric
        // around the field.
        StepButton("+1") { onStep(1.0) }
        StepButton("+10") { onStep(10.0) }
    }
}

/**
 * The outer box guarantees at least a 44dp touch target, while the visible pill inside is smaller.
 * indication is null, so the border and text colours are the only feedback while pressed.
 */
@Composable
private fun StepButton(label: String, onStep: () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    // This is a State that updates as press interactions arrive on the shared source. It drives
    // both the border colour and the label colour below.
    val active = interaction.collectIsPressedAsState()
    // 44dp minimum touch target; the painted pill is centered inside the
    // hit area.
    Box(
        Modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onStep,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 38 by 42dp pill sits centred inside a hit area of at least 44 by 44dp, so it is
        // drawn slightly smaller than the area that reacts to touch.
        Box(
            Modifier
                .size(width = 38.dp, height = 42.dp)
                .clip(RoundedCornerShape(Dimens.stepButtonRadius))
                .background(Ink.bg)
                .border(
                    1.dp,
                    if (active.value) Ink.amberDim else Ink.line,
                    RoundedCornerShape(Dimens.stepButtonRadius),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = if (active.value) Ink.amber else Ink.text,
                fontSize = 13.sp,
                fontFamily = monoFamily,
            )
        }
    }
}

// ---- Tuning tolerance row ----------------------------------------------------

/**
 * Tolerance selector under the stepper row: a label, an info button and
 * one chip per [TunerModel.TOLERANCE_OPTIONS] entry. Horizontally
 * scrollable so the chips can overflow narrow widths.
 */
@Composable
private fun ToleranceRow(
    table: StringTable,
    selectedKhz: Int,
    onSelect: (Int) -> Unit,
    onInfo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Horizontal scrolling lets the label, the info button and every chip keep their natural width
    // when the row is narrower than its content.
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // softWrap false and maxLines 1 keep the label on one line, so a narrow screen scrolls the
        // row instead of making it taller.
        Text(
            table.toleranceLabel,
            color = Ink.dim,
            fontSize = 11.5.sp,
            softWrap = false,
            maxLines = 1,
        )
        // The button's accessibility description is the same toleranceInfo text that the toast
        // shows.
        InfoButton(table.toleranceInfo, onInfo)
        // A value of 0 is labelled "0" and every other option "±n". A chip is selected only when
        // it equals selectedKhz exactly, so a value that is not in the list leaves every chip
        // unselected.
        TunerModel.TOLERANCE_OPTIONS.forEach { option ->
            TuneChip(
                label = if (option == 0) "0" else "±$option",
                selected = option == selectedKhz,
                onClick = { onSelect(option) },
            )
        }
    }
}

/**
 * A small "i" button that calls [onInfo]. 44dp hit target wrapping a
 * small painted disc, like the stepper pills.
 */
@Composable
private fun InfoButton(description: String, onInfo: () -> Unit) {
    // This source is kept only so clickable has an interaction source to use; with indication
    // null, pressing produces no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .defaultMinSize(minWidth = 44.dp, minHeight = 44.dp)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onInfo,
            )
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The 16dp disc has only a border and no fill, so the card background shows through behind
        // the "i".
        Box(
            Modifier
                .size(16.dp)
                .clip(CircleShape)
                .border(1.dp, Ink.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("i", color = Ink.dim, fontSize = 10.sp, fontFamily = monoFamily)
        }
    }
}
