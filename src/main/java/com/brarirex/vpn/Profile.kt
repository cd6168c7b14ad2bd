/*
 * Holds one node's connection settings and serializes them to a flat JSON object; flow and
 * fingerprint are fixed getters, not stored fields, so toJson never writes them.
 */
package com.brarirex.vpn

import org.json.JSONObject

/** 一个节点配置(单节点)。 */
data class Profile(
    val name: String = "",
    val server: String,
    val serverPort: Int = 443,
    val uuid: String,
    val serverName: String,   // Reality SNI
    val publicKey: String,    // Reality 公钥
    val shortId: String,
) {
    /**
     * Returns the uuid, public key and short id, dropping any value shorter than four characters.
     */
    fun secrets(): List<String> = listOf(uuid, publicKey, shortId).filter { it.length >= 4 }
    val flow: String get() = "xtls-rprx-vision"
    val fingerprint: String get() = "chrome"

    fun toJson(): String = JSONObject().apply {
        put("name", name)
        put("server", server)
        put("server_port", serverPort)
        put("uuid", uuid)
        put("server_name", serverName)
        put("public_key", publicKey)
        put("short_id", shortId)
    }.toString()
}
