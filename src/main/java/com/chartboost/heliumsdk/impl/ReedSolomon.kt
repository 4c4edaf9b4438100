package com.chartboost.heliumsdk.impl

/**
 * The finite field GF([size]) whose exp and log tables are built from the primitive polynomial
 * [primitive]; Reed-Solomon generators have the roots alpha^[generatorBase], alpha^(generatorBase+1), ...
 */
class GaloisField(primitive: Int, val size: Int, val generatorBase: Int) {
    val expTable = IntArray(size)
    val logTable = IntArray(size)
    val zero: GaloisPoly

    init {
        var x = 1
        for (i in 0 until size) {
            expTable[i] = x
            x = x shl 1
            if (x >= size) {
                x = (x xor primitive) and (size - 1)
            }
        }
        for (i in 0 until size - 1) {
            logTable[expTable[i]] = i
        }
        zero = GaloisPoly(this, intArrayOf(0))
    }

    fun multiply(a: Int, b: Int): Int {
        return if (a == 0 || b == 0) 0 else expTable[(logTable[a] + logTable[b]) % (size - 1)]
    }
}

/**
 * A polynomial over [field], highest degree first. Leading zero coefficients are dropped, so the
 * zero polynomial is the single coefficient 0.
 */
class GaloisPoly(val field: GaloisField, coefficients: IntArray) {
    val coefficients: IntArray

    init {
        val first = coefficients.indexOfFirst { it != 0 }
        this.coefficients = if (first < 0) intArrayOf(0) else coefficients.copyOfRange(first, coefficients.size)
    }

    fun degree(): Int = coefficients.size - 1

    /** Addition and subtraction are the same in GF(2^n): the coefficients are xor-ed. */
    fun addOrSubtract(other: GaloisPoly): GaloisPoly {
        if (coefficients[0] == 0) {
            return other
        }
        if (other.coefficients[0] == 0) {
            return this
        }
        val larger = if (coefficients.size >= other.coefficients.size) coefficients else other.coefficients
        val smaller = if (larger === coefficients) other.coefficients else coefficients
        val sum = larger.copyOf()
        val offset = larger.size - smaller.size
        for (i in smaller.indices) {
            sum[offset + i] = smaller[i] xor larger[offset + i]
        }
        return GaloisPoly(field, sum)
    }
}
