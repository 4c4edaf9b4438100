/*
 * Models Kotlin types for type checking: constructors, type parameters, arguments with variance,
 * and simple types with subclasses for definitely-not-null, stub, error and captured types, plus
 * flexible platform types with a lower and an upper bound. TypeSystemOperations and its inference
 * extension declare the queries and builders a checking context runs on these types through marker
 * interfaces. Each simple-type subclass overrides withNullability so that a change of nullability
 * keeps its own class, which matters because simple-type equality compares runtime classes.
 * SupertypePolicy rewrites a supertype by putting the arguments of one use in place of the
 * constructor's parameters.
 */
package com.chartboost.heliumsdk.impl

// The type checking context's view of types (kind 8 of MultiTypeHolder) and the small type model behind it.

interface KotlinTypeRef
/**
 * These marker interfaces let the operations below accept and return types without naming the
 * concrete classes; the classes further down implement them.
 */
interface SimpleTypeRef : KotlinTypeRef
interface CapturedTypeRef : SimpleTypeRef
interface DefinitelyNotNullTypeRef : SimpleTypeRef
interface TypeArgumentRef
interface TypeArgumentListRef
interface TypeConstructorRef
interface CapturedConstructorRef : TypeConstructorRef
interface TypeAttributesRef

/**
 * variance() gives the declared variance as an enum, while TypeSystemOperations.getVariance
 * reports it as an Int.
 */
interface TypeParameterRef {
    fun variance(): Variance
}

/**
 * A fun interface, so a lambda taking two constructors can serve as the equality rule.
 */
fun interface TypeEqualityAxioms {
    fun areEqual(c1: KotlinTypeConstructor, c2: KotlinTypeConstructor): Boolean
}

/** Refines types seen from another module; types of this model need no refining. */
open class TypeRefiner

/**
 * Every member takes its receiver as an explicit parameter, so an implementation can answer these
 * queries for the model types without the types carrying the logic themselves.
 */
interface TypeSystemOperations {
    fun isCapturedType(receiver: SimpleTypeRef): Boolean
    fun getArgumentOrNull(receiver: SimpleTypeRef, index: Int): TypeArgumentRef?
    fun isNotNullTypeParameter(receiver: KotlinTypeRef): Boolean
    fun argumentAt(list: TypeArgumentListRef, index: Int): TypeArgumentRef
    fun parameterAt(constructor: TypeConstructorRef, index: Int): TypeParameterRef
    fun asCapturedType(type: SimpleTypeRef): CapturedTypeRef?
    fun simpleTypeConstructor(type: SimpleTypeRef): KotlinTypeConstructor
    fun isClassTypeConstructor(constructor: TypeConstructorRef): Boolean
    fun possibleIntegerTypes(type: SimpleTypeRef): Collection<*>
    fun lowerBoundIfFlexible(type: KotlinTypeRef): SimpleTypeRef
    fun areEqualTypeConstructors(c1: TypeConstructorRef, c2: TypeConstructorRef): Boolean
    fun isNothing(receiver: KotlinTypeRef): Boolean
    fun isClassType(receiver: SimpleTypeRef): Boolean
    fun hasFlexibleNullability(receiver: UnwrappedKotlinType): Boolean
    fun asDefinitelyNotNull(type: SimpleTypeRef): DefinitelyNotNullTypeRef
    fun isDenotable(constructor: TypeConstructorRef): Boolean
    fun asArgumentList(type: SimpleTypeRef): TypeArgumentListRef
    fun argumentsCount(type: KotlinTypeRef): Int
    fun asSimpleType(type: KotlinTypeRef): SimpleKotlinType?
    fun isIntegerLiteralConstructor(constructor: TypeConstructorRef): Boolean
    fun isAnyConstructor(constructor: TypeConstructorRef): Boolean
    fun identicalArguments(first: SimpleTypeRef, second: SimpleTypeRef): Boolean
    fun isMarkedNullableType(type: KotlinTypeRef): Boolean
    fun getVariance(receiver: TypeParameterRef): Int
    fun isStubType(type: SimpleTypeRef): Boolean
    fun supertypes(constructor: TypeConstructorRef): Collection<*>
    fun isMarkedNullable(type: SimpleTypeRef): Boolean
    fun validateSimpleType(type: SimpleTypeRef)
    fun upperBound(flexible: FlexibleKotlinType): SimpleKotlinType
    fun argumentVariance(argument: TypeArgumentRef): Int
    fun asFlexibleType(type: KotlinTypeRef): FlexibleKotlinType?
    fun upperBoundIfFlexible(type: KotlinTypeRef): SimpleTypeRef
    fun isFinalClassConstructor(constructor: TypeConstructorRef): Boolean
    fun typeConstructor(type: KotlinTypeRef): TypeConstructorRef
    fun validateSimpleTypeArguments(type: SimpleTypeRef)
    fun hasRecursiveBounds(parameter: TypeParameterRef, constructor: TypeConstructorRef): Boolean
    fun isIntegerLiteralType(receiver: SimpleTypeRef): Boolean
    fun parametersCount(constructor: TypeConstructorRef): Int
    fun withNullability(type: SimpleTypeRef, nullable: Boolean): SimpleKotlinType
    fun lowerBound(flexible: FlexibleKotlinType): SimpleKotlinType
    fun isIntersectionConstructor(constructor: TypeConstructorRef): Boolean
    fun checkFlexibleType(receiver: KotlinTypeRef)
    fun isNothingConstructor(constructor: TypeConstructorRef): Boolean
    fun original(type: DefinitelyNotNullTypeRef): SimpleKotlinType
    fun supertypePolicy(type: SimpleTypeRef): SupertypePolicy
    fun argumentListSize(list: TypeArgumentListRef): Int
    fun getArgument(type: KotlinTypeRef, index: Int): TypeArgumentRef
    fun argumentType(argument: TypeArgumentRef): UnwrappedKotlinType
    fun isStarProjection(argument: TypeArgumentRef): Boolean
}

