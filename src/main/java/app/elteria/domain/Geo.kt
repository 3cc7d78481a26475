/*
 * Computes the great-circle distance and the initial bearing between two LatLon points on a sphere
 * of radius 6371 km. It also formats a coordinate pair as one-decimal degrees with hemisphere
 * letters. Both geometry functions convert degrees to radians through the private helpers before
 * applying trigonometry. The formatter leaves rounding to formatOneDecimal.
 */
package app.elteria.domain

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/** 大圆几何（球面假设）。 */
object Geo {

    const val EARTH_RADIUS_KM = 6371.0

    /** 两点间大圆距离（km）。 */
    fun haversineKm(from: LatLon, to: LatLon): Double {
        val lat1 = from.latitude.toRadians()
        val lat2 = to.latitude.toRadians()
        val dLat = (to.latitude - from.latitude).toRadians()
        val dLon = (to.longitude - from.longitude).toRadians()
        val a = sin(dLat / 2).let { it * it } +
            cos(lat1) * cos(lat2) * sin(dLon / 2).let { it * it }
        // Clamping a to [0,1] stops sqrt from getting a negative argument and returning NaN when
        // floating-point error pushes a slightly past either end, for example near antipodal
        // points.
        val c = 2 * atan2(sqrt(a.coerceIn(0.0, 1.0)), sqrt(1 - a.coerceIn(0.0, 1.0)))
        return EARTH_RADIUS_KM * c
    }

    /** 由 [from] 指向 [to] 的初始地理方位角（度，北=0、顺时针、范围 [0°,360°)）。同点返回 0。 */
    fun initialBearingDegrees(from: LatLon, to: LatLon): Double {
        val lat1 = from.latitude.toRadians()
        val lat2 = to.latitude.toRadians()
        val dLon = (to.longitude - from.longitude).toRadians()
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 yields (-180,180], so adding 360 and taking % 360 maps -90 to 270 and leaves 90 at
        // 90. Identical points give atan2(0,0)=0.
        return (atan2(y, x).toDegrees() + 360) % 360
    }

    private fun Double.toRadians(): Double = this * PI / 180
    private fun Double.toDegrees(): Double = this * 180 / PI
}

/** 经纬度的短字符串（"31.2°N 121.5°E"，一位小数 + 半球字母）。 */
fun formatCoordinates(latitude: Double, longitude: Double): String {
    // Zero latitude counts as N and zero longitude as E.
    val ns = if (latitude >= 0) "N" else "S"
    val ew = if (longitude >= 0) "E" else "W"
    return "${formatOneDecimal(abs(latitude))}°$ns ${formatOneDecimal(abs(longitude))}°$ew"
}
