package app.elteria.domain

/** 波段。 */
data class Band(
    val id: String,
    /** i18n 键。 */
    val labelKey: String,
    val centerKhz: Double,
    val minKhz: Double,
    val maxKhz: Double,
)
