/*
 * Every construction validates the ranges, so an out-of-range degree throws
 * IllegalArgumentException.
 */
package app.elteria.domain

/** 经纬度（度）。领域不引入任何定位框架依赖（纯值对象）。 */
data class LatLon(val latitude: Double, val longitude: Double) {
    init {
        require(latitude in -90.0..90.0) { "纬度越界：$latitude" }
        require(longitude in -180.0..180.0) { "经度越界：$longitude" }
    }
}
