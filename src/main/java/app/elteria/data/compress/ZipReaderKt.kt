/*
 * Fills each %08x in turn with a value as zero-padded lowercase hex.
 */
@file:JvmName("ZipReaderKt")

package app.elteria.data.compress

/** 依次把 %08x 占位符替换为 8 位十六进制值。 */
internal fun String.formatCrc(vararg values: Long): String {
    var result = this
    for (value in values) {
        result = result.replaceFirst("%08x", value.toString(16).padStart(8, '0'))
    }
    return result
}
