package com.chartboost.heliumsdk.impl

/**
 * The type rules behind the type checking context. Members given a context ask it for the parts they
 * build on, so a context that answers those differently is followed.
 */
object TypeSystemDefaults {
    private fun projectionCaptured(captured: CapturedTypeRef): ProjectionCapturedType {
        require(captured is ProjectionCapturedType) { "Not a projection captured type: $captured" }
        return captured
    }

    private fun constructorOf(constructor: TypeConstructorRef) = constructor as KotlinTypeConstructor

    fun capturedTypeKind(captured: CapturedTypeRef): Int = captureStatus(captured).ordinal

    fun captureStatus(captured: CapturedTypeRef): CaptureStatusValue = projectionCaptured(captured).captureStatus

    fun lowerType(captured: CapturedTypeRef): UnwrappedKotlinType = projectionCaptured(captured).lowerType

    fun isLegacyCapturedType(captured: CapturedTypeRef) = captured is LegacyCapturedType

    fun capturedProjection(constructor: CapturedConstructorRef): TypeArgumentRef =
        (constructor as CapturedTypeConstructor).projection

    // A definitely-not-null captured type counts as captured too.
    fun asCapturedType(context: TypeSystemOperations, type: SimpleTypeRef): CapturedTypeRef? =
        if (type is DefinitelyNotNullKotlinType) context.asCapturedType(type.original) else type as? CapturedTypeRef

    fun argumentAt(context: TypeSystemOperations, list: TypeArgumentListRef, index: Int): TypeArgumentRef =
        context.getArgument(list as SimpleTypeRef, index)

    fun argumentListSize(context: TypeSystemOperations, list: TypeArgumentListRef): Int =
        context.argumentsCount(list as SimpleTypeRef)

    fun asArgumentList(type: SimpleTypeRef): TypeArgumentListRef = type as SimpleKotlinType

    fun getArgument(type: KotlinTypeRef, index: Int): TypeArgumentRef = (type as UnwrappedKotlinType).arguments[index]

    fun argumentsCount(type: KotlinTypeRef) = (type as UnwrappedKotlinType).arguments.size

    fun argumentType(argument: TypeArgumentRef): UnwrappedKotlinType = (argument as KotlinTypeArgument).type

    fun isStarProjection(argument: TypeArgumentRef) = (argument as KotlinTypeArgument).isStar

    // A star projection reads as `out`.
    fun argumentVariance(argument: TypeArgumentRef): Int {
        val typeArgument = argument as KotlinTypeArgument
        return VarianceConversions.toTypeVariance(if (typeArgument.isStar) Variance.OUT_VARIANCE else typeArgument.variance)
    }

    fun identicalArguments(first: SimpleTypeRef, second: SimpleTypeRef) =
        (first as SimpleKotlinType).arguments === (second as SimpleKotlinType).arguments

    fun parameterAt(constructor: TypeConstructorRef, index: Int): TypeParameterRef = constructorOf(constructor).parameters[index]

    fun parametersCount(constructor: TypeConstructorRef) = constructorOf(constructor).parameters.size

    fun supertypes(constructor: TypeConstructorRef): Collection<*> = constructorOf(constructor).supertypes

    fun sameConstructor(c1: KotlinTypeConstructor, c2: KotlinTypeConstructor) = c1 == c2

    fun isClassTypeConstructor(constructor: TypeConstructorRef) = constructorOf(constructor).isClass

    fun isFinalClassConstructor(constructor: TypeConstructorRef) = constructorOf(constructor).let { it.isClass && it.isFinal }

    fun isDenotable(constructor: TypeConstructorRef) = constructorOf(constructor).isDenotable

    fun isIntersectionConstructor(constructor: TypeConstructorRef) = constructor is IntersectionTypeConstructor

    fun isIntegerLiteralConstructor(constructor: TypeConstructorRef) = constructor is IntegerLiteralTypeConstructor

    fun isAnyConstructor(constructor: TypeConstructorRef) = isBuiltIn(constructor, "kotlin.Any")

    fun isNothingConstructor(constructor: TypeConstructorRef) = isBuiltIn(constructor, "kotlin.Nothing")

    private fun isBuiltIn(constructor: TypeConstructorRef, name: String) =
        constructorOf(constructor).let { it.isClass && it.name == name }

    fun possibleIntegerTypes(context: TypeSystemOperations, type: SimpleTypeRef): Collection<*> {
        val constructor = context.simpleTypeConstructor(type)
        require(constructor is IntegerLiteralTypeConstructor) { "Not an integer literal type: $type" }
        return constructor.possibleTypes
    }

