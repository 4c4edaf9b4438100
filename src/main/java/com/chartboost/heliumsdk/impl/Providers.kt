package com.chartboost.heliumsdk.impl

import android.content.Context

interface InstanceProvider {
    fun get(): Any?
}

/** A source of the current time for the services. */
interface ClockSource

/** The context and clock the services run with. */
class ContextServiceBundle(@JvmField val context: Context, @JvmField val clock: ClockSource)

interface KeyValueStorage

interface TcfService

interface TaskDispatcher

interface BackingStore
