package app.elteria.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colour tokens of the dark theme, with amber as the accent.
 */
object Ink {
    val bg = Color(0xFF14161B)
    val panel = Color(0xFF1C1F27)
    val panel2 = Color(0xFF232732)
    val line = Color(0xFF2E333F)
    val text = Color(0xFFE9E7E2)
    val muted = Color(0xFF9AA0AD)
    val dim = Color(0xFF7E8595)

    // Amber accent.
    val amber = Color(0xFFFFB340)
    val amberDim = Color(0xFFC98A2E)
    /**
     * The top byte of Color(Long) is alpha, so this is amber at 0x1F, 31/255 or about 12% opacity.
     */
    val amberSoft = Color(0x1FFFB340)
    val live = Color(0xFF37D3A0)
    /**
     * The live green at alpha 0x21, 33/255 or about 13%.
     */
    val liveSoft = Color(0x2137D3A0)
    val off = Color(0xFF565C69)
    val danger = Color(0xFFE07A6A)
    val toast = Color(0xFF2C313C)
}