/** What type inference adds: building types, captured types and their parts. */
interface TypeSystemInferenceOperations : TypeSystemOperations {
    fun capturedTypeKind(captured: CapturedTypeRef): Int
    fun lowerType(captured: CapturedTypeRef): UnwrappedKotlinType
    fun isLegacyCapturedType(captured: CapturedTypeRef): Boolean
    fun isProjectionCapturedType(receiver: CapturedTypeRef): Boolean
    fun captureStatus(captured: CapturedTypeRef): CaptureStatusValue
    fun capturedProjection(constructor: CapturedConstructorRef): TypeArgumentRef
    fun bindTypeConstructor(type: SimpleTypeRef, constructor: TypeConstructorRef)
    fun makeDefinitelyNotNull(type: KotlinTypeRef): KotlinTypeRef
    fun unwrapType(type: KotlinTypeRef): UnwrappedKotlinType
    fun originalType(type: SimpleTypeRef): SimpleKotlinType
    fun typeAttributes(type: KotlinTypeRef): TypeAttributesRef
    fun createFlexibleType(lowerBound: SimpleTypeRef, upperBound: SimpleTypeRef): UnwrappedKotlinType
    fun intersectTypes(list: ArrayList<*>): UnwrappedKotlinType
}

enum class Variance { INVARIANT, IN_VARIANCE, OUT_VARIANCE }

enum class CaptureStatusValue { FOR_SUBTYPING, FOR_INCORPORATION, FROM_EXPRESSION }

/**
 * EMPTY is shared by every type created without attributes, so the default costs no allocation per
 * type.
 */
class TypeAttributeSet(@JvmField val attributes: List<*>) : TypeAttributesRef {
    companion object {
        @JvmField
        val EMPTY = TypeAttributeSet(emptyList<Any?>())
    }
}

