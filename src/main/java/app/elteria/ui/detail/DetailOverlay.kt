/*
 * Renders a full-screen, scrollable detail page for one StationMatch and calls onClose when the
 * back button is tapped. DetailOverlay lays out keyed LazyColumn items in a fixed order: the
 * header, the hero, a transmitter panel, a weekly-schedule panel, an optional other-slots panel
 * and a note with the local UTC offset. The private composables below each draw one block, and
 * Panel gives blocks their bordered card frame. All text comes from the StringTable, and labels
 * for language, country and target zone come from LookupTables. Nothing is shared between the
 * blocks except the parameters passed down; the only remembered values are the back button's
 * interaction source and the computed schedule.
 */
package app.elteria.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.elteria.data.LookupTables
import app.elteria.data.StationMatch
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.AirStatus
import app.elteria.domain.Dial
import app.elteria.domain.ScheduleNote
import app.elteria.domain.ScheduleRow
import app.elteria.domain.ScheduleRowStatus
import app.elteria.domain.UtcCalendar
import app.elteria.domain.UtcMoment
import app.elteria.domain.WeeklySchedule
import app.elteria.domain.WeeklyScheduleBuilder
import app.elteria.model.Station
import app.elteria.ui.components.NoteBox
import app.elteria.ui.components.SectionLabel
import app.elteria.ui.i18n.AppLanguage
import app.elteria.ui.i18n.StringTable
import app.elteria.ui.i18n.airStatusText
import app.elteria.ui.i18n.fill
import app.elteria.ui.i18n.formatDistance
import app.elteria.ui.i18n.slotTimeText
import app.elteria.ui.i18n.weekdayRangeText
import app.elteria.ui.theme.Dimens
import app.elteria.ui.theme.Ink
import app.elteria.ui.theme.monoFamily

/**
 * Station detail overlay: a full-screen page carrying back, amber frequency,
 * station name, status/language/country/power tags, a "Transmitter" key-value
 * block (transmitter, distance from the current location, coordinates, azimuth,
 * target zone — or the "add coordinates" hint when none of them is present),
 * the weekly schedule computed by [WeeklyScheduleBuilder], the other slots
 * sharing this frequency when there are any, and the local-time note.
 */
