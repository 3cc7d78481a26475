package app.elteria.ui.i18n

import app.elteria.data.ServiceSlot
import app.elteria.data.StationMatch
import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.AirStatus
import app.elteria.domain.ScheduleNote
import app.elteria.domain.formatOneDecimal
import app.elteria.ui.components.timeRangeText
import kotlin.math.roundToLong

/** The table of [language]. */
fun stringTableOf(language: AppLanguage): StringTable = when (language) {
    AppLanguage.ZH_CN -> StringsZH_CN
    AppLanguage.ZH_TW -> StringsZH_TW
    AppLanguage.EN -> StringsEN
    AppLanguage.FR -> StringsFR
    AppLanguage.JA -> StringsJA
    AppLanguage.KO -> StringsKO
    AppLanguage.ES -> StringsES
    AppLanguage.DE -> StringsDE
}

private val PLACEHOLDER = Regex("""\{(\w+)\}""")

/**
 * Replaces every `{k}` in [template] with the value paired with "k", in one pass, so a value that
 * itself holds braces is never filled again. A placeholder with no value stays as written.
 */
fun fill(template: String, vararg values: Pair<String, Any?>): String {
    val map = values.toMap()
    return PLACEHOLDER.replace(template) { m ->
        if (map.containsKey(m.groupValues[1])) map[m.groupValues[1]].toString() else m.value
    }
}

/** [fill] with the template as receiver. */
@JvmName("fillReceiver")
fun String.fill(vararg values: Pair<String, Any?>): String = fill(this, *values)

/**
 * Badge text of a status. Only UNKNOWN_SCHEDULE (no days) reads the station's schedule note,
 * which says what kind of schedule it keeps instead; with no note it is irregular.
 */
fun airStatusText(status: AirStatus, note: ScheduleNote, table: StringTable): String = when (status) {
    AirStatus.ON_AIR -> table.airOnAir
    AirStatus.OFF_AIR -> table.airOffAir
    AirStatus.UNKNOWN_TIME -> table.airTimeMissing
    AirStatus.UNKNOWN_SCHEDULE -> noteText(note, table)
}

private fun noteText(note: ScheduleNote, table: StringTable): String = when (note) {
    ScheduleNote.Missing, ScheduleNote.Irregular -> table.airIrregular
    is ScheduleNote.MonthRule -> monthRuleText(note.code, table)
    is ScheduleNote.MonthWindow -> monthWindowText(note.spec, table)
    is ScheduleNote.DateCode -> dateCodeText(note.code, table)
    is ScheduleNote.NonScheduleCode -> {
        val code = note.code.trim().lowercase()
        when {
            code.isEmpty() -> table.airIrregular
            code in SIDEBAND_CODES -> table.noteSideband
            code.startsWith("test") -> table.noteTest
            else -> fill(table.noteCodeFallback, "code" to note.code)
        }
    }
}

private val SIDEBAND_CODES = setOf("usb", "lsb", "ssb", "isb", "sideband")

/** "1Sa", "2.Mon", "3_7", "last Sun", "L7": the nth (or last) weekday of every month. */
private val MONTH_RULE = Regex("""^(last|l|[1-5])(?:st|nd|rd|th)?[\s._:-]*([a-z]{2,}|[1-7])$""")
private val WEEKDAY_PREFIXES = listOf("mo", "tu", "we", "th", "fr", "sa", "su")

private fun monthRuleText(code: String, table: StringTable): String {
    val m = MONTH_RULE.find(code.trim().lowercase())
    val day = m?.groupValues?.get(2)?.let { d ->
        d.toIntOrNull() ?: WEEKDAY_PREFIXES.indexOf(d.take(2)).takeIf { it >= 0 }?.plus(1)
    }
    if (m == null || day == null) return fill(table.noteCodeFallback, "code" to code)
    val weekday = table.weekdays[day - 1]
    val n = m.groupValues[1]
    if (n.startsWith("l")) return fill(table.noteMonthRuleLast, "weekday" to weekday)
    // Every table writes the ordinal around {n} except English, whose "{n}{weekday}" leaves it,
    // and the space after it, to the value: "1st Monday of the month".
    val nText = if ("{n}{weekday}" in table.noteMonthRule) englishOrdinal(n.toInt()) + " " else n
    return fill(table.noteMonthRule, "n" to nText, "weekday" to weekday)
}

