package app.elteria.data

/** 数据包解析 / 完整性校验失败。 */
class DataPackageException(message: String, cause: Throwable? = null) : Exception(message, cause)
