/*
 * Holds two untyped slots whose meaning is fixed by the integer kind chosen at construction, and
 * each method casts those slots to the types its own role expects, so a method only works on an
 * instance built through the matching constructor. The roles include a type-system adapter that
 * forwards most queries to TypeSystemDefaults, a reader that rebuilds qualified class names from a
 * string table and a name table, a class-to-id cache, a preference database reader and writer, a
 * JSON file store for an installation entry, a Reed-Solomon encoder with a growing cache of
 * generator polynomials, an HTTP callback relay, a backend factory lookup, a rollouts parser and
 * two window inset handlers. The companion object turns service details into display sections and
 * returns null for any section that would be empty. Some roles fill primary lazily on first use
 * (the installation file and the backend factory map), so for those roles it must start null and
 * secondary must already hold the app or the context.
 */
package com.chartboost.heliumsdk.impl

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.graphics.Rect
import android.os.BaseBundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.ReferenceQueue
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Type
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holder whose [kind] decides what [primary] and [secondary] hold and which of the
 * implemented roles is used.
 *
 * @param kind Type identifier defining the specific field composition
 * @param primary Primary field used to store data or context depending on the kind
 * @param secondary Secondary field used for collections or supplementary components
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
open class MultiTypeHolder(
    @JvmField val kind: Int,
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?
) :
    InstanceProvider,
    NameTableResolver,
    TypeResolutionSource,
    HttpCallback,
    TypeSystemOperations,
    TypeSystemInferenceOperations,
    OnApplyWindowInsetsListener {

    /**
     * The flag is not read. Both slots start null, so this suits only kinds whose methods fill the
     * slots themselves.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null, null)

    /**
     * Leaves primary null and stores only secondary. getInstallationFile relies on this shape:
     * primary stays null until the file is resolved, and secondary holds the app.
     */
    constructor(secondary: Any?, kind: Int) : this(kind, null, secondary)

    /**
     * Kind 21 pairs two key-value storages, the default one in primary and the second one in
     * secondary.
     */
    constructor(defaultKeyValueStorage: KeyValueStorage, usercentricsKeyValueStorage: KeyValueStorage) :
        this(21, defaultKeyValueStorage, usercentricsKeyValueStorage)

    /**
     * Kind 22 keeps the service in primary and the dispatcher in secondary.
     */
    constructor(tcfService: TcfService, dispatcher: TaskDispatcher) : this(22, tcfService, dispatcher)

    /**
     * Kind 5 puts the string table in primary and the qualified name table in secondary, which is
     * the layout that getString, splitNameParts and getQualifiedClassName cast to.
     */
    constructor(strings: StringTable, qualifiedNames: QualifiedNameTable) : this(5, strings, qualifiedNames)

    /**
     * Kind 8 keeps the substitution map, which may be null, in primary and the equality axioms in
     * secondary, both read by areEqualTypeConstructors. The refiner argument is not stored.
     */
    constructor(substitution: HashMap<*, *>?, equalityAxioms: TypeEqualityAxioms, kotlinTypeRefiner: TypeRefiner) :
        this(8, substitution, equalityAxioms)

    /**
     * Kind 11 puts the database in primary and an insert adapter built over the same database in
     * secondary. getLongValue and insertPreference use this pair.
     */
    constructor(database: PreferenceDatabase) : this(11, database, PreferenceInsertAdapter(database, 1))

    /**
     * Kind 20 records the owner together with the thread that ran this constructor.
     */
    constructor(owner: Any?) : this(20, owner, Thread.currentThread())

    /**
     * Kind 15 keeps the class loader that findClass loads through.
     */
    constructor(classLoader: ClassLoader) : this(15, classLoader, ClassResourceLoader())

    /**
     * Kind 14 stores the field and a cache of generator polynomials seeded with the constant
     * polynomial 1. Cache index d therefore holds the generator of degree d, and
     * computeErrorCorrectionBytes relies on that when it extends the list.
     */
    constructor(field: GaloisField) :
        this(14, field, ArrayList<GaloisPoly>().apply { add(GaloisPoly(field, intArrayOf(1))) })

    /**
     * The int-only constructor chooses the slot contents by kind. 18 gets a plain map and no
     * secondary, 23 a concurrent map with a reference queue, and 24 a concurrent map with a
     * counter starting at 0. Any other kind gets a 64-slot map with an AtomicReference, the pair
     * that getCachedEntry, getCachedEntryForClass and putCachedEntry cast to.
     */
    constructor(kind: Int) : this(kind, null, null) {
        when (kind) {
            18 -> {
                primary = HashMap<Any?, Any?>()
                secondary = null
            }
            23 -> {
                primary = ConcurrentHashMap<Any, Any>()
                secondary = ReferenceQueue<Any>()
            }
            24 -> {
                primary = ConcurrentHashMap<Any, Any>()
                secondary = AtomicInteger(0)
            }
            else -> {
                primary = HashMap<Any?, Any?>(64)
                secondary = AtomicReference<Any?>()
            }
        }
    }

    /**
     * Kind 10 wraps its map in Collections.synchronizedMap, so single map calls are serialized,
     * and keeps the backing store beside it.
     */
    constructor(store: BackingStore) : this(10, Collections.synchronizedMap(HashMap<Any?, Any?>()), store)

    /**
     * Kind 26 pairs a label with an action. buildPredefinedSection creates one of these as a
     * section link.
     */
    constructor(label: String, action: () -> Any?) : this(26, label, action)

    /**
     * Kind 1 leaves primary null and keeps the context in secondary. findBackendFactory uses that
     * null to know it must still build its factory map.
     */
    constructor(context: Context) : this(1, null, context)

    /**
     * The memoized function can only be built after the primary constructor has run, because
     * StateFunction captures this holder. It replaces the null that the delegation put in
     * secondary.
     */
    constructor(states: Map<*, *>) : this(6, states, null) {
        secondary = LockedStorage("Java nullability annotation states").memoizedFunction(StateFunction(this, 21))
    }

    /**
     * The listener goes into primary and the parser into secondary, the reverse of the parameter
     * order. onFailure and onResponse cast the slots in this order.
     */
    constructor(parser: RequestParser, listener: ResponseListener) : this(7, listener, parser)

    /**
     * Kind 3 pairs the given items with an empty list.
     */
    constructor(items: List<*>) : this(3, items, emptyList<Any?>())

    /**
     * Kind 19 keeps the class's internal name in primary and the store in secondary.
     * addMethodDescriptor prefixes every descriptor key with that name.
     */
    constructor(store: SignatureEnhancementStore, className: String) : this(19, className, store)

    /**
     * Kind 28 keeps a scratch Rect that the inset handler rewrites on every pass, and the pager
     * whose children receive the insets.
     */
    constructor(pager: ViewPager) : this(28, Rect(), pager)

    /**
     * Static builders that turn service details and localized labels into sections. Each returns
     * null instead of an empty section, so a caller can simply drop the null ones.
     */
    companion object {
        /**
         * Builds the section listing the service entries, or `null` if there are none.
         */
        @JvmStatic
        fun buildServiceSection(
            service: ServiceDetails,
            internationalizationLabels: ServiceLabels
        ): DetailSection? {
            // The section is built only when collectEntries returns at least one element.
            val elements = CommonHelpers.collectEntries(service.services)

            return if (!elements.isEmpty()) {
                DetailSection(
                    name = internationalizationLabels.detailLabels.servicesTitle,
                    elements = elements
                )
            } else {
                null
            }
        }

        /**
         * Builds the category section from the service's entries in reverse order,
         * or `null` if there are none.
         */
        @JvmStatic
        fun buildCategorySection(
            service: ServiceDetails,
            internationalizationLabels: ServiceLabels
        ): CategorySection? {
            // A null categories object and an empty entry list both end in null.
            val entries = service.categories?.entries
            if (entries.isNullOrEmpty()) {
                return null
            }

            val name = internationalizationLabels.detailLabels.categoryLabels.title
            // The items come out in reverse order: entries A, B, C become items C, B, A.
            val reversedEntries = entries.reversed()
            val items = reversedEntries.map { entry ->
                CategoryItem(entry.name, entry.description, entry.decision)
            }
            // The decision text and its id come from the common labels, not from the detail labels
            // used for the title.
            val decisionLabels = internationalizationLabels.commonLabels
            val decision = decisionLabels.decision

            return CategorySection(name, items, decision, decisionLabels.decisionId)
        }

        /**
         * Builds the processing company section from its name and address,
         * or `null` if both are blank.
         */
        @JvmStatic
        fun buildProcessingSection(
            service: ServiceDetails,
            internationalizationLabels: ServiceLabels
        ): DetailSection? {
            // The name and the address are joined by a newline only when both are present. A name
            // "N" with a blank address gives "N", and both present give "N\nA".
            val standardProcessingInfo = StringBuilder()

            val company = service.processingCompany
            val companyName = company?.name
            if (companyName != null && !companyName.isBlank()) {
                standardProcessingInfo.append(companyName)
            }

            val companyAddress = company?.address
            if (companyAddress != null && !companyAddress.isBlank()) {
                // The newline is added only when a name was appended first, so an address on its
                // own has no leading line break.
                if (standardProcessingInfo.length > 0) {
                    standardProcessingInfo.append("\n")
                }
                standardProcessingInfo.append(companyAddress)
            }

            val sectionInfo = standardProcessingInfo.toString()
            // A blank result means neither part was present, and then no section is built.
            return if (!sectionInfo.isBlank()) {
                DetailSection(
                    name = internationalizationLabels.detailLabels.processingTitle,
                    description = sectionInfo
                )
            } else {
                null
            }
        }

        // The purpose text is used as it is. An empty or whitespace-only description gives null.
        @JvmStatic
        fun buildPurposeSection(
            service: ServiceDetails,
            internationalizationLabels: ServiceLabels
        ): DetailSection? {
            return if (!service.purposeDescription.isBlank()) {
                DetailSection(
                    name = internationalizationLabels.detailLabels.purposeTitle,
                    description = service.purposeDescription
                )
            } else {
                null
            }
        }

        // An empty list maps to the shared EMPTY set instead of a new wrapper.
        @JvmStatic
        fun wrapList(items: List<*>): TypeAttributeSet {
            return if (items.isEmpty()) TypeAttributeSet.EMPTY else TypeAttributeSet(items)
        }

        /**
         * Builds the section for the feature entries, or `null` if there are none.
         */
        @JvmStatic
        fun buildFeatureSection(
            service: ServiceDetails,
            internationalizationLabels: ServiceLabels
        ): DetailSection? {
            // The title and the description are both taken from the feature labels, and the
            // section is built only when entries exist.
            val elements = CommonHelpers.collectEntries(service.features)
            return if (!elements.isEmpty()) {
                val featureLabels = internationalizationLabels.detailLabels.featureLabels
                DetailSection(
                    name = featureLabels.title,
                    description = featureLabels.description,
                    elements = elements
                )
            } else {
                null
            }
        }

        /**
         * Builds the section for the vendor entries, or `null` if there are none.
         */
        @JvmStatic
        fun buildVendorSection(
            service: ServiceDetails,
            internationalizationLabels: ServiceLabels
        ): DetailSection? {
            // This mirrors buildFeatureSection, but the title and the description come from the
            // vendor labels.
            val vendors = CommonHelpers.collectEntries(service.vendors)

            return if (!vendors.isEmpty()) {
                val vendorLabels = internationalizationLabels.detailLabels.vendorLabels
                DetailSection(
                    name = vendorLabels.title,
                    description = vendorLabels.description,
                    elements = vendors
                )
            } else {
                null
            }
        }
    }

    /**
     * Only simple types can be captured, so any type that asSimpleType cannot narrow gives false.
     */
    override fun isCapturedType(receiver: SimpleTypeRef): Boolean {
        val simple = asSimpleType(receiver)
        return (if (simple != null) asCapturedType(simple) else null) != null
    }

    override fun getArgumentOrNull(receiver: SimpleTypeRef, index: Int): TypeArgumentRef? {
        // An out-of-range index gives null instead of an exception. With two arguments, index 2 or
        // -1 returns null.
        return if (index >= 0 && index < argumentsCount(receiver)) getArgument(receiver, index) else null
    }

    override fun isNotNullTypeParameter(receiver: KotlinTypeRef): Boolean {
        return receiver is NotNullTypeParameterType
    }

    /**
     * Double-checked lookup. A hit on the concurrent map needs no lock. On a miss, the map is
     * checked again under its own monitor, and the id is computed and stored there, so two threads
     * that race on the same class within this method compute it only once.
     */
    fun getOrComputeId(kClass: KClass<*>): Int {
        val idMap = primary as ConcurrentHashMap<KClass<*>, Int>
        // A new lookup function capturing this holder is created on every call, including calls
        // that hit the cache.
        val compute: (KClass<*>) -> Int = IdLookupFunction(this, 2)

        val existingId = idMap[kClass]
        if (existingId != null) {
            return existingId
        }

        synchronized(idMap) {
            val computedId = idMap[kClass] ?: compute(kClass).also {
                // The store uses putIfAbsent so that an entry already present is never
                // overwritten.
                idMap.putIfAbsent(kClass, it)
            }
            return computedId
        }
    }

    override fun capturedTypeKind(captured: CapturedTypeRef): Int {
        return TypeSystemDefaults.capturedTypeKind(captured)
    }

    /**
     * Reads the long value stored under the given preference key, or `null` if none is stored.
     */
    fun getLongValue(key: String): Long? {
        // The query has one bind slot for the key. It is released in the finally block below
        // together with the cursor.
        val query = PreferenceQuery.acquire(1, "SELECT long_value FROM Preference where `key`=?")
        query.bindString(1, key)
        val database = primary as PreferenceDatabase
        // This check runs before querying, as it does in insertPreference.
        database.assertNotMainThread()
        val cursor: Cursor = database.query(query)

        try {
            // Only the first row is read. No matching row and a stored SQL NULL both give null.
            return if (cursor.moveToFirst() && !cursor.isNull(0)) {
                cursor.getLong(0)
            } else {
                null
            }
        } finally {
            // The cursor is closed before the query is released, and this also happens when
            // reading throws.
            cursor.close()
            query.release()
        }
    }

    override fun argumentAt(list: TypeArgumentListRef, index: Int): TypeArgumentRef {
        return TypeSystemDefaults.argumentAt(this, list, index)
    }

    override fun parameterAt(constructor: TypeConstructorRef, index: Int): TypeParameterRef {
        return TypeSystemDefaults.parameterAt(constructor, index)
    }

    override fun lowerType(captured: CapturedTypeRef): UnwrappedKotlinType {
        return TypeSystemDefaults.lowerType(captured)
    }

    /**
     * Writes the installation entry as JSON to a temporary file and renames it over the
     * persisted installation file.
     */
    fun writePersistedInstallation(entry: InstallationEntry) {
        // JSON is written first, then the temp file, then the rename. JSONException and
        // IOException are swallowed, so the caller cannot tell whether the write took effect.
        try {
            val jsonRepresentationOfPersistedFid = JSONObject()
            jsonRepresentationOfPersistedFid.put("Fid", entry.fid)
            // The status is stored as an ordinal int. readPersistedInstallation turns it back into
            // a value by indexing with it.
            jsonRepresentationOfPersistedFid.put("Status", CompatUtils.ordinalOf(entry.status))
            jsonRepresentationOfPersistedFid.put("AuthToken", entry.authToken)
            jsonRepresentationOfPersistedFid.put("RefreshToken", entry.refreshToken)
            jsonRepresentationOfPersistedFid.put("TokenCreationEpochInSecs", entry.tokenCreationEpochInSecs)
            jsonRepresentationOfPersistedFid.put("ExpiresInSecs", entry.expiresInSecs)
            jsonRepresentationOfPersistedFid.put("FisError", entry.fisError)
            val app = secondary as HostApp
            app.checkNotDeleted()
            // The temp file is created in the same files directory as the target, so the rename
            // stays within that directory.
            val file = File.createTempFile("PersistedInstallation", "tmp", app.applicationContext.filesDir)
            FileOutputStream(file).use { fos ->
                fos.write(jsonRepresentationOfPersistedFid.toString().toByteArray(charset("UTF-8")))
            }

            // renameTo reports failure through its return value. That failure is turned into an
            // IOException, which the catch below then swallows.
            if (!file.renameTo(getInstallationFile())) {
                throw IOException("unable to rename the tmpfile to PersistedInstallation")
            }
        } catch (ignored: JSONException) {
        } catch (ignored: IOException) {
        }
    }

    override fun asCapturedType(type: SimpleTypeRef): CapturedTypeRef? {
        return TypeSystemDefaults.asCapturedType(this, type)
    }

    /**
     * The insert runs inside a transaction that is marked successful only after insert returns. If
     * insert throws, endTransaction still runs, but the transaction was never marked successful.
     */
    fun insertPreference(entry: PreferenceEntry) {
        val database = primary as PreferenceDatabase
        database.assertNotMainThread()
        database.beginTransaction()
        try {
            (secondary as PreferenceInsertAdapter).insert(entry)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    override fun simpleTypeConstructor(type: SimpleTypeRef): KotlinTypeConstructor {
        return TypeSystemDefaults.simpleTypeConstructor(type)
    }

    fun isNullableType(type: KotlinTypeRef): Boolean {
        return TypeSystemDefaults.isNullableType(type)
    }

    override fun isClassTypeConstructor(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isClassTypeConstructor(constructor)
    }

    /**
     * Reads the persisted installation file; a missing or unreadable file gives an empty entry.
     */
    fun readPersistedInstallation(): InstallationEntry {
        // The file is read in 16 KiB chunks until read returns -1. A missing or unreadable file,
        // or text that is not valid JSON, leaves an empty object, so every field below falls back
        // to its default.
        var jsonRepresentationOfOldPersistedFid: JSONObject
        val buffer = ByteArray(16384)
        val baos = ByteArrayOutputStream()
        try {
            FileInputStream(getInstallationFile()).use { fis ->
                while (true) {
                    val bytesRead = fis.read(buffer, 0, 16384)
                    if (bytesRead < 0) {
                        break
                    }
                    baos.write(buffer, 0, bytesRead)
                }
            }
            jsonRepresentationOfOldPersistedFid = JSONObject(baos.toString())
        } catch (ignored: IOException) {
            jsonRepresentationOfOldPersistedFid = JSONObject()
        } catch (ignored: JSONException) {
            jsonRepresentationOfOldPersistedFid = JSONObject()
        }

        // The optString and optLong defaults decide what a missing key gives: null for the
        // strings, 0 for the status and for both times.
        val fid = jsonRepresentationOfOldPersistedFid.optString("Fid", null)
        val registrationStatus = jsonRepresentationOfOldPersistedFid.optInt("Status", 0)
        val authToken = jsonRepresentationOfOldPersistedFid.optString("AuthToken", null)
        val refreshToken = jsonRepresentationOfOldPersistedFid.optString("RefreshToken", null)
        val tokenCreationTimeInSecs = jsonRepresentationOfOldPersistedFid.optLong("TokenCreationEpochInSecs", 0L)
        val expiresInSecs = jsonRepresentationOfOldPersistedFid.optLong("ExpiresInSecs", 0L)
        val fisError = jsonRepresentationOfOldPersistedFid.optString("FisError", null)

        // The stored status int is used as an index into enumValues(5), so a stored value outside
        // that range throws.
        val prefManagerFidStatus = CompatUtils.enumValues(5)[registrationStatus]
        if (prefManagerFidStatus == 0) {
            throw NullPointerException("Null registrationStatus")
        }
        val missing = if (prefManagerFidStatus == 0) " registrationStatus" else ""
        if (!missing.isEmpty()) {
            throw IllegalStateException("Missing required properties:" + missing)
        }
        return InstallationEntry(
            fid,
            prefManagerFidStatus,
            authToken,
            refreshToken,
            expiresInSecs,
            tokenCreationTimeInSecs,
            fisError
        )
    }

    override fun possibleIntegerTypes(type: SimpleTypeRef): Collection<*> {
        return TypeSystemDefaults.possibleIntegerTypes(this, type)
    }

    /**
     * The content must be a StorageInfoContent, or the cast throws. When a link exists, it becomes
     * a kind-26 holder whose action is a LinkAction bound to this holder.
     */
    fun buildPredefinedSection(contentSection: ContentSection): DetailSection {
        val storageInfo = contentSection.content as StorageInfoContent
        val storageLink = storageInfo.link
        val linkHolder: MultiTypeHolder?

        if (storageLink != null) {
            val action = LinkAction(0, this, storageLink)
            linkHolder = MultiTypeHolder(storageLink.label, action)
        } else {
            linkHolder = null
        }

        return DetailSection(
            name = contentSection.title,
            description = storageInfo.description,
            link = linkHolder
        )
    }

    override fun lowerBoundIfFlexible(type: KotlinTypeRef): SimpleTypeRef {
        return TypeSystemDefaults.lowerBoundIfFlexible(this, type)
    }

    /**
     * Walks the qualified name chain from [i] to its root and returns the package parts,
     * the class parts and whether a local part was met.
     */
    fun splitNameParts(i: Int): Triple<LinkedList<String>, LinkedList<String>, Boolean> {
        // The walk follows parentIndex from the given entry up to the root, where -1 ends it.
        // Because the walk runs from leaf to root, addFirst leaves both lists ordered root first.
        // Starting at Inner in com, example, Outer, Inner gives packages [com, example] and
        // classes [Outer, Inner].
        val packageParts = LinkedList<String>()
        val classParts = LinkedList<String>()
        var isLocal = false
        var index = i

        while (index != -1) {
            // Each lookup indexes the name table and then the string table directly, so a bad
            // index throws instead of ending the walk.
            val entry = (secondary as QualifiedNameTable).entries[index]
            val shortName = (primary as StringTable).strings[entry.shortNameIndex]

            // Package parts go to the first list, and class and local parts go to the second. A
            // local part also marks the name as local.
            when (entry.kind) {
                QualifiedNameEntry.Kind.CLASS -> classParts.addFirst(shortName)
                QualifiedNameEntry.Kind.PACKAGE -> packageParts.addFirst(shortName)
                QualifiedNameEntry.Kind.LOCAL -> {
                    classParts.addFirst(shortName)
                    isLocal = true
                }
            }
            index = entry.parentIndex
        }

        return Triple(packageParts, classParts, isLocal)
    }

    override fun isLegacyCapturedType(captured: CapturedTypeRef): Boolean {
        return TypeSystemDefaults.isLegacyCapturedType(captured)
    }

    /**
     * This synchronizes on the holder, the same lock that putCachedEntry takes, so reads never see
     * the map in the middle of a put.
     */
    fun getCachedEntry(type: ResolvedType): ValueSerializer? {
        synchronized(this) {
            return (primary as HashMap<Any?, Any?>)[TypeCacheKey(type)] as ValueSerializer?
        }
    }

    /**
     * Two constructors count as equal if TypeSystemDefaults finds them the same, if the axioms say
     * so, or if the substitution maps either one to the other. With the substitution {A→B}, both
     * (A, B) and (B, A) return true. The require calls throw IllegalArgumentException for anything
     * that is not a KotlinTypeConstructor.
     */
    override fun areEqualTypeConstructors(c1: TypeConstructorRef, c2: TypeConstructorRef): Boolean {
        require(c1 is KotlinTypeConstructor)
        require(c2 is KotlinTypeConstructor)
        if (!TypeSystemDefaults.sameConstructor(c1, c2)) {
            if (!(secondary as TypeEqualityAxioms).areEqual(c1, c2)) {
                val substitution = primary as Map<*, *>?
                if (substitution != null) {
                    val mapped1 = substitution[c1] as KotlinTypeConstructor?
                    val mapped2 = substitution[c2] as KotlinTypeConstructor?
                    if (mapped1 != null && mapped1 == c2 || mapped2 != null && mapped2 == c1) {
                        return true
                    }
                }
                return false
            }
        }
        return true
    }

    /**
     * This lookup uses the same lock as getCachedEntry and builds its key from the class with the
     * flag false.
     */
    fun getCachedEntryForClass(modelClass: Class<*>): ValueSerializer? {
        synchronized(this) {
            return (primary as HashMap<Any?, Any?>)[TypeCacheKey(modelClass, false)] as ValueSerializer?
        }
    }

    /**
     * Package parts are joined by "/" and class parts by ".", so the chain com, example, Outer,
     * Inner becomes "com/example/Outer.Inner". With no package parts, only "Outer.Inner" is
     * returned.
     */
    override fun getQualifiedClassName(index: Int): String {
        val (packageParts, classParts, _) = splitNameParts(index)
        val classNamePart = classParts.joinToString(".")

        return if (!packageParts.isEmpty()) {
            packageParts.joinToString("/") + "/" + classNamePart
        } else {
            classNamePart
        }
    }

    /**
     * Only a non-null Nothing counts here, so a nullable Nothing type gives false.
     */
    override fun isNothing(receiver: KotlinTypeRef): Boolean {
        return isNothingConstructor(typeConstructor(receiver)) && !isNullableType(receiver)
    }

    override fun isClassType(receiver: SimpleTypeRef): Boolean {
        return isClassTypeConstructor(simpleTypeConstructor(receiver))
    }

    override fun isProjectionCapturedType(receiver: CapturedTypeRef): Boolean {
        return receiver is ProjectionCapturedType
    }

    /**
     * When put returns null, the key is new, and the reference in secondary is cleared. Replacing
     * the entry for an existing key leaves that reference as it was.
     */
    fun putCachedEntry(modelClass: Class<*>, entry: ValueSerializer) {
        synchronized(this) {
            if ((primary as HashMap<Any?, Any?>).put(TypeCacheKey(modelClass, true), entry) == null) {
                (secondary as AtomicReference<Any?>).set(null)
            }
        }
    }

    /**
     * This is true when the lower and upper bounds disagree on nullability, for example when the
     * lower bound is not marked nullable and the upper bound is.
     */
    override fun hasFlexibleNullability(receiver: UnwrappedKotlinType): Boolean {
        return isMarkedNullable(lowerBoundIfFlexible(receiver)) != isMarkedNullable(upperBoundIfFlexible(receiver))
    }

    /**
     * This does nothing, so the pairing is not recorded anywhere.
     */
    override fun bindTypeConstructor(type: SimpleTypeRef, constructor: TypeConstructorRef) {}

    fun checkFlexible(flexible: FlexibleKotlinType) {
        TypeSystemDefaults.checkFlexible(flexible)
    }

    override fun asDefinitelyNotNull(type: SimpleTypeRef): DefinitelyNotNullTypeRef {
        return TypeSystemDefaults.asDefinitelyNotNull(type)
    }

    override fun isDenotable(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isDenotable(constructor)
    }

    override fun asArgumentList(type: SimpleTypeRef): TypeArgumentListRef {
        return TypeSystemDefaults.asArgumentList(type)
    }

    override fun argumentsCount(type: KotlinTypeRef): Int {
        return TypeSystemDefaults.argumentsCount(type)
    }

    override fun asSimpleType(type: KotlinTypeRef): SimpleKotlinType? {
        return TypeSystemDefaults.asSimpleType(type)
    }

    override fun isIntegerLiteralConstructor(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isIntegerLiteralConstructor(constructor)
    }

    /**
     * The type is built with a null first argument and with the binding set held in secondary, so
     * every call resolves against the same bindings.
     */
    override fun resolveType(type: Type): ResolvedType {
        return (primary as TypeConstructionFactory).constructType(null, type, secondary as TypeBindingSet)
    }

    override fun isAnyConstructor(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isAnyConstructor(constructor)
    }

    /**
     * This is true when any entry on the path to the root is a LOCAL part.
     */
    override fun isLocalClassName(index: Int): Boolean {
        return splitNameParts(index).third
    }

    override fun identicalArguments(first: SimpleTypeRef, second: SimpleTypeRef): Boolean {
        return TypeSystemDefaults.identicalArguments(first, second)
    }

    override fun isMarkedNullableType(type: KotlinTypeRef): Boolean {
        return TypeSystemDefaults.isMarkedNullableType(this, type)
    }

    override fun getVariance(receiver: TypeParameterRef): Int {
        return VarianceConversions.toTypeVariance(receiver.variance())
    }

    override fun isStubType(type: SimpleTypeRef): Boolean {
        return TypeSystemDefaults.isStubType(type)
    }

    override fun supertypes(constructor: TypeConstructorRef): Collection<*> {
        return TypeSystemDefaults.supertypes(constructor)
    }

    override fun isMarkedNullable(type: SimpleTypeRef): Boolean {
        return TypeSystemDefaults.isMarkedNullable(type)
    }

    override fun validateSimpleType(type: SimpleTypeRef) {
        TypeSystemDefaults.validateSimpleType(type)
    }

    override fun upperBound(flexible: FlexibleKotlinType): SimpleKotlinType {
        return TypeSystemDefaults.upperBound(flexible)
    }

    /**
     * Both providers are asked again on every call, and every call returns a new bundle built from
     * the context and the clock.
     */
    override fun get(): Any? {
        val context = (primary as InstanceProvider).get() as Context
        val clock = (secondary as InstanceProvider).get()
        return ContextServiceBundle(context, clock as ClockSource)
    }

    /**
     * This indexes the string table directly, so an out-of-range index throws.
     */
    override fun getString(index: Int): String {
        return (primary as StringTable).strings[index]
    }

    override fun argumentVariance(argument: TypeArgumentRef): Int {
        return TypeSystemDefaults.argumentVariance(argument)
    }

    /**
     * The action is created with kind 29 and captures this holder together with the URL.
     */
    fun createUrlAction(url: String): UrlAction {
        return UrlAction(29, this, url)
    }

    override fun asFlexibleType(type: KotlinTypeRef): FlexibleKotlinType? {
        return TypeSystemDefaults.asFlexibleType(type)
    }

    override fun upperBoundIfFlexible(type: KotlinTypeRef): SimpleTypeRef {
        return TypeSystemDefaults.upperBoundIfFlexible(this, type)
    }

    override fun makeDefinitelyNotNull(type: KotlinTypeRef): KotlinTypeRef {
        return TypeSystemDefaults.makeDefinitelyNotNull(this, type)
    }

    override fun isFinalClassConstructor(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isFinalClassConstructor(constructor)
    }

    override fun typeConstructor(type: KotlinTypeRef): TypeConstructorRef {
        return TypeSystemDefaults.typeConstructor(this, type)
    }

    override fun validateSimpleTypeArguments(type: SimpleTypeRef) {
        TypeSystemDefaults.validateSimpleTypeArguments(type)
    }

    override fun unwrapType(type: KotlinTypeRef): UnwrappedKotlinType {
        return TypeSystemDefaults.unwrapType(type)
    }

    override fun hasRecursiveBounds(parameter: TypeParameterRef, constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.hasRecursiveBounds(parameter, constructor)
    }

    override fun originalType(type: SimpleTypeRef): SimpleKotlinType {
        return TypeSystemDefaults.originalType(type)
    }

    /**
     * An integer literal type is recognized by its constructor, not by the type itself.
     */
    override fun isIntegerLiteralType(receiver: SimpleTypeRef): Boolean {
        return isIntegerLiteralConstructor(simpleTypeConstructor(receiver))
    }

    override fun parametersCount(constructor: TypeConstructorRef): Int {
        return TypeSystemDefaults.parametersCount(constructor)
    }

    /**
     * Reed-Solomon encoding: fills the last [ecBytes] entries of [toEncode] with the error
     * correction codewords for the data bytes before them.
     */
    fun computeErrorCorrectionBytes(ecBytes: Int, toEncode: IntArray) {
        // Zero error correction bytes and a message with no room for data are both rejected before
        // any polynomial work starts.
        if (ecBytes == 0) {
            throw IllegalArgumentException("No error correction bytes")
        }
        // The array holds the data followed by space for the codewords. With 10 entries and 4 EC
        // bytes, the first 6 are data and the last 4 are overwritten below.
        val dataBytes = toEncode.size - ecBytes
        if (dataBytes <= 0) {
            throw IllegalArgumentException("No data bytes provided")
        }
        val cache = secondary as ArrayList<GaloisPoly>
        val field = primary as GaloisField

        // Extend the cached generator polynomials up to the requested degree
        if (ecBytes >= cache.size) {
            var lastPoly = cache[cache.size - 1]
            var degree = cache.size
            while (degree <= ecBytes) {
                var factor = IntArray(2)
                factor[0] = 1
                factor[1] = field.expTable[degree - 1 + field.generatorBase]
                if (factor[0] == 0) {
                    var firstNonZero = 1
                    while (firstNonZero < 2 && factor[firstNonZero] == 0) {
                        firstNonZero++
                    }
                    if (firstNonZero == 2) {
                        factor = intArrayOf(0)
                    } else {
                        val trimmed = IntArray(2 - firstNonZero)
                        System.arraycopy(factor, firstNonZero, trimmed, 0, 2 - firstNonZero)
                        factor = trimmed
                    }
                }
                val lastField = lastPoly.field
                if (lastField != field) {
                    throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
                }
                val lastCoefficients = lastPoly.coefficients
                // Coefficients are stored highest degree first, so a zero at index 0 means the
                // zero polynomial, and the product is then zero.
                if (lastCoefficients[0] == 0 || factor[0] == 0) {
                    lastPoly = lastField.zero
                } else {
                    // The product has a+b−1 coefficients. Terms that land on the same power are
                    // combined with xor, which is addition in this field.
                    val product = IntArray(lastCoefficients.size + factor.size - 1)
                    for (i in lastCoefficients.indices) {
                        val coefficient = lastCoefficients[i]
                        for (j in factor.indices) {
                            product[i + j] = product[i + j] xor lastField.multiply(coefficient, factor[j])
                        }
                    }
                    lastPoly = GaloisPoly(lastField, product)
                }
                cache.add(lastPoly)
                degree++
            }
        }
        // The cache now holds at least ecBytes+1 polynomials, so this entry is the generator of
        // degree ecBytes.
        val generator = cache[ecBytes]

        // Leading zero coefficients are trimmed so that index 0 holds the highest nonzero term.
        // [0, 0, 5, 7] becomes [5, 7], and all-zero data becomes [0].
        var infoCoefficients = IntArray(dataBytes)
        System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytes)
        if (dataBytes == 0) {
            throw IllegalArgumentException()
        }
        if (dataBytes > 1 && infoCoefficients[0] == 0) {
            var firstNonZero = 1
            while (firstNonZero < dataBytes && infoCoefficients[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == dataBytes) {
                infoCoefficients = intArrayOf(0)
            } else {
                val trimmed = IntArray(dataBytes - firstNonZero)
                System.arraycopy(infoCoefficients, firstNonZero, trimmed, 0, dataBytes - firstNonZero)
                infoCoefficients = trimmed
            }
        }
        if (ecBytes < 0) {
            throw IllegalArgumentException()
        }

        // Shift the data polynomial by the number of error correction bytes
        val infoSize = infoCoefficients.size
        // Appending ecBytes zero coefficients multiplies the data polynomial by x^ecBytes. [5, 7]
        // with 2 EC bytes becomes [5, 7, 0, 0]. Multiplying by 1 leaves each value unchanged.
        val shifted = IntArray(infoSize + ecBytes)
        for (i in 0 until infoSize) {
            shifted[i] = field.multiply(infoCoefficients[i], 1)
        }
        var remainder = GaloisPoly(field, shifted)

        // Divide by the generator polynomial; the remainder holds the error correction bytes
        if (field != generator.field) {
            throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
        }
        val genBytes = generator.coefficients
        if (genBytes[0] == 0) {
            throw IllegalArgumentException("Divide by 0")
        }
        // The coefficient at index size−1−degree is the top term of the generator, which is index
        // 0 once the polynomial is trimmed.
        val leadCoeff = genBytes[genBytes.size - 1 - generator.degree()]
        if (leadCoeff == 0) {
            throw ArithmeticException()
        }
        // The inverse comes from the log tables. Since α^(size−1) = 1, the inverse of α^k is
        // α^(size−1−k). In a field of size 256, α^3 inverts to α^252.
        val inverseLeadCoeff = field.expTable[field.size - field.logTable[leadCoeff] - 1]
        val zero = field.zero
        var quotient = zero
        // Polynomial long division. Each step scales the generator so that its top term equals the
        // remainder's top term, shifts it up by the difference in degree, and xors it away. The
        // loop stops once the remainder's degree drops below the generator's, or once the
        // remainder is zero.
        while (remainder.degree() >= generator.degree()) {
            val sigBytes = remainder.coefficients
            if (sigBytes[0] == 0) {
                break
            }
            val degreeDiff = remainder.degree() - generator.degree()
            val scale = field.multiply(sigBytes[sigBytes.size - 1 - remainder.degree()], inverseLeadCoeff)
            if (degreeDiff < 0) {
                throw IllegalArgumentException()
            }
            val generatorField = generator.field
            val term: GaloisPoly
            if (scale == 0) {
                term = generatorField.zero
            } else {
                // The extra trailing zeros shift the scaled generator up by degreeDiff, which is
                // the same as multiplying it by x^degreeDiff.
                val scaled = IntArray(genBytes.size + degreeDiff)
                for (i in genBytes.indices) {
                    scaled[i] = generatorField.multiply(genBytes[i], scale)
                }
                term = GaloisPoly(generatorField, scaled)
            }
            if (degreeDiff < 0) {
                throw IllegalArgumentException()
            }
            val monomial: GaloisPoly
            if (scale == 0) {
                monomial = zero
            } else {
                // The quotient term scale·x^degreeDiff is accumulated, but only the remainder is
                // written back below.
                val monomialCoefficients = IntArray(degreeDiff + 1)
                monomialCoefficients[0] = scale
                monomial = GaloisPoly(field, monomialCoefficients)
            }
            quotient = quotient.addOrSubtract(monomial)
            remainder = remainder.addOrSubtract(term)
        }

        // The remainder can have fewer than ecBytes coefficients when its top terms cancel, so it
        // is right-aligned with zeros in front. With 4 EC bytes and the remainder [3, 9], the last
        // four slots become 0, 0, 3, 9.
        val residual = arrayOf(quotient, remainder)[1].coefficients
        val zeroPadding = ecBytes - residual.size
        for (i in 0 until zeroPadding) {
            toEncode[dataBytes + i] = 0
        }
        System.arraycopy(residual, 0, toEncode, dataBytes + zeroPadding, residual.size)
    }

    override fun captureStatus(captured: CapturedTypeRef): CaptureStatusValue {
        return TypeSystemDefaults.captureStatus(captured)
    }

    override fun typeAttributes(type: KotlinTypeRef): TypeAttributesRef {
        return TypeSystemDefaults.typeAttributes(type)
    }

    /**
     * The failure is handed to the listener together with the parser. Anything the listener throws
     * goes to RuntimeHelpers.throwIfFatal, and if that returns, it is only printed, so it does not
     * leave this callback.
     */
    override fun onFailure(call: HttpCall, e: IOException) {
        try {
            (primary as ResponseListener).onError(secondary as RequestParser, e)
        } catch (t: Throwable) {
            RuntimeHelpers.throwIfFatal(t)
            t.printStackTrace()
        }
    }

    /**
     * Parsing happens before any result is delivered. A parse failure goes to onError and returns,
     * so onResult only ever receives a parsed response. A throw from onResult is printed and never
     * turned into an onError call.
     */
    override fun onResponse(call: HttpCall, response: HttpResponse) {
        val caller = primary as ResponseListener
        val callback = secondary as RequestParser
        val parsed: ParsedResponse
        try {
            parsed = callback.parse(response)
        } catch (e: Throwable) {
            RuntimeHelpers.throwIfFatal(e)
            try {
                caller.onError(callback, e)
            } catch (error: Throwable) {
                RuntimeHelpers.throwIfFatal(error)
                error.printStackTrace()
            }
            return
        }

        try {
            caller.onResult(callback, parsed)
        } catch (t: Throwable) {
            RuntimeHelpers.throwIfFatal(t)
            t.printStackTrace()
        }
    }

    override fun withNullability(type: SimpleTypeRef, nullable: Boolean): SimpleKotlinType {
        return TypeSystemDefaults.withNullability(type, nullable)
    }

    override fun lowerBound(flexible: FlexibleKotlinType): SimpleKotlinType {
        return TypeSystemDefaults.lowerBound(flexible)
    }

    override fun isIntersectionConstructor(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isIntersectionConstructor(constructor)
    }

    /**
     * Only flexible types are checked. Any other type passes with no work done.
     */
    override fun checkFlexibleType(receiver: KotlinTypeRef) {
        val flexible = asFlexibleType(receiver)
        if (flexible != null) {
            checkFlexible(flexible)
        }
    }

    override fun isNothingConstructor(constructor: TypeConstructorRef): Boolean {
        return TypeSystemDefaults.isNothingConstructor(constructor)
    }

    /**
     * Loads the class for [classId] through the class loader and reads it as a Kotlin class.
     */
    fun findClass(classId: ClassIdentifier): ClassLookupResult? {
        // Nested classes use '$' in JVM binary names, so the relative name Outer.Inner in package
        // a.b loads as "a.b.Outer$Inner". In the root package it loads as "Outer$Inner".
        val relativeName = classId.relativeClassName().asString().replace('.', '$')
        val className = if (!classId.packageFqName().isRoot()) {
            "${classId.packageFqName()}.$relativeName"
        } else {
            relativeName
        }
        // The result is null when the loader cannot supply the class or when the reader does not
        // accept the loaded class.
        val loadedClass = RuntimeHelpers.tryLoadClass(primary as ClassLoader, className)
        if (loadedClass != null) {
            val kotlinClass = ReflectClassReader.create(loadedClass)
            if (kotlinClass != null) {
                return ClassLookupResult(kotlinClass, 19)
            }
        }
        return null
    }

    override fun original(type: DefinitelyNotNullTypeRef): SimpleKotlinType {
        return TypeSystemDefaults.original(type)
    }

    override fun supertypePolicy(type: SimpleTypeRef): SupertypePolicy {
        return TypeSystemDefaults.supertypePolicy(this, type)
    }

    override fun argumentListSize(list: TypeArgumentListRef): Int {
        return TypeSystemDefaults.argumentListSize(this, list)
    }

    override fun capturedProjection(constructor: CapturedConstructorRef): TypeArgumentRef {
        return TypeSystemDefaults.capturedProjection(constructor)
    }

    /**
     * For kind 12, the nine matrix entries in primary are written in order, each followed by a
     * space, and a null matrix skips them. Other kinds use the inherited toString.
     */
    override fun toString(): String {
        when (kind) {
            12 -> {
                val matrix = primary as ValueMatrix?
                var s = "[ "
                if (matrix != null) {
                    for (i in 0 until 9) {
                        s = CompatUtils.newBuilder(s).append(matrix.entries[i]).append(" ").toString()
                    }
                }
                return TextBuilders.start(s, "] ").append(matrix).toString()
            }
            else -> return super.toString()
        }
    }

    override fun createFlexibleType(lowerBound: SimpleTypeRef, upperBound: SimpleTypeRef): UnwrappedKotlinType {
        return TypeSystemDefaults.createFlexibleType(this, lowerBound, upperBound)
    }

    /**
     * Builds a function signature with [block] and stores its predefined info under
     * "internalName.jvmDescriptor".
     */
    fun addMethodDescriptor(
        name: String,
        block: (FunctionSignatureBuilder) -> Unit
    ) {
        // The block fills in the builder before the parameters and the return type are read. The
        // descriptor key is internal name + "." + function name + "(" + parameters + ")" + return
        // type. A return type longer than one character is wrapped as L…; and a single-character
        // one is kept as is. For example, "java/lang/String" with length, no parameters and "I"
        // gives "java/lang/String.length()I".
        val signatures = (secondary as SignatureEnhancementStore).signatures
        val signatureBuilder = FunctionSignatureBuilder(this, name)
        block(signatureBuilder)
        val parameters = signatureBuilder.parameters

        val parameterTypes: List<String> = parameters.map { it.first }

        val returnType: String = signatureBuilder.returnType.first
        val functionName = signatureBuilder.functionName

        val methodSignature: String = StringBuilder()
            .append(functionName)
            .append('(')
            .append(parameterTypes.joinToString(separator = "", transform = DescriptorTransforms.PARAMETER))
            .append(')')
            .append(if (returnType.length > 1) TextConcat.concat("L", returnType, ';') else returnType)
            .toString()

        val internalName = primary as String
        val finalTypeDescriptor = "$internalName.$methodSignature"

        val returnInfo = signatureBuilder.returnType.second
        // Assigning to an existing key replaces the earlier info.
        signatures[finalTypeDescriptor] = PredefinedFunctionInfo(
            returnInfo,
            parameters.map { it.second }
        )
    }

    override fun getArgument(type: KotlinTypeRef, index: Int): TypeArgumentRef {
        return TypeSystemDefaults.getArgument(type, index)
    }

    /**
     * Finds the backend factory class registered for [name] in the service meta-data and
     * instantiates it, or returns `null`.
     */
    fun findBackendFactory(name: String): CctBackendFactory? {
        // The factory map is built once from the meta-data of the TransportBackendDiscovery
        // service and cached in primary. A missing package manager, an unknown service or no
        // meta-data all give an empty map. That empty map is cached too, so later calls return
        // null without asking the package manager again.
        if (primary == null) {
            val context = secondary as Context
            val metaData: BaseBundle? = try {
                val packageManager = context.packageManager
                if (packageManager != null) {
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java),
                        PackageManager.GET_META_DATA
                    )
                    serviceInfo?.metaData
                } else {
                    null
                }
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val factories: Map<String, String>
            if (metaData == null) {
                factories = Collections.emptyMap()
            } else {
                val result = HashMap<String, String>()
                // Only string values under keys starting with "backend:" count. Each
                // comma-separated name in the value maps to the part of the key after that prefix,
                // so "backend:p.F" = "a, b" maps both a and b to p.F.
                for (key in metaData.keySet()) {
                    val rawValue = metaData.get(key)
                    if (rawValue is String && key.startsWith("backend:")) {
                        for (segment in rawValue.split(",")) {
                            // Characters up to and including space are trimmed from both ends, and
                            // empty pieces are skipped, so "a,,b" yields only a and b.
                            val value = segment.trim { it <= ' ' }
                            if (!value.isEmpty()) {
                                result[value] = key.substring("backend:".length)
                            }
                        }
                    }
                }
                factories = result
            }
            primary = factories
        }
        val className = (primary as Map<*, *>)[name] as String? ?: return null
        try {
            // The class is created through its no-argument constructor. Each of the reflection
            // failures caught below ends in the null return.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            StringBuilder("Class ").append(className).append(" is not found.")
        } catch (e: IllegalAccessException) {
            StringBuilder("Could not instantiate ").append(className).append(".")
        } catch (e: InstantiationException) {
            StringBuilder("Could not instantiate ").append(className).append(".")
        } catch (e: NoSuchMethodException) {
            "Could not instantiate ".plus(className)
        } catch (e: InvocationTargetException) {
            "Could not instantiate ".plus(className)
        }
        return null
    }

    override fun argumentType(argument: TypeArgumentRef): UnwrappedKotlinType {
        return TypeSystemDefaults.argumentType(argument)
    }

    /**
     * Each metadata object becomes one assignment, and each uses only the first affected parameter
     * key. A JSONException from any entry, such as a missing rolloutId, variantId or
     * affectedParameterKeys, is wrapped in a ConfigException and stops the whole parse.
     */
    @Throws(ConfigException::class)
    fun parseRolloutsState(configsJson: ConfigContainer): RolloutsStateResult {
        val rolloutsMetadata: JSONArray = configsJson.rolloutMetadata
        val templateVersion = configsJson.templateVersion
        val activeRollouts = HashSet<Any?>()
        var i = 0
        while (i < rolloutsMetadata.length()) {
            try {
                val rolloutAssignment = rolloutsMetadata.getJSONObject(i)
                val rolloutId = rolloutAssignment.getString("rolloutId")
                val affectedKeys = rolloutAssignment.getJSONArray("affectedParameterKeys")
                if (affectedKeys.length() > 1) {
                    String.format(
                        "Rollout has multiple affected parameter keys.Only the first key will be included in RolloutsState. rolloutId: %s, affectedParameterKeys: %s",
                        rolloutId,
                        affectedKeys
                    )
                }

                // An empty key array gives the key "" instead of throwing.
                val affectedParameterKey = affectedKeys.optString(0, "")
                val activeConfigs = (primary as ConfigCacheClient).current()
                var defaultValue: String? = null
                var localFrcParameterValue: String?
                if (activeConfigs != null) {
                    // getString throws when the key is absent. That is turned into null, which
                    // triggers the fallback to the default configs.
                    localFrcParameterValue = try {
                        activeConfigs.configs.getString(affectedParameterKey)
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    localFrcParameterValue = null
                }
                if (localFrcParameterValue == null) {
                    val defaultConfigs = (secondary as ConfigCacheClient).current()
                    if (defaultConfigs != null) {
                        try {
                            defaultValue = defaultConfigs.configs.getString(affectedParameterKey)
                        } catch (e: JSONException) {
                        }
                    }
                    // The fallback order is the active value, then the default value, then "". A
                    // key that is missing from the active configs but holds "x" in the defaults
                    // gives "x".
                    localFrcParameterValue = if (defaultValue != null) defaultValue else ""
                }
                val builder = RolloutAssignmentBuilder()
                if (rolloutId == null) {
                    throw NullPointerException("Null rolloutId")
                }
                builder.rolloutId = rolloutId
                val variantId = rolloutAssignment.getString("variantId")
                if (variantId == null) {
                    throw NullPointerException("Null variantId")
                }
                builder.variantId = variantId
                if (affectedParameterKey == null) {
                    throw NullPointerException("Null parameterKey")
                }
                builder.parameterKey = affectedParameterKey
                builder.parameterValue = localFrcParameterValue
                builder.templateVersion = templateVersion
                builder.presenceFlags = builder.presenceFlags or 1
                activeRollouts.add(builder.build())
                i++
            } catch (jsonException: JSONException) {
                throw ConfigException(
                    "Exception parsing rollouts metadata to create RolloutsState.", jsonException
                )
            }
        }
        return RolloutsStateResult(activeRollouts)
    }

    override fun isStarProjection(argument: TypeArgumentRef): Boolean {
        return TypeSystemDefaults.isStarProjection(argument)
    }

    /**
     * For kind 28, the pager applies the insets first. If they are not consumed, the same insets
     * go to every child, and the smallest value each child returns is kept for each side. If the
     * top inset is 48 and one child returns 0 for the top while another returns 48, the pager
     * reports 0. Every child receives the full insets, not what an earlier child left over.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            28 -> {
                var applied = ViewCompat.onApplyWindowInsets(view, insets)
                if (!applied.isConsumed) {
                    // The Rect is reset from the current insets on every pass, so values from
                    // earlier calls never carry over into the minimums.
                    val rect = primary as Rect
                    rect.left = applied.systemWindowInsetLeft
                    rect.top = applied.systemWindowInsetTop
                    rect.right = applied.systemWindowInsetRight
                    rect.bottom = applied.systemWindowInsetBottom
                    val pager: ViewGroup = secondary as ViewPager
                    val childCount = pager.childCount
                    for (i in 0 until childCount) {
                        // Keep the smallest inset any child consumed
                        val childInsets = ViewCompat.dispatchApplyWindowInsets(pager.getChildAt(i), applied)
                        rect.left = Math.min(childInsets.systemWindowInsetLeft, rect.left)
                        rect.top = Math.min(childInsets.systemWindowInsetTop, rect.top)
                        rect.right = Math.min(childInsets.systemWindowInsetRight, rect.right)
                        rect.bottom = Math.min(childInsets.systemWindowInsetBottom, rect.bottom)
                    }
                    applied = applied.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom)
                }
                return applied
            }
            else -> {
                // For other kinds, this is the bottom sheet handler. It records the top inset,
                // then rebuilds the padding from the initial padding plus the system bar insets,
                // swapping start and end in RTL. In LTR with start padding 16 and a left inset of
                // 24, the left padding becomes 40.
                val initialPadding = secondary as InitialPadding
                val start = initialPadding.start
                val callback = primary as BottomSheetInsetsCallback
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val gestureInsets = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
                val behavior = callback.behavior
                behavior.insetTop = systemBars.top
                val isRtl = ViewHelpers.isLayoutRtl(view)
                var paddingBottom = view.paddingBottom
                var paddingLeft = view.paddingLeft
                var paddingRight = view.paddingRight
                val padBottom = behavior.paddingBottomSystemWindowInsets
                if (padBottom) {
                    behavior.insetBottom = insets.systemWindowInsetBottom
                    // The bottom padding is the stored bottom inset plus the initial bottom
                    // padding, so it is recomputed from the initial value each time and never
                    // grows across repeated passes.
                    paddingBottom = behavior.insetBottom + initialPadding.bottom
                }
                val end = initialPadding.end
                if (behavior.paddingLeftSystemWindowInsets) {
                    paddingLeft = (if (isRtl) end else start) + systemBars.left
                }
                if (behavior.paddingRightSystemWindowInsets) {
                    paddingRight = (if (!isRtl) end else start) + systemBars.right
                }
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                var changed = false
                // Each margin is written only when its flag is set and its value differs, and the
                // layout params are reassigned only if something changed. Setting layout params
                // requests a new layout.
                if (behavior.marginLeftSystemWindowInsets && layoutParams.leftMargin != systemBars.left) {
                    layoutParams.leftMargin = systemBars.left
                    changed = true
                }
                if (behavior.marginRightSystemWindowInsets && layoutParams.rightMargin != systemBars.right) {
                    layoutParams.rightMargin = systemBars.right
                    changed = true
                }
                if (behavior.marginTopSystemWindowInsets && layoutParams.topMargin != systemBars.top) {
                    layoutParams.topMargin = systemBars.top
                    changed = true
                }
                if (changed) {
                    view.layoutParams = layoutParams
                }
                view.setPadding(paddingLeft, view.paddingTop, paddingRight, paddingBottom)
                val handlesGestureInsets = callback.handlesGestureInsets
                if (handlesGestureInsets) {
                    behavior.gestureInsetBottom = gestureInsets.bottom
                }
                // The peek height is recomputed only when a bottom inset or a gesture inset was
                // stored on this pass. The insets are returned unconsumed, so children still
                // receive them.
                if (padBottom || handlesGestureInsets) {
                    behavior.updatePeekHeight()
                }
                return insets
            }
        }
    }

    /**
     * The file is resolved lazily under the holder's monitor, with a second null check so that
     * only the first caller builds it. The name includes the app's persistence key, so each app
     * instance gets its own file.
     */
    fun getInstallationFile(): File {
        if (primary == null) {
            synchronized(this) {
                if (primary == null) {
                    val app = secondary as HostApp
                    app.checkNotDeleted()
                    val filesDir = app.applicationContext.filesDir
                    val name = "PersistedInstallation." + app.persistenceKey() + ".json"
                    primary = File(filesDir, name)
                }
            }
        }
        return primary as File
    }

    /**
     * Intersects the given types; error types give an error type and flexible types give a
     * flexible intersection of the lower and upper bounds.
     */
    override fun intersectTypes(list: ArrayList<*>): UnwrappedKotlinType {
        // An empty list fails the check, and a single type is returned unchanged. Otherwise, any
        // error type produces an error type that names the whole list. All simple types produce
        // their plain intersection. Any flexible type produces a flexible type whose lower bound
        // intersects the lower bounds and whose upper bound intersects the upper bounds from
        // CommonHelpers.upperBoundOf.
        val size = list.size
        check(size != 0) { "Expected some types" }

        if (size == 1) {
            return list.single() as UnwrappedKotlinType
        } else {
            var hasErrorType = false
            var hasFlexible = false
            val newInputTypes = ArrayList<SimpleKotlinType>(list.size)

            for (type in list) {
                val inputType = type as UnwrappedKotlinType
                hasErrorType = hasErrorType || ErrorTypeChecks.isError(inputType)

                // A flexible input contributes its lower bound to the lower intersection, and a
                // simple input contributes itself. Any other kind of type throws.
                val outputType = when (inputType) {
                    is SimpleKotlinType -> inputType
                    is FlexibleKotlinType -> {
                        hasFlexible = true
                        inputType.lowerBound
                    }
                    else -> throw UnmatchedBranchException(0)
                }
                newInputTypes.add(outputType)
            }

            return when {
                hasErrorType -> {
                    ErrorTypeFactory.createErrorType(ErrorTypeKindRef.INTERSECTION_OF_ERROR_TYPES, list.toString())
                }
                !hasFlexible -> {
                    TypeIntersection.intersect(newInputTypes)
                }
                else -> {
                    // The upper bounds are taken from the original list, because newInputTypes now
                    // holds only lower bounds.
                    val upperTypes = list.map { CommonHelpers.upperBoundOf(it as UnwrappedKotlinType) }

                    FlexibleTypeFactory.flexibleType(
                        TypeIntersection.intersect(newInputTypes),
                        TypeIntersection.intersect(upperTypes)
                    )
                }
            }
        }
    }
}
