/*
 * Holds a fixed table of broadcast bands and dial marks, and maps a frequency either to a band
 * index or to one of eight coarse segment keys. A frequency in a gap between bands, such as 2000
 * kHz, gets index -1.
 */
package app.elteria.domain

/**
 * 波段表。
 */
val BANDS: List<Band> =
    listOf(
        Band("mw", "mw", 1000.0, 531.0, 1700.0),
        Band("b120", "120m", 2400.0, 2300.0, 2495.0),
        Band("b90", "90m", 3300.0, 3200.0, 3400.0),
        Band("b75", "75m", 3950.0, 3900.0, 4000.0),
        Band("b60", "60m", 4900.0, 4750.0, 5060.0),
        Band("b49", "49m", 6050.0, 5900.0, 6200.0),
        Band("b41", "41m", 7325.0, 7200.0, 7450.0),
        Band("b31", "31m", 9695.0, 9400.0, 9990.0),
        Band("b25", "25m", 11850.0, 11600.0, 12100.0),
        Band("b22", "22m", 13720.0, 13570.0, 13870.0),
        Band("b19", "19m", 15465.0, 15100.0, 15830.0),
        Band("b16", "16m", 17690.0, 17480.0, 17900.0),
        Band("b15", "15m", 18960.0, 18900.0, 19020.0),
        Band("b13", "13m", 21650.0, 21450.0, 21850.0),
        Band("b11", "11m", 25850.0, 25600.0, 26100.0),
    )

/** 频率落入哪个波段（[minKhz, maxKhz)）；未命中返回 -1。 */
fun activeBandIndex(freqKhz: Double): Int =
    BANDS.indexOfFirst { freqKhz >= it.minKhz && freqKhz < it.maxKhz }

/**
 * 按频率把整个范围划成 8 段，返回该段的键（band1..band8），而非文本。
 * 分段与 [BANDS] 无关。
 */
fun bandSegmentKey(freqKhz: Double): String = when {
    // Thresholds are tested in ascending order, so each branch covers the range from the previous
    // bound up to this one; for example, 9880 kHz fails the 6000 test and matches the 10000 test,
    // giving band4.
    freqKhz < 300.0 -> "band1"
    freqKhz < 3000.0 -> "band2"
    freqKhz < 6000.0 -> "band3"
    freqKhz < 10000.0 -> "band4"
    freqKhz < 14000.0 -> "band5"
    freqKhz < 19000.0 -> "band6"
    // Everything at or above 24000 kHz goes to band8, and so does NaN, because it fails every
    // comparison.
    freqKhz < 24000.0 -> "band7"
    else -> "band8"
}

/** 刻度盘主刻度（kHz）及其标签。 */
val DIAL_MAJOR_MARKS: List<Pair<Double, String>> =
    listOf(
        60.0 to "60",
        200.0 to "200",
        700.0 to "700",
        2200.0 to "2.2k",
        5000.0 to "5k",
        10000.0 to "10k",
        20000.0 to "20k",
    )
