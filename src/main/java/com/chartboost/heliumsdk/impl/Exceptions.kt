package com.chartboost.heliumsdk.impl

/** Thrown where a `when` over a closed set of cases meets a value outside it. */
class UnmatchedBranchException(@JvmField val kind: Int) : RuntimeException()