/** A class (or type parameter, when [isClass] is false) constructor; equal only to itself. */
open class KotlinTypeConstructor(
    @JvmField val name: String,
    @JvmField val parameters: List<KotlinTypeParameter> = emptyList(),
    @JvmField val supertypes: Collection<UnwrappedKotlinType> = emptyList(),
    @JvmField val isClass: Boolean = true,
    @JvmField val isFinal: Boolean = false,
    @JvmField val isDenotable: Boolean = true
) : TypeConstructorRef {
    /**
     * KotlinTypeConstructor overrides neither equals nor hashCode, so two constructors with the
     * same name stay distinct; the same-name map lookups in SupertypePolicy rely on identity.
     */
    override fun toString() = name
}

/** Its upper bounds are its constructor's supertypes; add them after creating it, so they may name it. */
class KotlinTypeParameter(@JvmField val name: String, private val declaredVariance: Variance = Variance.INVARIANT) :
    TypeParameterRef {
    @JvmField val upperBounds = ArrayList<UnwrappedKotlinType>()
    /**
     * The constructor gets the very upperBounds list as its supertypes, so bounds added later are
     * seen through typeConstructor too; this lets a bound such as Comparable<T> refer to T's own
     * constructor.
     */
    @JvmField val typeConstructor = KotlinTypeConstructor(name, supertypes = upperBounds, isClass = false)
    override fun variance() = declaredVariance
}

/** A star projection keeps the parameter's bound as its [type]. */
data class KotlinTypeArgument(
    val type: UnwrappedKotlinType,
    val variance: Variance = Variance.INVARIANT,
    val isStar: Boolean = false
) : TypeArgumentRef {
    /**
     * Example: an out-projected String prints "out String", an invariant one "String", and any
     * star projection prints "*" whatever its stored type.
     */
    override fun toString() = if (isStar) "*" else when (variance) {
        Variance.IN_VARIANCE -> "in $type"
        Variance.OUT_VARIANCE -> "out $type"
        Variance.INVARIANT -> type.toString()
    }
}

/**
 * The name joins the member types, e.g. "{A & B}"; the constructor is neither a class nor
 * denotable in source.
 */
class IntersectionTypeConstructor(types: Collection<SimpleKotlinType>) : KotlinTypeConstructor(
    types.joinToString(" & ", "{", "}"), supertypes = types, isClass = false, isDenotable = false
) {
    /**
     * Equality compares the member types as sets, so {A & B} equals {B & A} and duplicates do not
     * count; hashCode uses the same set, which keeps the two consistent.
     */
    override fun equals(other: Any?) = other is IntersectionTypeConstructor && supertypes.toSet() == other.supertypes.toSet()
    override fun hashCode() = supertypes.toSet().hashCode()
}

/**
 * The name shows the value, e.g. "ILT(5)". Equality is inherited identity, so two literal
 * constructors for 5 are not equal.
 */
class IntegerLiteralTypeConstructor(@JvmField val value: Long, @JvmField val possibleTypes: Collection<SimpleKotlinType>) :
    KotlinTypeConstructor("ILT($value)", isClass = false, isDenotable = false)

/**
 * An in-projection has no upper bound to expose, so it gets no supertypes. An out or invariant
 * projection, or a star holding its bound, gets the projected type as its only supertype.
 */
class CapturedTypeConstructor(@JvmField val projection: KotlinTypeArgument) : KotlinTypeConstructor(
    "Captured($projection)",
    supertypes = if (projection.variance == Variance.IN_VARIANCE) emptyList() else listOf(projection.type),
    isClass = false,
    isDenotable = false
), CapturedConstructorRef

/**
 * The common face of simple and flexible types; a flexible type answers each property from its
 * lower bound.
 */
abstract class UnwrappedKotlinType : KotlinTypeRef {
    abstract val constructor: KotlinTypeConstructor
    abstract val arguments: List<KotlinTypeArgument>
    abstract val markedNullable: Boolean
    abstract val attributes: TypeAttributeSet
}

