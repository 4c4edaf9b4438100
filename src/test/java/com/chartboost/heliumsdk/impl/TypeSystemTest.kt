/*
 * Checks MultiTypeHolder's type-system queries against a few hand-built Kotlin types: generic
 * arguments and variance, supertype substitution, recursive bounds, constructor equality,
 * intersections, nullability and definitely-not-null wrapping, and captured types. The fields
 * build Any, Nothing, String and Int constructors and a flexible platform String. `types` is the
 * holder most tests query. The equality test builds two more holders that differ from it only in
 * their axioms or their substitution map. Each test assembles its own generic classes and type
 * parameters from these pieces.
 */
package com.chartboost.heliumsdk.impl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TypeSystemTest {
    /**
     * Any has no supertypes and is not final; String, Int and the later Long list it as their only
     * supertype, so an intersection with Any can drop it.
     */
    private val any = SimpleKotlinType(KotlinTypeConstructor("kotlin.Any"))
    private val nothing = SimpleKotlinType(KotlinTypeConstructor("kotlin.Nothing", isFinal = true))
    private val string = SimpleKotlinType(KotlinTypeConstructor("kotlin.String", supertypes = listOf(any), isFinal = true))
    private val int = SimpleKotlinType(KotlinTypeConstructor("kotlin.Int", supertypes = listOf(any), isFinal = true))
    /**
     * Ranges from String to String?, the shape of a platform type: the tests expect flexible
     * nullability, no marked nullability, and plain String once made definitely not null.
     */
    private val platformString = FlexibleKotlinType(string, string.withNullability(true))
    /**
     * Rejects every pair, so in `types` two constructors are equal only by identity or
     * substitution.
     */
    private val noAxioms = TypeEqualityAxioms { _, _ -> false }
    /**
     * No substitution map and no axioms, the baseline the other holders are compared against.
     */
    private val types = MultiTypeHolder(null, noAxioms, TypeRefiner())

    /**
     * The Any? upper bound matches an unbounded Kotlin parameter; it is what makes a bare T
     * nullable and leads makeDefinitelyNotNull to wrap T as T & Any.
     */
    private fun parameter(name: String, variance: Variance = Variance.INVARIANT) =
        KotlinTypeParameter(name, variance).apply { upperBounds.add(any.withNullability(true)) }

    @Test
    fun answersForAUseOfAGenericClass() {
        // class Box<out T> : Holder<T>; the type Box<String>
        val holderOf = KotlinTypeConstructor("Holder", listOf(parameter("H")))
        val t = parameter("T", Variance.OUT_VARIANCE)
        // Box's single supertype is Holder<T>, with T written as a simple type over the
        // parameter's own constructor, so a policy can later substitute it.
        val box = KotlinTypeConstructor("Box", listOf(t), listOf(SimpleKotlinType(holderOf, listOf(KotlinTypeArgument(SimpleKotlinType(t.typeConstructor))))))
        val boxOfString = SimpleKotlinType(box, listOf(KotlinTypeArgument(string)))

        assertEquals(VarianceConversions.OUT, types.getVariance(types.parameterAt(box, 0)))
        // assertSame requires the very String instance placed in Box<String>.
        assertSame(string, types.argumentType(types.getArgumentOrNull(boxOfString, 0)!!))
        // Out-of-range indexes on both sides give null rather than throwing: index 1 is past the
        // single argument and -1 is before it.
        assertNull(types.getArgumentOrNull(boxOfString, 1))
        assertNull(types.getArgumentOrNull(boxOfString, -1))
        // Both bounds share the Box constructor, which is what a flexible type is expected to
        // report.
        assertSame(box, types.typeConstructor(FlexibleKotlinType(boxOfString, boxOfString.withNullability(true))))
        val supertype = types.supertypes(box).single() as SimpleKotlinType
        // The policy for Box<String> maps T to String, so Holder<T> becomes Holder<String>.
        assertEquals(SimpleKotlinType(holderOf, listOf(KotlinTypeArgument(string))), types.supertypePolicy(boxOfString).transformType(supertype))

        // class Node<N : Node<N>>
        val n = KotlinTypeParameter("N")
        val node = KotlinTypeConstructor("Node", listOf(n))
        // The bound is added after Node exists because it refers to Node itself, giving N :
        // Node<N>.
        n.upperBounds.add(SimpleKotlinType(node, listOf(KotlinTypeArgument(SimpleKotlinType(n.typeConstructor)))))
        assertTrue(types.hasRecursiveBounds(n, node))
        // T's only bound is Any?, which never mentions Box, so it is not recursive.
        assertFalse(types.hasRecursiveBounds(t, box))
    }

    @Test
    fun constructorsAreEqualByIdentityAxiomsOrSubstitution() {
        val a = KotlinTypeConstructor("A")
        val b = KotlinTypeConstructor("B")
        assertTrue(types.areEqualTypeConstructors(a, a))
        // Two constructors with the same name are still different objects, so they are not equal.
        assertFalse(types.areEqualTypeConstructors(a, KotlinTypeConstructor("A")))
        val axioms = MultiTypeHolder(null, TypeEqualityAxioms { x, y -> x === a && y === b }, TypeRefiner())
        assertTrue(axioms.areEqualTypeConstructors(a, b))
        // The axiom is directional: it accepts (a, b) only, so the holder does not retry with the
        // arguments swapped.
        assertFalse(axioms.areEqualTypeConstructors(b, a))
        val substituted = MultiTypeHolder(hashMapOf(a to b), noAxioms, TypeRefiner())
        assertTrue(substituted.areEqualTypeConstructors(a, b))
        // The map holds only a to b, yet equality is expected in both directions.
        assertTrue(substituted.areEqualTypeConstructors(b, a))
        assertFalse(substituted.areEqualTypeConstructors(a, KotlinTypeConstructor("C")))
    }

    @Test
    fun intersectsTypes() {
        // An empty list is an error, not an empty intersection.
        val failure = assertThrows(IllegalStateException::class.java) { types.intersectTypes(arrayListOf<Any>()) }
        assertEquals("Expected some types", failure.message)
        // A single part comes back as the same instance, unwrapped.
        assertSame(platformString, types.intersectTypes(arrayListOf(platformString)))
        // Nullable only when every part is; an equal part counts once.
        assertEquals(string, types.intersectTypes(arrayListOf(string, string.withNullability(true))))
        // Neither String nor Int is a supertype of the other, so both stay and a new,
        // non-denotable intersection constructor is made.
        val both = types.intersectTypes(arrayListOf(string, int)) as SimpleKotlinType
        assertTrue(types.isIntersectionConstructor(both.constructor) && !types.isDenotable(both.constructor))
        // The intersection's supertypes are its parts in input order.
        assertEquals(listOf(string, int), types.supertypes(both.constructor).toList())
        // One flexible part makes the result flexible. Lower bound: String & Int? gives String &
        // Int, because Int? alone is nullable. Upper bound: String? & Int? gives (String & Int)?,
        // because every part is nullable.
        val flexible = types.intersectTypes(arrayListOf(platformString, int.withNullability(true))) as FlexibleKotlinType
        assertEquals(both, flexible.lowerBound)
        assertEquals(both.withNullability(true), flexible.upperBound)
        val error = ErrorTypeFactory.createErrorType(ErrorTypeKindRef.INTERSECTION_OF_ERROR_TYPES, "x")
        // An error-typed part turns the whole intersection into an error type whose text lists
        // every part, with the platform String shown as its range.
        val withError = types.intersectTypes(arrayListOf(platformString, FlexibleKotlinType(error, error.withNullability(true))))
        assertTrue(ErrorTypeChecks.isError(withError))
        assertTrue(withError.toString().startsWith("Intersection of error types [(kotlin.String..kotlin.String?), ("))
    }

    @Test
    fun followsNullabilityRules() {
        assertTrue(types.isNothing(nothing))
        // Nothing? is not treated as Nothing.
        assertFalse(types.isNothing(nothing.withNullability(true)))
        assertTrue(types.hasFlexibleNullability(platformString))
        assertFalse(types.hasFlexibleNullability(string))

        // T (bound Any?) admits null; T? made definitely not null is T & Any.
        val t = SimpleKotlinType(parameter("T").typeConstructor)
        assertTrue(types.isNullableType(t))
        // T? becomes T & Any; original() unwraps it to T without the question mark.
        val definitelyNotNull = types.makeDefinitelyNotNull(t.withNullability(true)) as SimpleTypeRef
        assertEquals(t, types.original(types.asDefinitelyNotNull(definitelyNotNull)))
        assertFalse(types.isNullableType(definitelyNotNull))
        assertEquals(string, types.makeDefinitelyNotNull(string.withNullability(true)))
        // Concrete types are not wrapped: both String? and the platform String become plain
        // String.
        assertEquals(string, types.makeDefinitelyNotNull(platformString))

        // Equal bounds collapse to the lower bound itself.
        assertSame(string, types.createFlexibleType(string, string))
        // A nullable lower bound under a non-null upper bound is rejected.
        assertThrows(IllegalStateException::class.java) { types.createFlexibleType(string.withNullability(true), string) }
    }

    @Test
    fun followsKotlinsRulesForMarkedNullabilityDefinitelyNotNullAndIntersections() {
        assertTrue(types.isMarkedNullableType(string.withNullability(true)))
        assertFalse(types.isMarkedNullableType(string) || types.isMarkedNullableType(platformString))

        // A supertype of another part is dropped; intersections are flattened.
        assertEquals(string, types.intersectTypes(arrayListOf(string, any)))
        val long = SimpleKotlinType(KotlinTypeConstructor("kotlin.Long", supertypes = listOf(any), isFinal = true))
        // The inner String & Int is flattened into the outer intersection, keeping input order in
        // the text.
        val nested = types.intersectTypes(arrayListOf(types.intersectTypes(arrayListOf(string, int)), long))
        assertEquals("{kotlin.String & kotlin.Int & kotlin.Long}", nested.toString())

        // Only type parameters and the like are wrapped in `& Any`; intersections go part by part.
        val t = SimpleKotlinType(parameter("T").typeConstructor)
        // Each part is handled on its own: T gains & Any, and String, already not null, is kept as
        // is.
        assertEquals("{T & Any & kotlin.String}", types.makeDefinitelyNotNull(types.intersectTypes(arrayListOf(t, string))).toString())
        val literal = SimpleKotlinType(IntegerLiteralTypeConstructor(42, listOf(int, long)))
        // An integer literal type is not wrapped; only its question mark is removed.
        assertEquals(literal, types.makeDefinitelyNotNull(literal.withNullability(true)))
    }

    @Test
    fun readsCapturedTypes() {
        val projection = KotlinTypeArgument(string, Variance.IN_VARIANCE)
        val captured = ProjectionCapturedType(CapturedTypeConstructor(projection), string, CaptureStatusValue.FROM_EXPRESSION)
        // The definitely-not-null wrapper does not hide that the type inside is captured.
        assertTrue(types.isCapturedType(DefinitelyNotNullKotlinType(captured)))
        // The kind is reported as the capture status's ordinal.
        assertEquals(CaptureStatusValue.FROM_EXPRESSION.ordinal, types.capturedTypeKind(captured))
        val legacy = LegacyCapturedType(CapturedTypeConstructor(projection))
        assertTrue(types.isLegacyCapturedType(legacy) && !types.isProjectionCapturedType(legacy))
        // A legacy captured type has no capture status, so asking for one throws.
        assertThrows(IllegalArgumentException::class.java) { types.captureStatus(legacy) }
    }
}
