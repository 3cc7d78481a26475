package app.elteria.data.compress

/** ZIP 校验失败或结构损坏时抛出。 */
class ZipException(message: String) : Exception(message)