/** Equal to another of the same class with the same constructor, arguments and nullability. */
open class SimpleKotlinType(
    override val constructor: KotlinTypeConstructor,
    override val arguments: List<KotlinTypeArgument> = emptyList(),
    override val markedNullable: Boolean = false,
    override val attributes: TypeAttributeSet = TypeAttributeSet.EMPTY
) : UnwrappedKotlinType(), SimpleTypeRef, TypeArgumentListRef {
    /**
     * Returning this when nothing changes avoids a new object and keeps identity for callers that
     * compare references.
     */
    open fun withNullability(nullable: Boolean): SimpleKotlinType =
        if (nullable == markedNullable) this else SimpleKotlinType(constructor, arguments, nullable, attributes)

    /**
     * Attributes are ignored and the runtime classes must match. So a StubKotlinType never equals
     * a plain SimpleKotlinType with the same constructor, and a subclass that rebuilt itself as
     * the base class would lose equality.
     */
    override fun equals(other: Any?) = other is SimpleKotlinType && other.javaClass == javaClass &&
        other.constructor == constructor && other.markedNullable == markedNullable && other.arguments == arguments

    /**
     * Example: constructor hash 2 and arguments hash 5 give (2*31+5)*2 = 134, or 135 when
     * nullable. Equal types always share these three inputs, so equal types share a hash.
     */
    override fun hashCode() = (constructor.hashCode() * 31 + arguments.hashCode()) * 2 + if (markedNullable) 1 else 0

    /**
     * Example: Map with arguments String and out Int, marked nullable, prints "Map<String, out
     * Int>?".
     */
    override fun toString() = constructor.toString() +
        (if (arguments.isEmpty()) "" else arguments.joinToString(", ", "<", ">")) + if (markedNullable) "?" else ""
}

/** A platform type: its constructor, arguments and nullability are the lower bound's. */
class FlexibleKotlinType(@JvmField val lowerBound: SimpleKotlinType, @JvmField val upperBound: SimpleKotlinType) :
    UnwrappedKotlinType() {
    override val constructor get() = lowerBound.constructor
    override val arguments get() = lowerBound.arguments
    /**
     * Asking a platform type for its nullability reports the lower bound's, so (String..String?)
     * reads as not marked nullable; the upper bound shows only in toString.
     */
    override val markedNullable get() = lowerBound.markedNullable
    override val attributes get() = lowerBound.attributes
    override fun toString() = "($lowerBound..$upperBound)"
}

/** `T & Any`: never nullable; asking for the nullable form gives the original made nullable. */
class DefinitelyNotNullKotlinType(@JvmField val original: SimpleKotlinType) :
    SimpleKotlinType(original.constructor, original.arguments, false, original.attributes), DefinitelyNotNullTypeRef {
    /**
     * The superclass is built with nullability false, so this type never reports itself nullable.
     * Asking for the nullable form drops the not-null wrapper: T & Any becomes T?.
     */
    override fun withNullability(nullable: Boolean) = if (nullable) original.withNullability(true) else this
    override fun toString() = "$original & Any"
}

/** A Java type parameter use annotated not-null. */
class NotNullTypeParameterType(@JvmField val delegate: SimpleKotlinType) :
    SimpleKotlinType(delegate.constructor, delegate.arguments, false, delegate.attributes) {
    /**
     * Like the definitely-not-null case, the nullable form falls back to the delegate made
     * nullable, not to this wrapper.
     */
    override fun withNullability(nullable: Boolean) = if (nullable) delegate.withNullability(true) else this
}

/** Stands for a type variable not inferred yet. */
class StubKotlinType(variable: KotlinTypeConstructor, markedNullable: Boolean = false) :
    SimpleKotlinType(variable, emptyList(), markedNullable) {
    /**
     * The rebuild stays a StubKotlinType, so it keeps comparing equal to stubs of the same
     * variable and nullability.
     */
    override fun withNullability(nullable: Boolean) =
        if (nullable == markedNullable) this else StubKotlinType(constructor, nullable)
}

