/*
 * Defines fixed Dp tokens; chipRadius, badgeRadius and dialRadius are separate values that share
 * 20.dp, so changing one leaves the others unchanged.
 */
package app.elteria.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Corner radii and spacing shared across the UI.
 */
object Dimens {
    val cardRadius: Dp = 16.dp
    val listRowRadius: Dp = 14.dp
    val dialRadius: Dp = 20.dp
    val stepButtonRadius: Dp = 11.dp
    val chipRadius: Dp = 20.dp
    val badgeRadius: Dp = 20.dp

    val pagePadding: Dp = 18.dp
    val cardGap: Dp = 11.dp
    val listRowGap: Dp = 9.dp
    val listBottomPadding: Dp = 110.dp
}
