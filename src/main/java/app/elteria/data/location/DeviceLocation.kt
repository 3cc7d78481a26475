package app.elteria.data.location

import app.elteria.domain.LatLon

/** 拿到的一次定位结果。 */
data class DeviceLocation(val position: LatLon)
