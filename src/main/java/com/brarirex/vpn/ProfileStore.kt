/*
 * Pure list operations over stored nodes: decode and encode convert between the persisted JSON
 * array and StoredProfile values, while upsert, remove and resolveSelected return a new list or a
 * pick and leave the input list untouched.
 */
package com.brarirex.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * 节点列表的纯逻辑。
 * 存储格式:JSON 数组 [{"id":..,"profile":{...}}, ...]
 */
object ProfileStore {
    fun decode(json: String?): List<StoredProfile> {
        // Null, empty or unparseable input yields an empty list instead of an exception.
        if (json.isNullOrEmpty()) return emptyList()
        val arr = try {
            JSONArray(json)
        } catch (_: Exception) {
            return emptyList()
        }
        val out = mutableListOf<StoredProfile>()
        for (i in 0 until arr.length()) {
            // Non-object elements, entries whose profile fails to parse and entries with an empty
            // id are each skipped without aborting the rest.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            val p = try {
                ConfigGen.parseJson(o.optString("profile", ""))
            } catch (_: Exception) {
                null
            } ?: continue
            if (id.isNotEmpty()) out.add(StoredProfile(id, p))
        }
        return out
    }

    fun encode(list: List<StoredProfile>): String {
        val arr = JSONArray()
        for (s in list) {
            // The profile goes in as a JSON string, not a nested object, which matches decode
            // reading it back with optString.
            arr.put(JSONObject().put("id", s.id).put("profile", s.profile.toJson()))
        }
        return arr.toString()
    }

    /** 新增或(按服务器+uuid+端口+SNI)更新已存在的那个。返回 (新列表, 保留/新建的 id)。 */
    fun upsert(list: List<StoredProfile>, p: Profile, newId: String): Pair<List<StoredProfile>, String> {
        // Matching ignores name, publicKey and shortId, so importing the same server with a new
        // key replaces the entry in place and keeps its id; newId is used only when nothing
        // matches.
        val idx = list.indexOfFirst {
            it.profile.server == p.server && it.profile.serverPort == p.serverPort &&
                it.profile.uuid == p.uuid && it.profile.serverName == p.serverName
        }
        return if (idx >= 0) {
            val keep = list[idx].id
            val next = list.toMutableList()
            next[idx] = StoredProfile(keep, p)
            Pair(next, keep)
        } else {
            Pair(list + StoredProfile(newId, p), newId)
        }
    }

    fun remove(list: List<StoredProfile>, id: String): List<StoredProfile> = list.filter { it.id != id }

    /** 当前应选中的节点:先按 selected 找,找不到就取首个,再没有则 null。 */
    fun resolveSelected(list: List<StoredProfile>, selected: String?): StoredProfile? =
        list.firstOrNull { it.id == selected } ?: list.firstOrNull()
}