@Composable
fun DetailOverlay(
    match: StationMatch,
    lookups: LookupTables,
    table: StringTable,
    language: AppLanguage,
    market: String,
    moment: UtcMoment,
    localOffsetMinutes: Int,
    distanceUnit: DistanceUnit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val station = match.station
    // The station's days note is parsed once here, so the hero's status text is qualified by the
    // station's own availability note rather than by the bare status.
    val windowNote = ScheduleNote.parse(station.daysNote)
    val statusText = airStatusText(match.status, windowNote, table)
    Box(
        modifier = modifier
            .fillMaxSize()
            // Opaque page background, so the overlay fully covers what lies
            // beneath it.
            .background(Ink.bg),
    ) {
        // No top content padding is set, so the header's own 8dp top padding is the page's top
        // spacing; cardGap also separates each section label from the panel that follows it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = Dimens.pagePadding,
                end = Dimens.pagePadding,
                bottom = Dimens.listBottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(Dimens.cardGap),
        ) {
            // Keys must stay unique within the list, because Compose rejects duplicate keys; the
            // fixed strings also keep each block's identity stable across recompositions.
            item(key = "header") {
                DetailHeader(table.detailHeader, table.back, onClose)
            }
            item(key = "hero") {
                // statusText is computed in the parent and handed down, so the hero chip and the
                // schedule use the same status inputs.
                Hero(match, statusText, lookups, table, language, market)
            }
            item(key = "section-transmitter") {
                SectionLabel(table.detailSectionTransmitter, Modifier.padding(top = 10.dp))
            }
            item(key = "transmitter") {
                Panel { TransmitterRows(match, lookups, table, language, market, distanceUnit) }
            }
            item(key = "section-schedule") {
                SectionLabel(table.detailSectionSchedule, Modifier.padding(top = 10.dp))
            }
            item(key = "schedule") {
                Panel { ScheduleTable(station, moment, table) }
            }
            // The label and its panel are added or skipped together, so an empty "other slots"
            // heading never appears.
            if (match.otherSlots.isNotEmpty()) {
                item(key = "section-other-slots") {
                    SectionLabel(table.otherSlotsOnFrequency, Modifier.padding(top = 10.dp))
                }
                item(key = "other-slots") {
                    Panel { OtherSlotsRows(match, table, lookups, language, moment) }
                }
            }
            item(key = "note") {
                // fill replaces the "off" placeholder in detailNote with the formatted offset; for
                // example, localOffsetMinutes of 330 becomes "+5.5".
                NoteBox(
                    text = fill(table.detailNote, "off" to formatOffset(localOffsetMinutes)),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Back button + detail header. */
@Composable
private fun DetailHeader(header: String, backLabel: String, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // remember keeps the same interaction source across recompositions; indication = null
        // means no ripple or press highlight is drawn on tap.
        val interaction = remember { MutableInteractionSource() }
        // 44dp round tap target with a 28sp arrow; the arrow carries the back
        // label as its content description.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onClose,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The semantics modifier sits on the arrow text, so accessibility services read
            // backLabel instead of the glyph, while the enclosing Box supplies the Button role.
            Text(
                text = "‹",
                modifier = Modifier.semantics { contentDescription = backLabel },
                color = Ink.text,
                fontSize = 28.sp,
            )
        }
        Text(
            text = header,
            color = Ink.muted,
            fontSize = 13.sp,
        )
    }
}

/** Amber frequency, station name and status/metadata tags. */
@Composable
private fun Hero(
    match: StationMatch,
    statusText: String,
    lookups: LookupTables,
    table: StringTable,
    language: AppLanguage,
    market: String,
) {
    val station = match.station
    Column(modifier = Modifier.padding(top = 6.dp)) {
        // Amber, monospace, semi-bold frequency.
        Text(
            text = "${Dial.format(station.freq)} kHz",
            color = Ink.amber,
            fontSize = 40.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = monoFamily,
        )
        Text(
            text = station.station,
            modifier = Modifier.padding(top = 4.dp),
            color = Ink.text,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The status tag is always present and comes first, in the color from statusColor; the
            // other tags are added only when their field is non-empty or non-null, and they use
            // the default muted color.
            HeroTag(statusText, statusColor(match.status))
            station.language.takeIf { it.isNotEmpty() }?.let {
                HeroTag(lookups.languageLabel(it, language))
            }
            station.country.takeIf { it.isNotEmpty() }?.let {
                HeroTag(lookups.countryLabel(it, language, market))
            }
            // trimPower drops a trailing ".0" for whole numbers: 100.0 shows as "100 kW", while
            // 2.5 stays "2.5 kW".
            station.power?.let { HeroTag("${trimPower(it)} kW") }
        }
    }
}

/** Detail metadata tag; the first tag carries the status color. */
@Composable
private fun HeroTag(text: String, color: Color = Ink.muted) {
    // maxLines = 1 keeps every tag a single-line chip; the clip runs before the background so the
    // fill follows the 8dp rounded shape.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Ink.panel2)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        color = color,
        fontSize = 11.5.sp,
        maxLines = 1,
    )
}

/**
 * Transmitter key-value block: label/value rows — transmitter, distance from
 * the current location, coordinates, azimuth and target zone — each shown only
 * when the station carries the field. When none is shown, the quiet
 * "add coordinates" hint takes their place.
 */
@Composable
private fun TransmitterRows(
    match: StationMatch,
    lookups: LookupTables,
    table: StringTable,
    language: AppLanguage,
    market: String,
    distanceUnit: DistanceUnit,
) {
    val station = match.station
    // A plain local flag is enough here, because it is written and read in the same composition
    // pass; each branch below sets it before emitting its row.
    var hasRows = false
    station.transmitter.takeIf { it.isNotEmpty() }?.let {
        hasRows = true
        KvRow(table.kvTransmitter, it)
    }
    // distanceKm is null when no distance is available, and then the row is skipped;
    // formatDistance converts and labels the value according to distanceUnit.
    match.distanceKm?.let { km ->
        hasRows = true
        KvRow(table.kvDistance, formatDistance(km, distanceUnit, table), valueColor = Ink.amber)
    }
    // The non-null assertions on lat and lon rely on hasCoords being true only when both are set;
    // if that ever fails, they throw.
    if (station.hasCoords) {
        hasRows = true
        // Each coordinate is rounded to two decimals, so lat 52.456 and lon -1.2 show as "52.46,
        // -1.20" in the monospace font.
        KvRow(
            table.kvCoordinates,
            "${formatTwoDecimals(station.lat!!)}, ${formatTwoDecimals(station.lon!!)}",
            monospace = true,
        )
    }
    station.azimuth?.let {
        hasRows = true
        // toInt truncates toward zero, so an azimuth of 123.9 shows as "123°".
        KvRow(table.kvAzimuth, "${it.toInt()}°")
    }
    station.targetZone.takeIf { it.isNotEmpty() }?.let {
        hasRows = true
        KvRow(table.kvTargetZone, lookups.targetZoneLabel(it, language))
    }
    // Nothing to list: show the hint instead of leaving the block empty.
    if (!hasRows) {
        Text(
            text = table.detailNoCoordinatesHint,
            color = Ink.dim,
            fontSize = 11.sp,
        )
    }
}

/**
 * Other slots on this frequency: one block per additional slot — its own
 * times, status (with the slot's own availability note applied), language,
 * transmitter names and its weekday window.
 */
@Composable
private fun OtherSlotsRows(
    match: StationMatch,
    table: StringTable,
    lookups: LookupTables,
    language: AppLanguage,
    moment: UtcMoment,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A 1dp line is drawn before every slot except the first, so lines appear only between
        // blocks.
        match.otherSlots.forEachIndexed { index, slot ->
            if (index > 0) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(Ink.line),
                )
            }
            Column {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = slotTimeText(slot),
                        color = Ink.text,
                        fontSize = 12.sp,
                        fontFamily = monoFamily,
                    )
                    // Each slot's status is qualified by its own parsed days note; the text uses
                    // the live color only when isOnAir is true, and the dim color otherwise.
                    Text(
                        text = airStatusText(
                            slot.status,
                            ScheduleNote.parse(slot.daysNote),
                            table,
                        ),
                        color = if (slot.status.isOnAir) Ink.live else Ink.dim,
                        fontSize = 11.sp,
                    )
                }
                // The parts are collected in a fixed order: language label, transmitters joined by
                // " / ", then the weekday window. They are joined by " · ", so two transmitters
                // plus a language give "Lang · A / B".
                val detail = buildList {
                    slot.language.takeIf { it.isNotEmpty() }
                        ?.let { add(lookups.languageLabel(it, language)) }
                    slot.transmitters.takeIf { it.isNotEmpty() }
                        ?.let { add(it.joinToString(" / ")) }
                    // "1234567" means every day, so no weekday window is shown.
                    slot.days.takeIf { it.isNotEmpty() && it != "1234567" }
                        ?.let { add(weekdayRangeText(it, table)) }
                }
                // When a slot has none of the three fields, no caption line is emitted at all,
                // rather than an empty text.
                if (detail.isNotEmpty()) {
                    Text(
                        text = detail.joinToString(" · "),
                        modifier = Modifier.padding(top = 3.dp),
                        color = Ink.muted,
                        fontSize = 11.sp,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}

/** One label/value row. */
@Composable
private fun KvRow(
    key: String,
    value: String,
    valueColor: Color = Ink.text,
    monospace: Boolean = false,
) {
    // SpaceBetween pushes the key to the left edge and the value to the right edge, and the
    // value's 12dp start padding keeps a gap between them. Top alignment keeps the key level with
    // the first line if the value wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = key,
            color = Ink.muted,
            fontSize = 13.5.sp,
        )
        Text(
            text = value,
            modifier = Modifier.padding(start = 12.dp),
            color = valueColor,
            fontSize = 13.5.sp,
            fontFamily = if (monospace) monoFamily else null,
        )
    }
}

