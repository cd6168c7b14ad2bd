package com.brarirex.vpn

/** Результат пробива (показ в UI). */
data class ProbeResult(
    val core: Boolean,    // прокси до сервера жив
    val foreign: Boolean, // выход за границу доступен
    val cn: Boolean,      // прямая доступность КНР
    val latencyMs: Long = -1, // задержка из foreign-пробива, мс
    val coreError: String = "",
    val foreignError: String = "",
    val cnError: String = "",
)
