/*
 * Clusters catalogue station records so that entries from different sources that describe one
 * physical transmitter share a group id. It then adds a coarser service id that links groups on
 * the same frequency with similar names. All work happens at construction: the init check rejects
 * an empty list, the group map is either supplied or built by union-find in buildGroups, and then
 * buildServices reads that map through groupIdOf, so the declaration order of these properties
 * matters. A supplied map must hold every record id, because multiMemberGroups looks each one up
 * with getValue. The public lookups only read the finished maps, falling back to the station
 * itself when an id is unknown.
 */
package app.elteria.data

import app.elteria.model.Station
import kotlin.math.PI
import kotlin.math.cos

/**
 * 把不同目录的电台记录按**物理发射站**聚成组：同频、时段重叠的跨目录记录，若同站点（坐标相近）即并组；
 * 否则在启用名称证据时，名称足够相似且语言不冲突才并组。其余独立成组。
 * 组标取组内按 [MEMBER_ORDER] 排最前的成员 `id`，稳定可复现。
 *
 * 设计取向：**宁可少并（漏判）也不错并（误判）**。
 */
class StationGrouper(
    private val records: List<Station>,
    /**
     * 可选：复用一份已建好的 电台 id → 组标 映射，跳过内部重建。传 null 时内部重建。
     */
    precomputedGroupIds: Map<String, String>? = null,
    /**
     * 无同站点坐标证据时，是否允许凭名称证据并组（默认 true）。
     */
    private val nameEvidence: Boolean = true,
) {
    // 同站点半径（km）。
    private val siteRadiusKm = 25.0

    // 名称相似度阈值：不足即不凭名称并组。
    private val nameThreshold = 0.7

    // 经纬度→公里：纬度 110.574，经度 ×cos(中纬度)。
    private val kmPerDegLat = 110.574
    private val radPerDeg = PI / 180.0

    init {
        // This runs before the group map is built, because the init block and the property
        // initializers execute in declaration order.
        require(records.isNotEmpty()) { "空数据集无法分组" }
    }

    // 电台 id → 组标（组内代表电台的 id）。
    private val groupIdByStationId = precomputedGroupIds ?: buildGroups()

    /**
     * 各组的**同一广播**标：同频且名称相似的组归为同一广播。
     */
    private val serviceIdByGroupId = buildServices()

    // 按 id 直索全部电台，供不在组标映射或多成员组里的电台单体兜底。
    private val byId = records.associateBy { it.id }

    // 只保留成员 ≥ 2 的组，组内按 MEMBER_ORDER 排序。
    private val multiMemberGroups = records
        .groupBy { groupIdByStationId.getValue(it.id) }
        .filterValues { it.size > 1 }
        .mapValues { (_, members) -> members.sortedWith(MEMBER_ORDER) } // 与 primaryOf 同一稳定顺序
    /**
     * Counts distinct representative ids, so single-member groups count too.
     */
    val groupCount: Int = groupIdByStationId.values.toHashSet().size

    /** 全量组标映射。键 = 电台 ID，值 = 组标。 */
    internal fun groupIdMap(): Map<String, String> = groupIdByStationId

    /**
     * 该电台的**同一广播**标；未命中时回退为其组标。
     */
    internal fun serviceIdOf(stationId: String): String = serviceIdByGroupId[groupIdOf(stationId)] ?: groupIdOf(stationId)

    /** 该电台所属组标；未命中时回退为自身 id（自成一组）。 */
    fun groupIdOf(stationId: String): String = groupIdByStationId[stationId] ?: stationId

    /** 该电台所在组的所有成员（含本身，按 [MEMBER_ORDER] 排序）；不在 ≥2 组时回退为自身单体。 */
    fun membersOf(stationId: String): List<Station> {
        // An id missing from the map, or one in a single-member group, yields a list holding just
        // that record, or an empty list if no record has that id.
        val gid = groupIdByStationId[stationId] ?: return listOfNotNull(byId[stationId])
        return multiMemberGroups[gid] ?: listOfNotNull(byId[stationId])
    }

    /** 该电台是否为所在组的代表（组内首位成员）。 */
    fun isPrimary(stationId: String): Boolean = membersOf(stationId)
        .firstOrNull()?.id == stationId

    /** 同一物理站的**其他**来源（去掉自身）。 */
    fun siblingsOf(stationId: String): List<Station> = membersOf(stationId).filter { it.id != stationId }

    /**
     * 并查集聚类。同频、来源不同、时段重叠的两条记录：两边都有坐标且在同站点半径内即并组；
     * 否则仅在启用名称证据、名称相似度 ≥ 阈值且语言不冲突时并组。
     * 同频扫描为 O(n²)，但每个频率上的电台通常很少。
     */
    private fun buildGroups(): Map<String, String> {
        val dsu = DisjointSet(records.size)

        // 预先规整名称。
        val normalized = Array(records.size) { StationName.normalize(records[it].station) }
        // 语言标签预切分。语言为空不作证据（不否决）。
        val tokens = Array(records.size) { languageTokensOf(records[it].language) }

        // 按 freq 分桶枚举同频候选，桶内按 id 排序。
        val byFreq = HashMap<Double?, MutableList<Int>>()
        for (i in records.indices) {
            // Records with a null frequency share the null bucket and are compared with each other
            // like any other frequency.
            byFreq.getOrPut(records[i].freq) { ArrayList(4) }.add(i)
        }
        for (group in byFreq.values) {
            // Sorting by id fixes the order in which pairs are visited, so repeated runs examine
            // the same pairs in the same order.
            if (group.size > 1) group.sortBy { records[it].id }
            for (x in group.indices) {
                val a = records[group[x]]
                val na = normalized[group[x]]
                for (y in x + 1 until group.size) {
                    val b = records[group[y]]
                    // 只并不同目录的记录。
                    if (a.source == b.source) continue
                    if (!overlapsInTime(a, b)) continue
                    // Coordinates within the site radius bypass the name and language checks. For
                    // example, two records 0.1° of latitude apart (about 11 km) merge even with
                    // unrelated names.
                    if (!(a.hasCoords && b.hasCoords && withinSameSite(a, b))) {
                        // 无同站点证据时，需要名称证据。
                        if (!nameEvidence) continue
                        // A similarity of exactly 0.7 passes; only scores below the threshold are
                        // rejected.
                        if (StationName.similarityNormalized(na, normalized[group[y]]) < nameThreshold) continue
                        // 语言：两边都有语言且完全不相交 → 不是同一站，否决。
                        if (!compatibleTokens(tokens[group[x]], tokens[group[y]])) continue
                    }
                    // Union is transitive, so A–B merged by site and B–C merged by name put A and
                    // C in one group, even if A and C alone would not match.
                    dsu.union(group[x], group[y])
                }
            }
        }

        // 按并查集根分组，每组按 MEMBER_ORDER 取首位成员作代表。
        val clusters = HashMap<Int, MutableList<Int>>()
        for (i in records.indices) clusters.getOrPut(dsu.find(i)) { ArrayList(2) }.add(i)
        val primaryIdForRoot = LinkedHashMap<Int, String>()
        for (entry in clusters) {
            // The representative is chosen from the whole cluster by MEMBER_ORDER, regardless of
            // which index became the union-find root, so it is the same member primaryOf would
            // pick.
            primaryIdForRoot[entry.key] = entry.value.map { records[it] }.minWith(MEMBER_ORDER).id
        }

        val result = HashMap<String, String>(records.size)
        for (i in records.indices) {
            result[records[i].id] = primaryIdForRoot.getValue(dsu.find(i))
        }
        return result
    }

    /**
     * 语言否决：两边都给了语言，且彼此**不相交** → 不并。缺语言放行（不否决）。
     */
    private fun compatibleTokens(a: Set<String>?, b: Set<String>?): Boolean {
        if (a == null || b == null) return true
        // For example, "English/French" and "french" share "french" and are compatible, while
        // "arabic" and "french" veto the merge.
        return a.any { it in b }
    }

    /** 语言用 "/", ",", ";", "&" 切分后小写规整；为空时返回 null。 */
    private fun languageTokensOf(raw: String): Set<String>? {
        if (raw.isBlank()) return null
        val toks = raw.split('/', ',', ';', '&').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
        // Input such as " / " contains only separators, so every token is filtered out and it is
        // treated like a missing language.
        return if (toks.isEmpty()) null else toks
    }

    /**
     * 组标 → 同一广播标：各组代表电台按频率分桶，同频且规整名称相似度 ≥ 阈值的并为一个广播，
     * 取字典序最小的组标作广播标。名称为空时以电台 id 代替。
     */
    private fun buildServices(): Map<String, String> {
        val stampName = LinkedHashMap<String, Pair<Double?, String>>() // 组标 → (freq, 名称)
        for (st in records) {
            val gid = groupIdOf(st.id)
            // Only representatives enter the service map, so each group contributes exactly one
            // name and frequency.
            if (gid == st.id) { // 只取各组代表电台
                val nm = st.station.ifEmpty { st.id }
                stampName[gid] = Pair(st.freq, nm)
            }
        }
        val byFreq = HashMap<Double?, MutableList<String>>()
        for ((id, p) in stampName) byFreq.getOrPut(p.first) { ArrayList(4) }.add(id)
        val parent = HashMap<String, String>(stampName.size * 2).apply {
            for (k in stampName.keys) put(k, k)
        }
        // 规整名称缓存，每个组标只规整一次。
        val normCache = HashMap<String, String>(stampName.size * 2)
        fun find(x: String): String { // 带路径压缩
            var root = x; while (true) { val p = parent.getValue(root); if (p == root) break; root = p }
            var cur = x; while (true) { val p = parent.getValue(cur); if (p == root) break; parent[cur] = root; cur = p }
            return root
        }
        for (ids in byFreq.values) {
            for (x in ids.indices) {
                val a = ids[x]; val na = normCache.getOrPut(a) { StationName.normalize(stampName.getValue(a).second) }
                for (y in x + 1 until ids.size) {
                    val b = ids[y]; val nb = normCache.getOrPut(b) { StationName.normalize(stampName.getValue(b).second) }
                    if (StationName.similarityNormalized(na, nb) < nameThreshold) continue
                    val ra = find(a); val rb = find(b)
                    // Making the lexicographically smaller id the root means a service's final id
                    // is its smallest group id, whatever order the pairs were merged in.
                    if (ra != rb) parent[maxOf(ra, rb)] = minOf(ra, rb) // 小者当根，稳定 key
                }
            }
        }
        val out = HashMap<String, String>(stampName.size * 2)
        // Groups that never matched map to themselves.
        for (k in stampName.keys) out[k] = find(k)
        return out
    }

    /** 时间区间是否重叠（分钟）；任一端缺失即返回 false。 */
    private fun overlapsInTime(a: Station, b: Station): Boolean {
        val aStart = a.startMin ?: return false
        // An overnight window (start after end) runs on past midnight, to end + 1440.
        val aEnd = (a.endMin ?: return false).let { if (it < aStart) it + 1440 else it }
        val bStart = b.startMin ?: return false
        val bEnd = (b.endMin ?: return false).let { if (it < bStart) it + 1440 else it }
        // Comparisons are strict, so 60–120 and 120–180 only touch and do not count as
        // overlapping. A shift of one day compares a window with the other's part after midnight.
        return (-1440..1440 step 1440).any { shift -> aStart < bEnd + shift && bStart + shift < aEnd }
    }

    /**
     * 两站是否在 [siteRadiusKm] 内（等距矩形投影近似）；任一坐标缺失即返回 false。
     */
    private fun withinSameSite(a: Station, b: Station): Boolean {
        val latA = a.lat ?: return false
        val lonA = a.lon ?: return false
        val latB = b.lat ?: return false
        val lonB = b.lon ?: return false
        val meanLatRad = ((latA + latB) * 0.5) * radPerDeg
        val dLatKm = (latB - latA) * kmPerDegLat
        val dLonKm = (lonB - lonA) * cos(meanLatRad) * kmPerDegLat
        // Squared distances are compared to avoid a square root; a distance of exactly 25 km
        // counts as the same site.
        return dLatKm * dLatKm + dLonKm * dLonKm <= siteRadiusKm * siteRadiusKm
    }

    /** 并查集，路径压缩 + 按秩合并。 */
    private class DisjointSet(size: Int) {
        private val parent = IntArray(size) { it }
        private val rank = IntArray(size)
        fun find(x: Int): Int {
            var root = x
            while (parent[root] != root) root = parent[root]
            // 路径压缩：沿路扫一遍，挂到根上。
            var cursor = x
            while (parent[cursor] != root) {
                val next = parent[cursor]
                parent[cursor] = root
                cursor = next
            }
            return root
        }

        fun union(a: Int, b: Int) {
            val ra = find(a)
            val rb = find(b)
            if (ra == rb) return
            // The root of lower rank is hung under the higher one. On equal rank the first
            // argument's root wins and its rank grows by one.
            when {
                rank[ra] < rank[rb] -> parent[ra] = rb
                rank[ra] > rank[rb] -> parent[rb] = ra
                else -> {
                    parent[rb] = ra
                    rank[ra]++
                }
            }
        }
    }

    companion object {
        /** 组内成员排序的来源优先级。 */
        private fun sourceRank(source: String): Int = when (source.uppercase()) {
            "HFCC" -> 0
            "EIBI" -> 1
            "AOKI" -> 2
            else -> 3
        }

        /**
         * Orders by source priority, made case-insensitive by uppercase, then by id, so records
         * from the same source still get a fixed order.
         */
        val MEMBER_ORDER: Comparator<Station> =
            compareBy<Station>({ sourceRank(it.source) }, { it.id })
    }
}