    // True when a bound mentions the parameter itself (T : Comparable<T>) and is a use of [constructor].
    fun hasRecursiveBounds(parameter: TypeParameterRef, constructor: TypeConstructorRef): Boolean {
        val typeParameter = parameter as KotlinTypeParameter
        return typeParameter.upperBounds.any { mentions(it, typeParameter.typeConstructor) && it.constructor == constructor }
    }

    private fun mentions(type: UnwrappedKotlinType, constructor: KotlinTypeConstructor): Boolean =
        type.constructor == constructor || type.arguments.any { !it.isStar && mentions(it.type, constructor) }

    fun simpleTypeConstructor(type: SimpleTypeRef) = (type as SimpleKotlinType).constructor

    // A flexible type has its lower bound's constructor.
    fun typeConstructor(context: TypeSystemOperations, type: KotlinTypeRef): TypeConstructorRef =
        context.simpleTypeConstructor(context.asSimpleType(type) ?: context.lowerBoundIfFlexible(type))

    fun unwrapType(type: KotlinTypeRef) = type as UnwrappedKotlinType

    fun asSimpleType(type: KotlinTypeRef) = type as? SimpleKotlinType

    fun asFlexibleType(type: KotlinTypeRef) = type as? FlexibleKotlinType

    fun lowerBound(flexible: FlexibleKotlinType) = flexible.lowerBound

    fun upperBound(flexible: FlexibleKotlinType) = flexible.upperBound

    fun lowerBoundIfFlexible(context: TypeSystemOperations, type: KotlinTypeRef): SimpleTypeRef =
        context.asFlexibleType(type)?.let { context.lowerBound(it) } ?: context.asSimpleType(type)!!

    fun upperBoundIfFlexible(context: TypeSystemOperations, type: KotlinTypeRef): SimpleTypeRef =
        context.asFlexibleType(type)?.let { context.upperBound(it) } ?: context.asSimpleType(type)!!

    fun isMarkedNullable(type: SimpleTypeRef) = (type as SimpleKotlinType).markedNullable

    // Only a simple type written with `?` is marked nullable; a flexible type is not.
    fun isMarkedNullableType(context: TypeSystemOperations, type: KotlinTypeRef) =
        context.asSimpleType(type)?.let { context.isMarkedNullable(it) } ?: false

    /**
     * Whether the type admits null: marked nullable, a flexible type with a nullable upper bound, or a
     * type parameter (or intersection) with a nullable bound (part); never a definitely-not-null type.
     */
    fun isNullableType(type: KotlinTypeRef): Boolean {
        val unwrapped = type as UnwrappedKotlinType
        return when {
            unwrapped.markedNullable -> true
            unwrapped is FlexibleKotlinType -> isNullableType(unwrapped.upperBound)
            unwrapped is DefinitelyNotNullKotlinType -> false
            else -> !unwrapped.constructor.isClass && unwrapped.constructor.supertypes.any { isNullableType(it) }
        }
    }

    fun withNullability(type: SimpleTypeRef, nullable: Boolean) = (type as SimpleKotlinType).withNullability(nullable)

    fun isStubType(type: SimpleTypeRef) = type is StubKotlinType

    fun asDefinitelyNotNull(type: SimpleTypeRef): DefinitelyNotNullTypeRef {
        require(type is DefinitelyNotNullTypeRef) { "Not a definitely-not-null type: $type" }
        return type
    }

    fun original(type: DefinitelyNotNullTypeRef) = (type as DefinitelyNotNullKotlinType).original

    fun originalType(type: SimpleTypeRef) =
        if (type is DefinitelyNotNullKotlinType) type.original else type as SimpleKotlinType

    /**
     * A nullable type of a type parameter, type variable, captured type or stub type (T?) becomes
     * `T & Any`; an intersection has each part made definitely not null; any other nullable type loses
     * its nullability (both bounds of a flexible one); a type that admits no null stays as it is.
     */
    fun makeDefinitelyNotNull(context: TypeSystemOperations, type: KotlinTypeRef): KotlinTypeRef {
        val unwrapped = type as UnwrappedKotlinType
        if (unwrapped is DefinitelyNotNullKotlinType || !isNullableType(unwrapped)) return unwrapped
        val constructor = context.typeConstructor(unwrapped)
        if (context.isIntersectionConstructor(constructor)) {
            val parts = context.supertypes(constructor).map { makeDefinitelyNotNull(context, it as KotlinTypeRef) as SimpleKotlinType }
            return TypeIntersection.intersect(parts)
        }
        // Of the constructors that are no class, only integer literal types have a set nullability.
        val undefinedNullability = !context.isClassTypeConstructor(constructor) && !context.isIntegerLiteralConstructor(constructor)
        if (undefinedNullability || context.isStubType(context.lowerBoundIfFlexible(unwrapped))) {
            return DefinitelyNotNullKotlinType(context.withNullability(context.lowerBoundIfFlexible(unwrapped), false))
        }
        val flexible = context.asFlexibleType(unwrapped) ?: return context.withNullability(unwrapped as SimpleTypeRef, false)
        return FlexibleTypeFactory.flexibleType(flexible.lowerBound.withNullability(false), flexible.upperBound.withNullability(false))
    }

