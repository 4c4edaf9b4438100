package com.chartboost.heliumsdk.impl

import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

/** Memoized functions sharing one lock (kind 6 of MultiTypeHolder). */
class LockedStorage(@JvmField val debugName: String) {
    private val lock = Any()

    /** Each key is computed once, under the lock; null results are kept too. */
    fun <K, V> memoizedFunction(compute: (K) -> V): (K) -> V {
        val cache = HashMap<K, V>()
        return { key ->
            synchronized(lock) {
                if (key in cache) cache.getValue(key) else compute(key).also { cache[key] = it }
            }
        }
    }

    override fun toString() = "LockedStorage@$debugName"
}

/** Kind 21: the state the holder's map gives for a key. */
class StateFunction(@JvmField val holder: MultiTypeHolder, @JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(key: Any?) = (holder.primary as Map<*, *>)[key]
}

/** Kind 2: the next id from the holder's counter (kind 24 of MultiTypeHolder). */
class IdLookupFunction(@JvmField val holder: MultiTypeHolder, @JvmField val kind: Int) : (KClass<*>) -> Int {
    override fun invoke(kClass: KClass<*>) = (holder.secondary as AtomicInteger).getAndIncrement()
}
