/*
 * Checks the on-air status of a station at a given UTC moment, its data anomalies and its weekly
 * schedule table. Times are minutes of the UTC day, days is a string of ISO weekday digits, and
 * validity dates bound the days on which the station can air. The weekly builder gives seven rows
 * from Monday, with overnight windows running on into the next day's row.
 */
package app.elteria.domain

import app.elteria.data.isExpired
import app.elteria.model.PackageManifest
import app.elteria.model.Station
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OnAirScheduleTest {
    // 2025-01-06 is a Monday.
    private fun at(day: Int, h: Int, m: Int) =
        UtcMoment(LocalDateTime.of(2025, 1, day, h, m).toEpochSecond(ZoneOffset.UTC))

    /**
     * A station with the given weekdays and window; validity and note are empty unless given.
     */
    private fun station(days: String, start: Int?, end: Int?, from: String = "", to: String = "", note: String = "") =
        Station(id = "s", source = "EIBI", freq = 9880.0, station = "S", startMin = start, endMin = end,
            days = days, daysNote = note, validFrom = from, validTo = to)

    private fun status(s: Station, m: UtcMoment) = OnAirEngine.statusOf(s, m)

    @Test
    fun onAirAtWindowEdgesOvernightAndValidityDates() {
        // Minutes 360 to 480 are 06:00 to 08:00; the start minute is on air and the end minute is
        // not.
        val daily = station("1234567", 360, 480)
        assertEquals(AirStatus.OFF_AIR, status(daily, at(6, 5, 59)))
        assertEquals(AirStatus.ON_AIR, status(daily, at(6, 6, 0)))
        assertEquals(AirStatus.ON_AIR, status(daily, at(6, 7, 59)))
        assertEquals(AirStatus.OFF_AIR, status(daily, at(6, 8, 0)))

        // Monday only, 22:00–02:00: the part after midnight belongs to Monday.
        val overnight = station("1", 1320, 120)
        assertEquals(AirStatus.ON_AIR, status(overnight, at(6, 22, 0)))
        assertEquals(AirStatus.ON_AIR, status(overnight, at(7, 1, 59)))
        assertEquals(AirStatus.OFF_AIR, status(overnight, at(7, 2, 0)))
        assertEquals(AirStatus.OFF_AIR, status(overnight, at(7, 22, 0)))
        // Monday 01:00 is off air: that early part would belong to a Sunday start, and Sunday is
        // not listed.
        assertEquals(AirStatus.OFF_AIR, status(overnight, at(6, 1, 0)))

        // Both validity bounds are inclusive days; an unparseable one sets no bound but is reported.
        val valid = station("1234567", 0, 1440, from = "2025-01-06", to = "2025-01-07")
        assertEquals(AirStatus.OFF_AIR, status(valid, at(5, 12, 0)))
        assertEquals(AirStatus.ON_AIR, status(valid, at(6, 0, 0)))
        assertEquals(AirStatus.ON_AIR, status(valid, at(7, 23, 59)))
        assertEquals(AirStatus.OFF_AIR, status(valid, at(8, 0, 0)))
        // February 30 does not exist, so no end bound applies and the station is still on air on
        // January 8.
        val badDate = station("1234567", 0, 1440, to = "2025-02-30")
        assertEquals(AirStatus.ON_AIR, status(badDate, at(8, 0, 0)))
        assertEquals(DataAnomaly.UNPARSEABLE_VALIDITY, OnAirEngine.dataAnomalyOf(badDate))
        // An empty day string gives an unknown schedule, and a missing start time gives an unknown
        // time.
        assertEquals(AirStatus.UNKNOWN_SCHEDULE, status(station("", 0, 60), at(6, 0, 30)))
        assertEquals(AirStatus.UNKNOWN_TIME, status(station("1", null, 60), at(6, 0, 30)))

        // The package's validTo day counts as valid; it expires from the next day.
        val manifest = PackageManifest(1, "v", "A25", validTo = "2025-01-07")
        assertFalse(manifest.isExpired(at(7, 23, 59).date))
        assertTrue(manifest.isExpired(at(8, 0, 0).date))
    }

    @Test
    fun weeklyScheduleRows() {
        // Monday and Wednesday 22:00–02:00, seen on Tuesday at 01:00.
        val rows = (WeeklyScheduleBuilder.build(station("13", 1320, 120), at(7, 1, 0)) as WeeklySchedule.Rows).rows
        // Each row is reduced to weekday, window, status and the two flags so the whole table
        // compares at once.
        val shape = rows.map { listOf(it.isoWeekday, it.startMin, it.endMin, it.status, it.isContinuation(), it.isToday()) }
        val byTable = ScheduleRowStatus.BY_TABLE
        val none = ScheduleRowStatus.NOT_SCHEDULED
        // Monday and Wednesday rows show the full window, and Tuesday and Thursday show its
        // 00:00–02:00 remainder as continuations. Tuesday's row is today's and on air at 01:00.
        // Monday gets no continuation because Sunday is not scheduled, and Friday to Sunday have
        // no times.
        assertEquals(
            listOf(
                listOf(1, 1320, 120, byTable, false, false),
                listOf(2, 0, 120, ScheduleRowStatus.NOW_ON_AIR, true, true),
                listOf(3, 1320, 120, byTable, false, false),
                listOf(4, 0, 120, byTable, true, false),
                listOf(5, null, null, none, false, false),
                listOf(6, null, null, none, false, false),
                listOf(7, null, null, none, false, false),
            ),
            shape,
        )
        // A daytime window is live only in today's row.
        val daily = (WeeklyScheduleBuilder.build(station("1234567", 360, 480), at(8, 7, 0)) as WeeklySchedule.Rows).rows
        // January 8 at 07:00 is Wednesday, inside 06:00–08:00.
        assertEquals(listOf(3), daily.filter { it.status == ScheduleRowStatus.NOW_ON_AIR }.map { it.isoWeekday })
        assertEquals(7, daily.size)

        // With no days and an "irregular" note, the schedule is no fixed schedule rather than
        // rows.
        assertEquals(
            WeeklySchedule.NoFixedSchedule(ScheduleNote.Irregular),
            WeeklyScheduleBuilder.build(station("", 360, 480, note = "irregular"), at(6, 0, 0)),
        )
        // Known days but no times give no rows, only "time unknown".
        assertEquals(WeeklySchedule.TimeUnknown, WeeklyScheduleBuilder.build(station("135", null, null), at(6, 0, 0)))
    }
}
