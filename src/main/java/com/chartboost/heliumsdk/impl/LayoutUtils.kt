/*
 * Thin wrappers over Kotlin standard-library list and string functions, callable from Java as
 * static methods through @JvmStatic.
 */
package com.chartboost.heliumsdk.impl

/**
 * For example, "  " and null both give null, while " a " comes back untrimmed.
 */
object StdUtils {
    /** Null for a blank text, else the text. */
    @JvmStatic
    fun normalize(text: String?): String? = if (text.isNullOrBlank()) null else text

    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)
}

/**
 * Each call returns a new ArrayList, with first's items before second's.
 */
object ListOps {
    @JvmStatic
    fun <T> sortedWith(items: Iterable<T>, comparator: Comparator<in T>): List<T> = items.sortedWith(comparator)

    /** The items of [first], then those of [second]. */
    @JvmStatic
    fun <T> concat(first: Iterable<T>, second: Collection<T>): ArrayList<T> = ArrayList<T>().apply { addAll(first); addAll(second) }
}

object ArrayUtils {
    @JvmStatic
    fun <T : Any> filterNotNull(items: Array<out T?>): ArrayList<T> = items.filterNotNullTo(ArrayList())
}

/**
 * Nulls are dropped and the rest keep their order.
 */
object ListBuilders {
    @JvmStatic
    fun <T : Any> listOfNotNull(vararg items: T?): List<T> = items.filterNotNull()
}

/**
 * Returns a copy, so later changes to items do not show in it.
 */
object ListFactory {
    @JvmStatic
    fun <T> toList(items: List<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}

object StringChecks {
    @JvmStatic
    fun isBlank(text: String?): Boolean = text.isNullOrBlank()

    /**
     * Replaces every occurrence, not just the first.
     */
    @JvmStatic
    fun replace(text: String, oldValue: String, newValue: String): String = text.replace(oldValue, newValue)
}

object StringTrimming {
    @JvmStatic
    fun trim(text: String): CharSequence = text.trim()
}

/**
 * An Iterable that is not a Collection gives default without being iterated.
 */
object IterableSizes {
    /** The size of a collection, else [default]. */
    @JvmStatic
    fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}

/** The shared empty list. */
object EmptyItems : List<Nothing> by emptyList()
