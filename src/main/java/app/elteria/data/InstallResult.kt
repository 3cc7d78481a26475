package app.elteria.data

/** 数据包安装结果。 */
data class InstallResult(
    val dataVersion: String,
    val records: Int,
    val files: List<String>,
)
