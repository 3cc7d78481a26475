package app.elteria.domain

/** 相对圆心的触点偏移（px，屏幕坐标：x 向右、y 向下）。领域内不依赖 Compose 的 Offset。 */
data class Offset2(val x: Float, val y: Float)
