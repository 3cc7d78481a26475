/*
 * Renders two list building blocks in Compose: StationListRow, which lays out a frequency, a name
 * with a detail line and a distance, and ListEmptyState, a centered message for an empty list.
 * Both draw a clipped rounded panel background with a one-dp line border. Neither holds state. The
 * caller passes preformatted strings, except the frequency, which is formatted here through
 * Dial.format.
 */
package app.elteria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.elteria.domain.Dial
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

/**
 * One padded row of a station list: frequency, station name with a detail
 * line (extra segments followed by the status text, coloured by on-air
 * state), and a right-aligned distance column. Clickable only when
 * [onClick] is given.
 */
@Composable
fun StationListRow(
    freqKhz: Double,
    stationName: String,
    extraSegments: List<String>,
    statusText: String,
    isOnAir: Boolean,
    distanceText: String?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // One shape is used for both clip and border, so the border follows the same corners as the
    // clipped background.
    val shape = RoundedCornerShape(Dimens.listRowRadius)
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded area is also part of the tap target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Ink.panel)
            .border(1.dp, Ink.line, shape)
            .then(
                if (onClick != null) {
                    // A null indication turns off the press ripple, and Role.Button tells
                    // accessibility services that the row acts as a button.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else Modifier,
            )
            .padding(horizontal = 14.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 62dp width keeps frequencies lined up across rows, whatever the length of the
        // formatted text.
        Text(
            text = Dial.format(freqKhz),
            modifier = Modifier.width(62.dp),
            color = Ink.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = monoFamily,
            maxLines = 1,
        )
        // A weight of 1f gives this column all the width left after the two fixed-width texts and
        // the 12dp gaps.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill set to false, the name takes only the width it needs, up to the space
                // the row has.
                Text(
                    stationName,
                    modifier = Modifier.weight(1f, fill = false),
                    color = Ink.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Empty segments are dropped so that no separators are doubled. For example, segments
            // ["FM", "", "Rock"] with status "Off air" give "FM · Rock · Off air", and only "Off
            // air" gets the state colour.
            val detail = buildAnnotatedString {
                extraSegments.filter { it.isNotEmpty() }.forEach { seg ->
                    append(seg)
                    append(" · ")
                }
                // On-air status is drawn in the live colour; anything else stays muted.
                withStyle(SpanStyle(color = if (isOnAir) Ink.live else Ink.muted)) {
                    append(statusText)
                }
            }
            // The muted base colour applies to the segments, and the status span overrides it.
            // Long detail lines are cut at two lines.
            Text(
                detail,
                color = Ink.muted,
                fontSize = 11.sp,
                maxLines = 2,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        // Always reserve the column so the text column doesn't shift once a
        // distance arrives.
        Text(
            distanceText ?: "",
            modifier = Modifier.width(56.dp),
            color = Ink.amberDim,
            fontSize = 11.sp,
            fontFamily = monoFamily,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
}

/**
 * Centered dim panel for the zero-result state of a list.
 */
@Composable
fun ListEmptyState(text: String, modifier: Modifier = Modifier) {
    // This uses the same panel and border styling as the rows, but with the larger card radius and
    // more vertical padding.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(Ink.panel)
            .border(1.dp, Ink.line, RoundedCornerShape(Dimens.cardRadius))
            .padding(horizontal = 16.dp, vertical = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = Ink.muted,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}
