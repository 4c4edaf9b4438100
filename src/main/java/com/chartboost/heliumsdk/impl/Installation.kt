package com.chartboost.heliumsdk.impl

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/** The app instance whose installation is persisted; [appId] tells instances of one name apart. */
class HostApp(val applicationContext: Context, @JvmField val name: String, @JvmField val appId: String) {
    private val deleted = AtomicBoolean(false)

    fun persistenceKey(): String = "$name+$appId"

    fun delete() {
        deleted.set(true)
    }

    fun checkNotDeleted() {
        check(!deleted.get()) { "HostApp was deleted" }
    }
}

/** The persisted installation; [status] is 1..5. */
class InstallationEntry(
    @JvmField val fid: String?,
    @JvmField val status: Int,
    @JvmField val authToken: String?,
    @JvmField val refreshToken: String?,
    @JvmField val expiresInSecs: Long,
    @JvmField val tokenCreationEpochInSecs: Long,
    @JvmField val fisError: String?
)

object CompatUtils {
    /** Statuses 1..n are stored as ordinals 0..n-1. */
    @JvmStatic
    fun ordinalOf(status: Int): Int = status - 1

    /** The statuses 1..[count], indexed by ordinal. */
    @JvmStatic
    fun enumValues(count: Int): IntArray = IntArray(count) { it + 1 }

    @JvmStatic
    fun newBuilder(s: String): StringBuilder = StringBuilder(s)
}
