package app.elteria.data

/**
 * 平台相关的数据集落盘缓存。
 */
interface DatasetCacheStore {
    /**
     * 读缓存字节；缺失时返回 null。
     */
    fun read(): ByteArray?

    /**
     * 持久化数据包字节。
     */
    fun write(bytes: ByteArray)
}