/** The weekly schedule table. */
@Composable
private fun ScheduleTable(
    station: Station,
    moment: UtcMoment,
    table: StringTable,
) {
    // The schedule is rebuilt only when station or moment changes; recompositions for any other
    // reason reuse the cached result.
    val schedule = remember(station, moment) {
        WeeklyScheduleBuilder.build(station, moment)
    }
    // This when covers the three WeeklySchedule cases shown; TimeUnknown is matched by equality
    // rather than by an is check.
    when (schedule) {
        is WeeklySchedule.Rows -> Column {
            // Dividers go only between rows, so the panel has no line at its top or bottom edge.
            schedule.rows.forEachIndexed { index, row ->
                if (index > 0) {
                    Divider()
                }
                ScheduleRowView(row, table)
            }
        }
        WeeklySchedule.TimeUnknown -> Text(
            text = table.scheduleTimeUnknown,
            color = Ink.muted,
            fontSize = 13.sp,
        )
        is WeeklySchedule.NoFixedSchedule -> Column {
            // With no fixed schedule there are no rows, so a fixed caption is shown, followed by
            // an amber status line.
            Text(
                text = table.scheduleNoFixed,
                color = Ink.muted,
                fontSize = 13.sp,
            )
            // The station's own availability note, applied to the
            // unknown-schedule status.
            Text(
                text = airStatusText(AirStatus.UNKNOWN_SCHEDULE, schedule.note, table),
                modifier = Modifier.padding(top = 4.dp),
                color = Ink.amber,
                fontSize = 12.sp,
            )
        }
    }
}

/** One weekday row: day name, UTC times, the continuation caption for rows
 *  carried over from the previous day, and the status pill. */
