package app.elteria.data.settings

/**
 * 距离显示单位。
 */
enum class DistanceUnit {
    /** 公里（默认）。不换算。 */
    KM,

    /** 英里。换算系数 [KM_PER_MILE]。 */
    MILE,
    /**
     * Example for fromKm: 10 km in MILE gives 10 / 1.609344 ≈ 6.214.
     */
    ;

    /**
     * 把 km 换算成该单位。
     */
    fun fromKm(km: Double): Double = if (this == MILE) km / KM_PER_MILE else km

    /**
     * fromName never throws. Any name that matches no entry falls back to KM.
     */
    companion object {
        /** 1 mile = 1.609344 km。 */
        const val KM_PER_MILE = 1.609344

        /**
         * 按名取枚举（忽略大小写）；未匹配一律回 [KM]。
         */
        fun fromName(name: String): DistanceUnit =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: KM
    }
}
