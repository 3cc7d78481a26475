/*
 * Tests the UI text helpers against literal expected strings: placeholder filling, language tag
 * lookup, air status and schedule note wording per string table, distance formatting and weekday
 * lists. Schedule cases go through scheduleText, which parses a raw note and renders it as an
 * unknown schedule.
 */
package app.elteria.ui.i18n

import app.elteria.data.settings.DistanceUnit
import app.elteria.domain.AirStatus
import app.elteria.domain.ScheduleNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TextFormatTest {
    /**
     * Fixes the status to UNKNOWN_SCHEDULE so each schedule case varies only the raw note and the
     * table, English by default.
     */
    private fun scheduleText(raw: String, table: StringTable = StringsEN) =
        airStatusText(AirStatus.UNKNOWN_SCHEDULE, ScheduleNote.parse(raw), table)

    @Test
    fun fillReplacesRepeatedKeysAndLeavesMissingOnes() {
        // Both {n} are replaced, while {m} has no pair and stays as literal text.
        assertEquals("3 of 3, {m} left", fill("{n} of {n}, {m} left", "n" to 3))
        // Unused pairs are ignored; a value holding braces is not filled again.
        assertEquals("a {n} b", "a {v} b".fill("v" to "{n}", "n" to 1, "x" to 2))
        // Runs fill on a real table string to check its placeholders are named v and n.
        assertEquals("Updated to 2025B (42 records)", fill(StringsEN.updateUpdated, "v" to "2025B", "n" to 42))
    }

    @Test
    fun fromTagResolvesRegionalTagsAndRejectsUnknownOnes() {
        // Every language must round-trip through its own tag.
        AppLanguage.entries.forEach { assertEquals(it, AppLanguage.fromTag(it.tag)) }
        assertEquals(AppLanguage.EN, AppLanguage.fromTag("en-GB"))
        assertEquals(AppLanguage.FR, AppLanguage.fromTag("fr-CA"))
        // An underscore separator is accepted as well as a hyphen.
        assertEquals(AppLanguage.DE, AppLanguage.fromTag("de_AT"))
        assertEquals(AppLanguage.ZH_CN, AppLanguage.fromTag("zh-CN"))
        assertEquals(AppLanguage.ZH_CN, AppLanguage.fromTag("zh"))
        assertEquals(AppLanguage.ZH_TW, AppLanguage.fromTag("zh-TW"))
        assertEquals(AppLanguage.ZH_TW, AppLanguage.fromTag("zh-HK"))
        // A script subtag outranks the region: Hans with HK gives ZH_CN, and Hant with CN gives
        // ZH_TW.
        assertEquals(AppLanguage.ZH_CN, AppLanguage.fromTag("zh-Hans-HK"))
        assertEquals(AppLanguage.ZH_TW, AppLanguage.fromTag("zh-Hant-CN"))
        assertNull(AppLanguage.fromTag("pt-BR"))
        assertNull(AppLanguage.fromTag(""))
        // The second argument is returned only when the tag matches no language, as the ja-JP case
        // shows.
        assertEquals(AppLanguage.EN, AppLanguage.fromTag("pt-BR", AppLanguage.EN))
        assertEquals(AppLanguage.JA, AppLanguage.fromTag("ja-JP", AppLanguage.EN))
    }

    @Test
    fun airStatusTextForEachStateAndScheduleNote() {
        val note = ScheduleNote.parse("month_rule:1Sa")
        // Only an unknown schedule reads the note.
        assertEquals("On Air", airStatusText(AirStatus.ON_AIR, note, StringsEN))
        assertEquals("Off Air", airStatusText(AirStatus.OFF_AIR, note, StringsEN))
        assertEquals("Time data missing", airStatusText(AirStatus.UNKNOWN_TIME, note, StringsEN))

        assertEquals("Irregular", scheduleText(""))
        assertEquals("Irregular", scheduleText("irregular"))
        assertEquals("1st Saturday of the month", scheduleText("month_rule:1Sa"))
        assertEquals("3rd Wednesday of the month", scheduleText("month_rule:3.3"))
        assertEquals("Last Sunday of the month", scheduleText("month_rule:lastSu"))
        assertEquals("2e samedi du mois", scheduleText("month_rule:2Sa", StringsFR))
        assertEquals("2. Samstag des Monats", scheduleText("month_rule:2Sa", StringsDE))
        // An unreadable rule falls back to "Schedule: " plus the raw value.
        assertEquals("Schedule: 9Xy", scheduleText("month_rule:9Xy"))
        assertEquals("1\u20137 of the month", scheduleText("month_window:1-7"))
        // Only the 1-7 window has a phrase here, so 8-14 takes the fallback.
        assertEquals("Schedule: 8-14", scheduleText("month_window:8-14"))
        assertEquals("Dec 25 only", scheduleText("date_code:1225"))
        assertEquals("Nur 1. M\u00e4rz", scheduleText("date_code:2025-03-01", StringsDE))
        // 1332 is not a month and day, so it falls back.
        assertEquals("Schedule: 1332", scheduleText("date_code:1332"))
        assertEquals("Sideband mode (not a schedule)", scheduleText("code:USB"))
        assertEquals("Test transmission", scheduleText("code:test"))
        assertEquals("Schedule: QRX", scheduleText("QRX"))
    }

    @Test
    fun formatDistanceInKmAndMiles() {
        assertEquals("1234 km", formatDistance(1234.4, DistanceUnit.KM, StringsEN))
        // 4.96 km rounds to one decimal, 5.0, while 1234.4 is shown whole.
        assertEquals("5.0 km", formatDistance(4.96, DistanceUnit.KM, StringsEN))
        // The input is in km: 1609.344 km is exactly 1000 mi.
        assertEquals("6.2 mi", formatDistance(10.0, DistanceUnit.MILE, StringsEN))
        assertEquals("1000 mi", formatDistance(1609.344, DistanceUnit.MILE, StringsEN))
    }

    @Test
    fun weekdayRangesAndOtherSlots() {
        assertEquals("Mon\u2013Fri", weekdayRangeText("12345", StringsEN))
        // Only the run 6, 7 is consecutive, and a run of two is still listed day by day.
        assertEquals("Mon, Wed, Sat, Sun", weekdayRangeText("1367", StringsEN))
        // Digits are sorted first, so 5123 reads as the run 1 to 3, then 5.
        assertEquals("Mon\u2013Wed, Fri", weekdayRangeText("5123", StringsEN))
        // A match with no other slots gives null rather than empty text.
        assertNull(otherSlotsText(app.elteria.data.StationMatch(station(), AirStatus.OFF_AIR), StringsEN) { it })
    }

    private fun station() = app.elteria.model.Station(id = "s", source = "X", freq = 9880.0, station = "S")
}