@Composable
private fun ScheduleRowView(row: ScheduleRow, table: StringTable) {
    // isoWeekday 1 to 7 maps to indexes 0 to 6, so Monday (1) reads weekdayShort[0]; an
    // out-of-range day or a shorter table yields an empty name instead of throwing.
    val dayName = table.weekdayShort.getOrElse(row.isoWeekday - 1) { "" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 34x18dp box keeps the time column aligned across all rows; today's row is set
        // apart in amber bold.
        Text(
            text = dayName,
            modifier = Modifier.size(width = 34.dp, height = 18.dp),
            color = if (row.isToday()) Ink.amber else Ink.muted,
            fontSize = 12.sp,
            fontWeight = if (row.isToday()) FontWeight.Bold else FontWeight.Medium,
        )
        // A dash is shown when the row is not scheduled or lacks either bound. Otherwise both
        // minute values go through UtcCalendar.formatHhMm, joined by an en dash and followed by
        // "UTC".
        val times = if (row.status == ScheduleRowStatus.NOT_SCHEDULED || row.startMin == null || row.endMin == null) {
            "—"
        } else {
            "${UtcCalendar.formatHhMm(row.startMin)}–${UtcCalendar.formatHhMm(row.endMin)} UTC"
        }
        // weight(1f) lets the time take all remaining width, which pushes the continuation caption
        // and the pill to the row's end.
        Text(
            text = times,
            modifier = Modifier.weight(1f),
            color = Ink.text,
            fontSize = 13.sp,
            fontFamily = monoFamily,
        )
        // Continuation caption as bare text between the time and the status pill.
        if (row.isContinuation()) {
            Text(
                text = table.scheduleContinuation,
                color = Ink.dim,
                fontSize = 10.5.sp,
            )
        }
        // As an expression, this when must cover every ScheduleRowStatus, so a new status value
        // will not compile until it is given a label and a color here.
        val (statusText, statusColor) = when (row.status) {
            ScheduleRowStatus.NOW_ON_AIR -> table.scheduleNowOnAir to Ink.live
            ScheduleRowStatus.BY_TABLE -> table.scheduleByTable to Ink.muted
            ScheduleRowStatus.NOT_SCHEDULED -> table.scheduleNotOnAir to Ink.dim
        }
        // Only the now-on-air pill gets the soft live background; the other statuses share the
        // panel2 fill.
        Text(
            text = statusText,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (row.status == ScheduleRowStatus.NOW_ON_AIR) Ink.liveSoft else Ink.panel2,
                )
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = statusColor,
            fontSize = 10.5.sp,
        )
    }
}

/**
 * A full-width 1dp line in the line color, used to separate schedule rows.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Ink.line),
    )
}

/** Bordered detail block frame. */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    // Clipping before the background makes the fill follow the rounded corners. The border uses
    // the same radius so it lines up with the clipped edge, and the padding applied last insets
    // the content inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dimens.cardRadius))
            .background(Ink.panel)
            .border(
                width = 1.dp,
                color = Ink.line,
                shape = RoundedCornerShape(Dimens.cardRadius),
            )
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Column { content() }
    }
}

/** Status color of the hero chip: live for on-air, amber for undetermined
 *  availability, off otherwise. */
private fun statusColor(status: AirStatus): Color = when {
    // ON_AIR is tested before isUndeterminable, so an on-air status always gets the live color,
    // even if it were also flagged as undeterminable.
    status == AirStatus.ON_AIR -> Ink.live
    status.isUndeterminable -> Ink.amber
    else -> Ink.off
}

/** Coordinate format with two decimals. */
private fun formatTwoDecimals(value: Double): String {
    // round sends exact halves to the even neighbour, so the result is the value in hundredths;
    // for example, 51.5074 becomes 5151.
    val scaled = kotlin.math.round(value * 100).toLong()
    val sign = if (scaled < 0) "-" else ""
    val abs = kotlin.math.abs(scaled)
    // The digits are built from the absolute value and the sign is added separately, so -0.05
    // gives scaled -5, then "0" and "05", and finally "-0.05"; integer division of -5 alone would
    // lose the minus sign.
    return sign + (abs / 100) + "." + (abs % 100).toString().padStart(2, '0')
}

/** UTC offset string in hours, such as "+1" or "-0.5". */
private fun formatOffset(minutes: Int): String {
    // Zero counts as non-negative, so a zero offset gets a plus sign.
    val sign = if (minutes >= 0) "+" else "-"
    val abs = kotlin.math.abs(minutes)
    val hours = abs / 60
    // A remainder of minutes is shown as the fraction of an hour: 330 gives "+5.5", 345 gives
    // "+5.75", -30 gives "-0.5", and 0 gives "+0".
    val minutesPart = abs % 60
    // drop(1) strips the leading "0" from the fraction's string form, so 0.75 becomes ".75", which
    // is appended after the whole hours.
    return if (minutesPart != 0) "$sign$hours" + (minutesPart / 60.0).toString().drop(1) else "$sign$hours"
}

/** Power without a trailing ".0" for whole values. */
private fun trimPower(kw: Double): String =
    if (kw == kw.toLong().toDouble()) kw.toLong().toString() else kw.toString()
