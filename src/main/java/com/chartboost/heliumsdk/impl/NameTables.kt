package com.chartboost.heliumsdk.impl

// Names in Kotlin metadata (kind 5 of MultiTypeHolder): strings, and qualified names as chains of entries.

interface NameTableResolver {
    fun getString(index: Int): String
    fun getQualifiedClassName(index: Int): String
    fun isLocalClassName(index: Int): Boolean
}

class StringTable(@JvmField val strings: List<String>)

class QualifiedNameTable(@JvmField val entries: List<QualifiedNameEntry>)

/** One part of a qualified name: its short name in the string table and the entry of its parent (-1 for none). */
class QualifiedNameEntry(@JvmField val shortNameIndex: Int, @JvmField val parentIndex: Int, @JvmField val kind: Kind) {
    enum class Kind { CLASS, PACKAGE, LOCAL }
}