    fun typeAttributes(type: KotlinTypeRef): TypeAttributesRef = (type as UnwrappedKotlinType).attributes

    fun validateSimpleType(type: SimpleTypeRef) {
        require(type is SimpleKotlinType) { "Not a simple type: $type" }
    }

    fun validateSimpleTypeArguments(type: SimpleTypeRef) {
        val simple = type as SimpleKotlinType
        check(simple.arguments.size == simple.constructor.parameters.size) {
            "$simple has ${simple.arguments.size} arguments for ${simple.constructor.parameters.size} parameters"
        }
    }

    // The lower bound must be a subtype of a different upper bound; here: not nullable unless the upper one is.
    fun checkFlexible(flexible: FlexibleKotlinType) {
        check(flexible.lowerBound != flexible.upperBound) { "Lower and upper bounds are equal: $flexible" }
        check(!flexible.lowerBound.markedNullable || flexible.upperBound.markedNullable) {
            "Lower bound of $flexible is nullable but its upper bound is not"
        }
    }

    fun createFlexibleType(context: TypeSystemOperations, lowerBound: SimpleTypeRef, upperBound: SimpleTypeRef) =
        FlexibleTypeFactory.flexibleType(lowerBound as SimpleKotlinType, upperBound as SimpleKotlinType)
            .also { context.checkFlexibleType(it) }

    fun supertypePolicy(context: TypeSystemOperations, type: SimpleTypeRef): SupertypePolicy {
        val parameters = context.simpleTypeConstructor(type).parameters.map { it.typeConstructor }
        return SupertypePolicy(context, parameters.zip((type as SimpleKotlinType).arguments).toMap())
    }
}

object VarianceConversions {
    // The type checker's variances, in its order.
    const val IN = 0
    const val OUT = 1
    const val INV = 2

    fun toTypeVariance(variance: Variance) = when (variance) {
        Variance.INVARIANT -> INV
        Variance.IN_VARIANCE -> IN
        Variance.OUT_VARIANCE -> OUT
    }
}

object TypeIntersection {
    private val context = MultiTypeHolder(null, TypeEqualityAxioms { _, _ -> false }, TypeRefiner())

    /**
     * Intersects simple types: nullable only when all are; intersections are flattened, equal parts
     * are kept once, a part that is a supertype of another is dropped and a single part is the result itself.
     */
    fun intersect(types: List<SimpleKotlinType>): SimpleKotlinType {
        val nullable = types.all { it.markedNullable }
        val flattened = types.flatMap { type ->
            val part = type.withNullability(false)
            (part.constructor as? IntersectionTypeConstructor)?.supertypes?.map { it as SimpleKotlinType } ?: listOf(part)
        }.distinct()
        val parts = flattened.filter { part -> flattened.none { it != part && isSubtype(it, part) } }
        val result = parts.singleOrNull() ?: SimpleKotlinType(IntersectionTypeConstructor(parts))
        return result.withNullability(nullable)
    }

    // [sub] is [sup] or has it among its non-null supertypes, read for this use of [sub]'s class.
    private fun isSubtype(sub: SimpleKotlinType, sup: SimpleKotlinType): Boolean = sub == sup ||
        sub.constructor.supertypes.any {
            !it.markedNullable && isSubtype(TypeSystemDefaults.supertypePolicy(context, sub).transformType(it), sup)
        }
}

object FlexibleTypeFactory {
    fun flexibleType(lowerBound: SimpleKotlinType, upperBound: SimpleKotlinType): UnwrappedKotlinType =
        if (lowerBound == upperBound) lowerBound else FlexibleKotlinType(lowerBound, upperBound)
}

enum class ErrorTypeKindRef(@JvmField val debugMessage: String) {
    INTERSECTION_OF_ERROR_TYPES("Intersection of error types %s")
}

object ErrorTypeFactory {
    fun createErrorType(kind: ErrorTypeKindRef, vararg arguments: String) =
        ErrorKotlinType(kind, KotlinTypeConstructor(kind.debugMessage.format(*arguments)))
}

object ErrorTypeChecks {
    fun isError(type: UnwrappedKotlinType) =
        type is ErrorKotlinType || (type is FlexibleKotlinType && type.lowerBound is ErrorKotlinType)
}
