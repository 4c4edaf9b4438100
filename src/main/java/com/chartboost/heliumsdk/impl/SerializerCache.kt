package com.chartboost.heliumsdk.impl

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/** A resolved Java type: its class and its type arguments (an array's one argument is its element type). */
data class ResolvedType(@JvmField val rawClass: Class<*>, @JvmField val typeArguments: List<ResolvedType> = emptyList())

/** A serializer kept in the serializer cache. */
interface ValueSerializer

/** Cache key of a resolved type (untyped) or of a class, typed or not. */
class TypeCacheKey private constructor(private val type: Any, private val typed: Boolean) {
    constructor(type: ResolvedType) : this(type as Any, false)

    constructor(cls: Class<*>, typed: Boolean) : this(cls as Any, typed)

    override fun equals(other: Any?): Boolean = other is TypeCacheKey && other.typed == typed && other.type == type

    override fun hashCode(): Int = if (typed) type.hashCode() - 1 else type.hashCode()
}

interface TypeResolutionSource {
    fun resolveType(type: Type): ResolvedType
}

/** Type variable names bound to resolved types. */
class TypeBindingSet(private val bindings: Map<String, ResolvedType>) {
    fun find(name: String): ResolvedType? = bindings[name]
}

class TypeConstructionFactory {
    /** Resolves [type]; a variable not in [bindings] resolves to the class of its first bound. */
    fun constructType(context: Any?, type: Type, bindings: TypeBindingSet): ResolvedType = when (type) {
        is Class<*> ->
            if (type.isArray) ResolvedType(type, listOf(constructType(context, type.componentType, bindings)))
            else ResolvedType(type)
        is ParameterizedType ->
            ResolvedType(type.rawType as Class<*>, type.actualTypeArguments.map { constructType(context, it, bindings) })
        is GenericArrayType -> {
            val element = constructType(context, type.genericComponentType, bindings)
            ResolvedType(java.lang.reflect.Array.newInstance(element.rawClass, 0).javaClass, listOf(element))
        }
        is TypeVariable<*> -> bindings.find(type.name) ?: ResolvedType(erasure(type.bounds[0]))
        is WildcardType -> constructType(context, type.upperBounds[0], bindings)
        else -> throw IllegalArgumentException("Unrecognized Type: $type")
    }

    private fun erasure(type: Type): Class<*> = when (type) {
        is ParameterizedType -> type.rawType as Class<*>
        is TypeVariable<*> -> erasure(type.bounds[0])
        else -> type as Class<*>
    }
}
