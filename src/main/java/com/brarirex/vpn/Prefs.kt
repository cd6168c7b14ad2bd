/*
 * Stores saved server profiles, the selected profile id, the mode, the bypass package set, the
 * reporting flag and the install id in one private SharedPreferences file. The profile list is
 * kept as one encoded string under "profiles" and is always read through profiles(), which on
 * first read moves a single legacy "profile" entry into the list. addProfile and delete re-read
 * the list, change it and write it back.
 */
package com.brarirex.vpn

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Профили + настройки режима. */
object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("brarirex", Context.MODE_PRIVATE)

    private const val KEY_LIST = "profiles"
    private const val KEY_SELECTED = "selected_profile"
    private const val KEY_LEGACY = "profile"

    /** Все сохранённые серверы. Миграция со старого ключа `profile` (один сервер). */
    @Synchronized
    fun profiles(c: Context): List<StoredProfile> {
        val s = sp(c)
        val listed = ProfileStore.decode(s.getString(KEY_LIST, null))
        // An empty but existing list still counts as stored, so migration runs only while the list
        // key has never been written.
        if (listed.isNotEmpty() || s.contains(KEY_LIST)) return listed
        // If the legacy JSON fails to parse, an empty list is returned and the legacy key stays in
        // place.
        val legacy = s.getString(KEY_LEGACY, null)?.let { runCatching { ConfigGen.parseJson(it) }.getOrNull() }
            ?: return emptyList()
        val migrated = listOf(StoredProfile(newId(), legacy))
        // One edit stores the migrated list, selects its only entry and drops the legacy key.
        s.edit().putString(KEY_LIST, ProfileStore.encode(migrated))
            .putString(KEY_SELECTED, migrated[0].id)
            .remove(KEY_LEGACY).apply()
        return migrated
    }

    /** Активный (выбранный для подключения) сервер. */
    fun selected(c: Context): StoredProfile? =
        ProfileStore.resolveSelected(profiles(c), sp(c).getString(KEY_SELECTED, null))

    /** Профиль выбранного сервера. */
    fun profile(c: Context): Profile? = selected(c)?.profile

    @Synchronized
    fun addProfile(c: Context, p: Profile): String {
        // ProfileStore.upsert gets a fresh id and returns the id it used, and that id becomes the
        // selection.
        val (list, id) = ProfileStore.upsert(profiles(c), p, newId())
        sp(c).edit().putString(KEY_LIST, ProfileStore.encode(list)).putString(KEY_SELECTED, id).apply()
        return id
    }

    fun select(c: Context, id: String) {
        sp(c).edit().putString(KEY_SELECTED, id).apply()
    }

    @Synchronized
    fun delete(c: Context, id: String) {
        val list = ProfileStore.remove(profiles(c), id)
        sp(c).edit().putString(KEY_LIST, ProfileStore.encode(list)).apply {
            // The old selection is read before this edit is applied. If the deleted id was
            // selected, selection moves to the first remaining profile, or is cleared when none
            // remain.
            if (sp(c).getString(KEY_SELECTED, null) == id) {
                if (list.isEmpty()) remove(KEY_SELECTED) else putString(KEY_SELECTED, list[0].id)
            }
            apply()
        }
    }

    /**
     * The id is the first 12 hex characters of a random UUID with its dashes removed.
     */
    private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)

    fun mode(c: Context): String = sp(c).getString("mode", "smart") ?: "smart"
    fun setMode(c: Context, m: String) = sp(c).edit().putString("mode", m).apply()

    /** Пакеты c индивидуальным обходом VPN (split tunneling). */
    fun bypassPackages(c: Context): Set<String> =
        sp(c).getStringSet("bypass_packages", emptySet())?.toSet() ?: emptySet()
    fun setBypassPackages(c: Context, pkgs: Set<String>) =
        sp(c).edit().putStringSet("bypass_packages", pkgs.toSet()).apply()

    /** Включена ли авто-отправка ошибок. По умолчанию — да. */
    fun reportingEnabled(c: Context): Boolean = sp(c).getBoolean("error_reporting", true)
    fun setReporting(c: Context, on: Boolean) = sp(c).edit().putBoolean("error_reporting", on).apply()

    /** Стабильный анонимный ID установки (случайный UUID, создаётся при первом обращении). */
    fun installId(c: Context): String {
        val s = sp(c)
        var id = s.getString("install_id", null)
        // The id is made on first call as a full UUID with dashes and saved asynchronously by
        // apply.
        if (id == null) { id = UUID.randomUUID().toString(); s.edit().putString("install_id", id).apply() }
        return id
    }
}
