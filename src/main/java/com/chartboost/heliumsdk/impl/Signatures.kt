package com.chartboost.heliumsdk.impl

// Predefined nullability of Java members, keyed by "internalName.name(descriptor)" (kind 19 of MultiTypeHolder).

enum class NullabilityQualifier { NULLABLE, NOT_NULL, FORCE_FLEXIBILITY }

/** Qualifiers by position in the type: 0 the type itself, then its arguments in order. */
class TypeQualifierInfo(@JvmField val qualifiers: Map<Int, NullabilityQualifier>)

class PredefinedFunctionInfo(@JvmField val returnInfo: TypeQualifierInfo, @JvmField val parametersInfo: List<TypeQualifierInfo>)

class SignatureEnhancementStore {
    @JvmField val signatures = LinkedHashMap<String, PredefinedFunctionInfo>()
}

/** Collects one function's parameter and return types (JVM descriptors or internal class names). */
class FunctionSignatureBuilder(@JvmField val holder: MultiTypeHolder, @JvmField val functionName: String) {
    @JvmField val parameters = ArrayList<Pair<String, TypeQualifierInfo>>()
    @JvmField var returnType: Pair<String, TypeQualifierInfo> = "V" to qualifierInfo(emptyArray())

    fun parameter(type: String, vararg qualifiers: NullabilityQualifier) {
        parameters.add(type to qualifierInfo(qualifiers))
    }

    fun returns(type: String, vararg qualifiers: NullabilityQualifier) {
        returnType = type to qualifierInfo(qualifiers)
    }

    private fun qualifierInfo(qualifiers: Array<out NullabilityQualifier>) =
        TypeQualifierInfo(qualifiers.withIndex().associate { it.index to it.value })
}

object DescriptorTransforms {
    /** An internal class name becomes `L<name>;`, a one-letter primitive descriptor stays. */
    @JvmField
    val PARAMETER: (String) -> CharSequence = { if (it.length > 1) "L$it;" else it }
}

object TextConcat {
    fun concat(prefix: String, text: String, suffix: Char) = prefix + text + suffix
}
