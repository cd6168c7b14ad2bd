package com.brarirex.vpn

/** A [Profile] together with its stored [id]. */
data class StoredProfile(val id: String, val profile: Profile) {
    /** The profile's own name if present, else its TLS server name. */
    val label: String get() = profile.name.ifEmpty { profile.serverName }
}
