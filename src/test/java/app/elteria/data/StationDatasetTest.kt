package app.elteria.data

import app.elteria.domain.UtcMoment
import app.elteria.model.PackageManifest
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class StationDatasetTest {
    private val records = listOf(
        // One transmitter site listed by two catalogues, with overlapping windows.
        station("h1", "HFCC", name = "Radio Alpha", start = 360, end = 480, lat = 52.0, lon = 5.0),
        station("e1", "EIBI", name = "R. Alpha (relay)", start = 390, end = 450, lat = 52.1, lon = 5.1),
        // The same service later in the day: folded into the row as another slot.
        station("h2", "HFCC", name = "Radio Alpha", start = 1200, end = 1260),
        station("a1", "AOKI", freq = 9880.4, name = "Voice of Beta"),
        station("a2", "AOKI", freq = 9881.0, name = "Gamma Radio"),
        // An overnight broadcast listed by two catalogues.
        station("h3", "HFCC", freq = 6000.0, name = "Radio Delta", start = 1320, end = 120),
        station("e3", "EIBI", freq = 6000.0, name = "Radio Delta", start = 1320, end = 120),
    )
    private val dataset = StationDataset(PackageManifest(1, "v", "A25"), records, LookupTables.from(emptyMap()))
    private val sevenUtc = UtcMoment(LocalDateTime.of(2025, 1, 6, 7, 0).toEpochSecond(ZoneOffset.UTC))

    @Test
    fun identifyWithToleranceZeroAndGroupingAcrossSources() {
        // Tolerance 0 keeps what rounds to 9880 kHz: 9880.4 in, 9881 out.
        val exact = dataset.identify(9880.0, 0.0, sevenUtc)
        assertEquals(listOf("h1", "a1"), exact.map { it.station.id })
        val alpha = exact.first()
        assertEquals(listOf("HFCC", "EIBI"), alpha.sources)
        assertEquals(listOf("e1"), alpha.siblingIds)
        assertEquals(false to 2, alpha.sharesWindow to alpha.windowCount)
        assertEquals(listOf(listOf("h2")), alpha.otherSlots.map { it.recordIds })

        assertEquals(listOf("h1", "a1", "a2"), dataset.identify(9880.0, 5.0, sevenUtc).map { it.station.id })
        assertEquals(listOf(listOf("HFCC", "EIBI")), dataset.identify(6000.0, 0.0, sevenUtc).map { it.sources })
    }
}
