package app.elteria.data.compress

/** 解压遇到输入非法、被截断或输出超限时抛出。 */
class DeflateException(message: String) : Exception(message)