class ErrorKotlinType(@JvmField val errorKind: ErrorTypeKindRef, constructor: KotlinTypeConstructor, markedNullable: Boolean = false) :
    SimpleKotlinType(constructor, emptyList(), markedNullable) {
    /**
     * The error kind is carried over, so the nullable copy still reports the same kind.
     */
    override fun withNullability(nullable: Boolean) =
        if (nullable == markedNullable) this else ErrorKotlinType(errorKind, constructor, nullable)
}

/** A captured projection as type inference makes it; [lowerType] is the projection's lower bound. */
class ProjectionCapturedType(
    constructor: CapturedTypeConstructor,
    @JvmField val lowerType: UnwrappedKotlinType,
    @JvmField val captureStatus: CaptureStatusValue,
    markedNullable: Boolean = false
) : SimpleKotlinType(constructor, emptyList(), markedNullable), CapturedTypeRef {
    /**
     * The constructor is known to be a CapturedTypeConstructor because the primary constructor
     * only accepts one; the lower type and capture status are carried over.
     */
    override fun withNullability(nullable: Boolean) = if (nullable == markedNullable) this
        else ProjectionCapturedType(constructor as CapturedTypeConstructor, lowerType, captureStatus, nullable)
}

/** A captured type of the older resolution, with no capture status or lower type. */
class LegacyCapturedType(constructor: CapturedTypeConstructor, markedNullable: Boolean = false) :
    SimpleKotlinType(constructor, emptyList(), markedNullable), CapturedTypeRef {
    /**
     * Only the constructor and nullability exist to carry over, since this kind of captured type
     * has neither a lower type nor a capture status.
     */
    override fun withNullability(nullable: Boolean) =
        if (nullable == markedNullable) this else LegacyCapturedType(constructor as CapturedTypeConstructor, nullable)
}

/**
 * Turns a supertype of a constructor into the supertype of one use of it, putting the use's arguments
 * in place of the constructor's type parameters (`List<String>` sees `Collection<E>` as `Collection<String>`).
 */
class SupertypePolicy(
    private val context: TypeSystemOperations,
    private val substitution: Map<KotlinTypeConstructor, KotlinTypeArgument>
) {
    /**
     * A flexible input is first narrowed to its lower bound, and if substitution yields a flexible
     * type, its lower bound is returned. So the result is always a simple type.
     */
    fun transformType(type: KotlinTypeRef): SimpleKotlinType =
        lower(substitute(context.lowerBoundIfFlexible(type) as SimpleKotlinType))

    private fun lower(type: UnwrappedKotlinType) = if (type is FlexibleKotlinType) type.lowerBound else type as SimpleKotlinType

    private fun substitute(type: UnwrappedKotlinType): UnwrappedKotlinType {
        if (type is FlexibleKotlinType) {
            // Each bound is substituted on its own, and the results are recombined into a new
            // flexible type.
            val upper = CommonHelpers.upperBoundOf(substitute(type.upperBound))
            return FlexibleTypeFactory.flexibleType(lower(substitute(type.lowerBound)), upper)
        }
        val simple = type as SimpleKotlinType
        // Constructors are looked up by identity, so only the exact parameter constructor of the
        // supertype's owner is replaced. For example, Collection<E> with E mapped to String
        // becomes Collection<String>.
        val replacement = substitution[simple.constructor]?.type
        return when {
            // An unreplaced type with no arguments is returned as is. Otherwise it is rebuilt as a
            // SimpleKotlinType with each non-star argument substituted, while star arguments are
            // kept untouched.
            replacement == null -> if (simple.arguments.isEmpty()) simple else SimpleKotlinType(
                simple.constructor,
                simple.arguments.map { if (it.isStar) it else it.copy(type = substitute(it.type)) },
                simple.markedNullable,
                simple.attributes
            )
            // A non-nullable use takes the replacement exactly, which may itself be flexible;
            // transformType narrows that later.
            !simple.markedNullable -> replacement
            // T? with T := X gives X?, and for a platform X both bounds made nullable.
            else -> FlexibleTypeFactory.flexibleType(
                lower(replacement).withNullability(true), CommonHelpers.upperBoundOf(replacement).withNullability(true)
            )
        }
    }
}
