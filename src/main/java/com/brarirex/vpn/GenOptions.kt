/*
 * Immutable set of generation options: ruleSetDir and cachePath have no defaults and must always
 * be given, while every other field falls back to its shown value.
 */
package com.brarirex.vpn

data class GenOptions(
    val platform: String = "android",
    val ruleSetDir: String,
    val cachePath: String,
    val reportPort: Int = 0,
    val reportUser: String = "",
    val reportPass: String = "",
    val logLevel: String = "",
    val logOutput: String = "",
    val interfaceName: String = "",
    val mode: String = "smart",
    val bypassPackages: List<String> = emptyList(),
    val clashPort: Int = 0,
    val clashSecret: String = "",
)