private fun englishOrdinal(n: Int): String = n.toString() + when (n) {
    1 -> "st"
    2 -> "nd"
    3 -> "rd"
    else -> "th"
}

/** "1-7" or "7": the first days of every month, which is all the template can say. */
private fun monthWindowText(spec: String, table: StringTable): String {
    val parts = spec.trim().split('-', '–', '~').map { it.trim().toIntOrNull() }
    val last = when {
        parts.size == 1 -> parts[0]
        parts.size == 2 && parts[0] == 1 -> parts[1]
        else -> null
    }
    if (last == null || last !in 1..31) return fill(table.noteCodeFallback, "code" to spec)
    return fill(table.noteMonthWindow, "day" to last)
}

/** "1225", "12-25", "20251225" or "2025-12-25": one day of the year. */
private fun dateCodeText(code: String, table: StringTable): String {
    val trimmed = code.trim()
    val fields = trimmed.split('-', '/', '.')
    val (month, day) = when {
        fields.size >= 2 -> fields[fields.size - 2].toIntOrNull() to fields.last().toIntOrNull()
        trimmed.length == 4 || trimmed.length == 8 ->
            trimmed.takeLast(4).take(2).toIntOrNull() to trimmed.takeLast(2).toIntOrNull()
        else -> null to null
    }
    if (month == null || day == null || month !in 1..12 || day !in 1..31) {
        return fill(table.noteCodeFallback, "code" to code)
    }
    return fill(table.noteDateCode, "month" to table.months[month - 1], "day" to day)
}

/** A distance in [unit]: one decimal under 10, whole numbers from there on. */
fun formatDistance(km: Double, unit: DistanceUnit, table: StringTable): String {
    val v = unit.fromKm(km)
    val text = if (v < 10) formatOneDecimal(v) else v.roundToLong().toString()
    return when (unit) {
        DistanceUnit.KM -> fill(table.distanceKm, "km" to text)
        DistanceUnit.MILE -> fill(table.distanceMile, "mi" to text)
    }
}

/** A slot's UTC window, "—" when either end is missing. */
fun slotTimeText(slot: ServiceSlot): String = timeRangeText(slot.startMin, slot.endMin)

/**
 * ISO weekday digits as short names: runs of three or more days collapse to "Mon–Fri", the rest
 * are listed ("Mon, Wed, Fri").
 */
fun weekdayRangeText(days: String, table: StringTable): String {
    val set = days.mapNotNull { it.digitToIntOrNull() }.filter { it in 1..7 }.toSortedSet().toList()
    val parts = mutableListOf<String>()
    var i = 0
    while (i < set.size) {
        var j = i
        while (j + 1 < set.size && set[j + 1] == set[j] + 1) j++
        if (j - i >= 2) {
            parts += "${table.weekdayShort[set[i] - 1]}–${table.weekdayShort[set[j] - 1]}"
        } else {
            for (k in i..j) parts += table.weekdayShort[set[k] - 1]
        }
        i = j + 1
    }
    return parts.joinToString(", ")
}

/**
 * The card's line of the other slots on this frequency, each as its window and language
 * ([labelOf] gives a language code's label); null when there are none.
 */
fun otherSlotsText(match: StationMatch, table: StringTable, labelOf: (String) -> String): String? {
    if (match.otherSlots.isEmpty()) return null
    val slots = match.otherSlots.joinToString(" · ") { slot ->
        listOf(slotTimeText(slot), slot.language.takeIf { it.isNotEmpty() }?.let(labelOf))
            .filterNotNull()
            .joinToString(" ")
    }
    return "${table.otherSlotsOnFrequency}: $slots"
}
