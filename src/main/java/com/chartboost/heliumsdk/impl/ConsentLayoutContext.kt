package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.AdTechProvider
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** The kind of consent layout a context builds; the lambda branches on the ordinal. */
enum class ConsentLayoutType { DEFAULT, OPT_OUT, TCF }

object LayoutTypes {
    @JvmStatic
    fun ordinal(type: ConsentLayoutType): Int = type.ordinal
}

class TranslationState(@JvmField val legalBasis: LegalBasisLocalization?)
class SettingsSnapshot(@JvmField val settings: UsercentricsSettings)
class SettingsState(@JvmField val current: SettingsSnapshot?)
class ServicesState(@JvmField val data: ConsentLayoutData)
class OptOutState(val optedOut: Boolean?)
fun interface OptOutSource { fun current(): OptOutState }
fun interface TcfDataSource { fun currentData(): TCFData }
class AdTechSource(@JvmField val providers: List<AdTechProvider>?)
class TcfLayoutData(@JvmField val customization: Theme?, @JvmField val labels: TaggedTriple?)

/** Request (layout, controllerId, tcfLayout) and services data (categories, services) in one type. */
class ConsentLayoutData(
    @JvmField val layout: ObjectTriple?,
    @JvmField val controllerId: String?,
    @JvmField val tcfLayout: TcfLayoutData?,
    @JvmField val categories: List<ServiceCategory>,
    @JvmField val services: List<ServiceModel>
)

class ObjectTriple(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?)
class TaggedTriple(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?, @JvmField val kind: Int)

/** The scope the context runs its layout block in. */
class CoroutineScopeHandle(@JvmField val coroutineContext: CoroutineContext = EmptyCoroutineContext)

/** The state a layout is built from; the caller hands it in. */
class ConsentLayoutContext(
    @JvmField val layoutType: ConsentLayoutType,
    @JvmField val translations: TranslationState,
    @JvmField val settingsHolder: SettingsState,
    @JvmField val servicesHolder: ServicesState,
    @JvmField val optOutSource: OptOutSource?,
    @JvmField val tcfSource: TcfDataSource?,
    @JvmField val adTechSource: AdTechSource
) {
    private val scope = CoroutineScopeHandle()

    fun buildLayout(request: ConsentLayoutData): ConsentLayout {
        val completion = Continuation<Any?>(scope.coroutineContext) { it.getOrThrow() }
        return ConsentLayerBuilderLambda(this, request, null).invoke(scope, completion) as ConsentLayout
    }
}

/** Minimal base of a suspending lambda of the given arity; resuming runs the body and hands its outcome on. */
abstract class SuspendingBlock(@JvmField val arity: Int, @JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        completion?.resumeWith(runCatching { invokeSuspend(result) })
    }
}

object ResultChecks {
    /** Throws the exception held by a failed [Result]; any other value passes. */
    @JvmStatic
    fun throwOnFailure(value: Any?) {
        if (value is Result<*>) value.getOrThrow()
    }
}

object Checks {
    @JvmStatic
    fun checkNotNull(value: Any?) {
        if (value == null) throw NullPointerException()
    }

    @JvmStatic
    fun checkNotNullParameter(value: Any?, name: String) {
        if (value == null) throw NullPointerException("Parameter specified as non-null is null: $name")
    }

    @JvmStatic
    fun checkNotNullExpressionValue(value: Any?, expression: String) {
        if (value == null) throw NullPointerException("$expression must not be null")
    }

    @JvmStatic
    fun areEqual(first: Any?, second: Any?): Boolean = first == second
}
