package com.chartboost.heliumsdk.impl

// Finding Kotlin classes through a class loader (kind 15 of MultiTypeHolder).

/** A dotted name; the root package has the empty name. */
class FqName(private val name: String) {
    fun asString() = name
    fun isRoot() = name.isEmpty()
    override fun toString() = name
}

/** A class by its package and its name within the package (`Outer.Inner` for a nested class). */
class ClassIdentifier(private val packageName: FqName, private val relativeName: FqName) {
    fun packageFqName() = packageName
    fun relativeClassName() = relativeName
    override fun toString() = if (packageName.isRoot()) relativeName.asString() else "$packageName.$relativeName"
}

/** Loads the class finder's resources; nothing asks it yet. */
class ClassResourceLoader

/** A loaded class with the Kotlin metadata the compiler wrote on it. */
class ReflectClassReader private constructor(@JvmField val klass: Class<*>, @JvmField val metadata: Metadata) {
    companion object {
        /** Null for a class that carries no Kotlin metadata (a Java class). */
        fun create(klass: Class<*>): ReflectClassReader? =
            klass.getAnnotation(Metadata::class.java)?.let { ReflectClassReader(klass, it) }
    }
}

class ClassLookupResult(@JvmField val kotlinClass: ReflectClassReader, @JvmField val kind: Int)
