/*
 * Renders one station search result as a Compose card, plus the small pure text helpers the card
 * uses. ResultCard reads everything from a StationMatch and its station. It resolves labels
 * through LookupTables and wording through StringTable. It then hands the status to StatusBadge,
 * the tolerance-based ratio to MatchBar, and schedule fields to timeRangeText, nextChangeText and
 * trimPower. The card keeps no state of its own beyond remembered objects, so it redraws purely
 * from its parameters. The next-change time is computed from the passed moment rather than the
 * clock, so it stays consistent with the instant the match was evaluated for.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elteria.data.LookupTables
import app.elteria.data.StationMatch
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.AirStatus
import app.elteria.domain.Dial
import app.elteria.domain.OnAirEngine
import app.elteria.domain.ScheduleNote
import app.elteria.domain.UtcCalendar
import app.elteria.domain.UtcMoment
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.airStatusText
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.formatDistance
import app.elteria.ui.i18n.otherSlotsText
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

/**
 * Result card: a rounded card with the frequency and its kHz unit, a status badge, the
 * station name, an optional other-slots line, a meta strip (transmitters · distance ·
 * language · country), a dashed rule carrying the station's UTC window, any extra-windows
 * hint, the next-change time and the power, and a match-confidence bar.
 */
@Composable
fun ResultCard(
    match: StationMatch,
    lookups: LookupTables,
    table: StringTable,
    language: AppLanguage,
    market: String,
    /** Tolerance in kHz, used for the match ratio. */
    toleranceKhz: Double,
    distanceUnit: DistanceUnit,
    /** The query instant, used to resolve the next change. */
    moment: UtcMoment,
    /** Click handler; `null` renders the card non-interactive. */
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val station = match.station
    val cardShape = RoundedCornerShape(Dimens.cardRadius)
    val status: AirStatus = match.status
    // The badge wording depends on both the status and the station's parsed day note, so the same
    // status can read differently for stations with day restrictions.
    val statusText = airStatusText(status, ScheduleNote.parse(station.daysNote), table)

    // The click modifier exists only when a handler is given; with indication set to null no press
    // ripple is drawn. The interaction source is remembered so it keeps its identity across
    // recompositions.
    val clickable: Modifier = if (onClick != null) {
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            role = Role.Button,
            onClick = onClick,
        )
    } else {
        Modifier
    }

    // Modifier order matters here. Clip comes before background so the fill takes the rounded
    // shape. Clickable sits after the border and before the padding, so the whole card, including
    // its 14dp inset, is the touch target.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Ink.panel)
            .border(1.dp, Ink.line, cardShape) // hairline border
            .then(clickable)
            .padding(14.dp),
    ) {
        // ── Head: frequency on the left, status badge on the right ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Bottom alignment lets the smaller kHz unit sit on the lower edge of the 19sp
            // frequency. The unit's 2dp bottom padding nudges it up toward the digits' baseline.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = Dial.format(station.freq),
                    color = Ink.text,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = monoFamily,
                )
                Text(
                    text = "kHz",
                    modifier = Modifier.padding(start = 3.dp, bottom = 2.dp),
                    color = Ink.dim,
                    fontSize = 11.sp,
                )
            }
            // SpaceBetween in the parent row pushes the badge to the far right whatever the
            // frequency's width.
            StatusBadge(text = statusText, status = status)
        }

        // ── Name ──
        Text(
            text = match.displayName,
            modifier = Modifier.padding(top = 6.dp),
            color = Ink.text,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )

        // ── Other-slots line (when there is one) ──
        val labelOf = remember(lookups, language) { { code: String -> lookups.languageLabel(code, language) } }
        // otherSlotsText yields null when there is nothing to show, and then no line is emitted at
        // all. labelOf is remembered per lookups and language, so the lambda passed in stays the
        // same object between recompositions.
        otherSlotsText(match, table, labelOf)?.let { slots ->
            Text(
                text = slots,
                modifier = Modifier.padding(top = 2.dp),
                color = Ink.dim,
                fontSize = 11.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // ── Meta strip: transmitters · distance · language · country ──
        val transmitters = match.transmitters.ifEmpty { station.transmitter.takeIf { it.isNotEmpty() }?.let { listOf(it) } ?: emptyList() }
        // Transmitters come from the match list, or else from the station's single transmitter, or
        // else stay empty. Each part is added only when its source is present. For example, with
        // no distance and no country, the strip reads "📍A / B · 🗣<language>".
        val metaParts = buildList {
            transmitters.joinToString(" / ").takeIf { it.isNotEmpty() }?.let { add("📍$it") }
            match.distanceKm?.let { add("📏${formatDistance(it, distanceUnit, table)}") }
            station.language.takeIf { it.isNotEmpty() }?.let { add("🗣${lookups.languageLabel(it, language)}") }
            station.country.takeIf { it.isNotEmpty() }?.let { add("🌐${lookups.countryLabel(it, language, market)}") }
        }
        // When all four parts are missing the strip is skipped entirely rather than leaving an
        // empty padded line.
        if (metaParts.isNotEmpty()) {
            Text(
                text = metaParts.joinToString(" · "),
                modifier = Modifier.padding(top = 5.dp),
                color = Ink.muted,
                fontSize = 11.5.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }

        // ── Dashed rule carrying the UTC window, extra windows, next change and power ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .drawBehind {
                    // The first top padding sits outside drawBehind, so the rule is drawn 10dp
                    // below the meta strip. The second padding inside pushes the text 9dp under
                    // the rule. The dash pattern is 3dp drawn, then 3dp gap, from the left edge.
                    drawLine(
                        color = Ink.line,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 1.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            intervals = floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
                            phase = 0f,
                        ),
                    )
                }
                .padding(top = 9.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = buildList {
                        add(timeRangeText(station.startMin, station.endMin))
                        // windowCount counts this station's windows including the shown one, so
                        // only the remainder is announced. For example, 3 windows gives n = 2.
                        if (match.windowCount > 1) add(fill(table.otherWindows, "n" to (match.windowCount - 1)))
                    }.joinToString(" · "),
                    color = Ink.dim,
                    fontSize = 11.sp,
                    fontFamily = monoFamily,
                )
                Text(
                    text = buildList {
                        // The next change appears only when the match shares the queried window.
                        // Power follows it, and if neither applies the right-hand text is empty.
                        if (match.sharesWindow) nextChangeText(match, moment, table)?.let { add(it) }
                        station.power?.let { add("${trimPower(it)}kW") }
                    }.joinToString(" · "),
                    color = Ink.amberDim,
                    fontSize = 11.sp,
                    fontFamily = monoFamily,
                )
            }
        }

        // ── Match-confidence bar ──
        MatchBar(ratio = match.matchRatio(toleranceKhz), modifier = Modifier.padding(top = 9.dp))
    }
}

