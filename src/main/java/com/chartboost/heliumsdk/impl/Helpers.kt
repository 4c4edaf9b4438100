package com.chartboost.heliumsdk.impl

object CommonHelpers {
    fun upperBoundOf(type: UnwrappedKotlinType): SimpleKotlinType =
        if (type is FlexibleKotlinType) type.upperBound else type as SimpleKotlinType

    /** The non-blank entries; none for a null list. */
    fun collectEntries(list: List<String>?): List<String> = list?.filter { it.isNotBlank() } ?: emptyList()
}

object RuntimeHelpers {
    /** Loads (without initialising) the named class, or gives null if the loader has no such class. */
    fun tryLoadClass(loader: ClassLoader, name: String): Class<*>? =
        try {
            Class.forName(name, false, loader)
        } catch (e: ClassNotFoundException) {
            null
        }

    /** Rethrows errors of the virtual machine (out of memory, stack overflow...); others are the caller's. */
    fun throwIfFatal(t: Throwable) {
        if (t is VirtualMachineError) throw t
    }
}
