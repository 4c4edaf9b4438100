package com.chartboost.heliumsdk.impl

/** A 3x3 matrix, its nine entries row by row. */
class ValueMatrix(val entries: FloatArray) {
    override fun toString(): String = "ValueMatrix(3x3)"
}

object TextBuilders {
    /** A builder holding [text] followed by [suffix]. */
    @JvmStatic
    fun start(text: String, suffix: String): StringBuilder = StringBuilder(text).append(suffix)
}