/**
 * Draws a 3dp track and a gradient fill whose width is the ratio as a percentage. The ratio is
 * clamped first: 75 fills three quarters, 130 fills the whole track, and a negative ratio fills
 * nothing.
 */
@Composable
private fun MatchBar(ratio: Int, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(3.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Ink.line),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(ratio.coerceIn(0, 100) / 100f)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    Brush.horizontalGradient(listOf(Ink.amberDim, Ink.amber)),
                ),
        )
    }
}

/** The on-air status badge: a coloured dot plus text. */
@Composable
private fun StatusBadge(text: String, status: AirStatus) {
    // ON_AIR is tested before isUndeterminable, so an on-air status always takes the live colour.
    // Every remaining status falls to the off colour.
    val color = when {
        status == AirStatus.ON_AIR -> Ink.live
        status.isUndeterminable -> Ink.amber
        else -> Ink.off
    }
    // Off statuses get no background fill, leaving only the 35%-alpha border and the dot.
    val soft = when {
        status == AirStatus.ON_AIR -> Ink.liveSoft
        status.isUndeterminable -> Ink.amberSoft
        else -> Color.Transparent
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(Dimens.badgeRadius))
            .background(soft)
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(Dimens.badgeRadius))
            .padding(horizontal = 9.dp, vertical = 3.5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 6dp dot in the same colour as the text, separated from it by the row's 4dp spacing.
        Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(color))
        Text(text = text, color = color, fontSize = 10.5.sp, maxLines = 1)
    }
}

// ─── pure card helpers ───

/**
 * The next-change line: `nextChangeUntil` while on air, otherwise `nextChangeFrom`, with `{v}` =
 * the HH:MM of the next change; `null` when there is none.
 */
private fun nextChangeText(match: StationMatch, moment: UtcMoment, table: StringTable): String? {
    // Returns null when the engine finds no upcoming change. When there is one, the template
    // switches on whether the match is currently on air: "until" while broadcasting, "from"
    // otherwise.
    val changeMinute = OnAirEngine.nextChangeMinuteOf(match.station, moment) ?: return null
    val hhmm = UtcCalendar.formatHhMm(changeMinute)
    return fill(if (match.status.isOnAir) table.nextChangeUntil else table.nextChangeFrom, "v" to hhmm)
}

/**
 * A missing start or end collapses the whole range to a dash. Otherwise both minute counts pass
 * through UtcCalendar.formatHhMm and are joined with an en dash plus a UTC suffix.
 */
internal fun timeRangeText(startMin: Int?, endMin: Int?): String {
    val s = startMin
    val e = endMin
    return if (s == null || e == null) "—" else "${UtcCalendar.formatHhMm(s)}–${UtcCalendar.formatHhMm(e)} UTC"
}

// Whole kilowatt values print without a decimal part.
private fun trimPower(kw: Double): String = if (kw == kw.toLong().toDouble()) kw.toLong().toString() else kw.toString()
