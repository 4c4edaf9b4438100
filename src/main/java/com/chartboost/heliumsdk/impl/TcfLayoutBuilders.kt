/*
 * Turns TCF data into the cards and rows of the consent layers. Purposes and special features
 * become TcfItemModel cards, a vendor gets a card plus detail rows, and storage facts become one
 * grouped row. The first-layer builder puts cards under stacks by matching each stack's integer
 * ids against the cards' string ids, and lists the cards no stack holds after the stack rows. Both
 * layer builders read their switches from the tcf2 settings, where a missing setting leaves the
 * switches shown. Labels are reached by casting the parts of a TaggedTriple.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.AdTechProvider
import com.usercentrics.sdk.models.settings.`ServicesIdStrategy$Companion`
import com.usercentrics.sdk.services.tcf.interfaces.IdAndName
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFPurpose
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialFeature
import com.usercentrics.sdk.services.tcf.interfaces.TCFStack
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import com.usercentrics.sdk.v2.settings.data.ConsentDisclosureObject
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization
import com.usercentrics.tcf.core.model.gvl.VendorUrl

object ServiceIdStrategies {
    @JvmField val Companion = `ServicesIdStrategy$Companion`()
}

/**
 * Separate wrapper types for purposes and special features let TcfItemModel offer one constructor
 * for each source.
 */
class TcfPurposeEntry(@JvmField val purpose: TCFPurpose)
class TcfSpecialFeatureEntry(@JvmField val feature: TCFSpecialFeature)
class StackWrapper(@JvmField val stack: TCFStack)
/**
 * The initializer runs once, on the first read of value, and later reads reuse its result;
 * Kotlin's default lazy is synchronized, so concurrent first reads still compute it only once.
 */
class LazyHolder<T>(initializer: () -> T) {
    val value: T by lazy(initializer)
}

object TcfItemMappings {
    /**
     * The entries keep the order of data.purposes, and mapSpecialFeatures below likewise keeps the
     * order of data.specialFeatures.
     */
    @JvmStatic
    fun mapPurposes(data: TCFData): List<TcfPurposeEntry> = data.purposes.map(::TcfPurposeEntry)

    @JvmStatic
    fun mapSpecialFeatures(data: TCFData): List<TcfSpecialFeatureEntry> = data.specialFeatures.map(::TcfSpecialFeatureEntry)

    /** Each category with the services whose category slug is its slug, in the given orders. */
    @JvmStatic
    fun mapCategories(categories: List<ServiceCategory>, services: List<ServiceModel>): ArrayList<CategoryGroup> =
        categories.mapTo(ArrayList()) { category -> CategoryGroup(category, services.filter { it.categorySlug == category.slug }) }
}

/**
 * A purpose, special feature or vendor card. [legitimateInterest]: the item has a legitimate-interest basis that is shown;
 * [showToggle]: the card carries its own consent switch. A missing consent counts as false, a missing legitimate-interest
 * consent as true.
 */
class TcfItemModel(
    @JvmField val id: String, @JvmField val title: String?, @JvmField val description: String?, @JvmField val illustrations: List<String>?,
    @JvmField val vendorCount: Int, @JvmField val consent: Boolean, @JvmField val legitimateInterestConsent: Boolean,
    @JvmField val legitimateInterest: Boolean, @JvmField val showToggle: Boolean
) {
    /**
     * Example: consent null, legitimateInterestConsent null, showLegitimateInterestToggle true and
     * legitimateInterestEnabled false give consent false, legitimateInterestConsent true and
     * legitimateInterest false, because both flags must hold for the basis to be shown.
     */
    constructor(entry: TcfPurposeEntry, showToggle: Boolean, legitimateInterestEnabled: Boolean) : this(
        entry.purpose.id.toString(), entry.purpose.name, entry.purpose.purposeDescription, entry.purpose.illustrations,
        entry.purpose.numberOfVendors, entry.purpose.consent ?: false, entry.purpose.legitimateInterestConsent ?: true,
        legitimateInterestEnabled && entry.purpose.showLegitimateInterestToggle, showToggle
    )

    /**
     * A special feature has no legitimate-interest basis, so both of those fields are false, and
     * buildToggles gives it only the consent switch.
     */
    constructor(entry: TcfSpecialFeatureEntry, showToggle: Boolean) : this(
        entry.feature.id.toString(), entry.feature.name, entry.feature.purposeDescription, entry.feature.illustrations,
        entry.feature.numberOfVendors, entry.feature.consent ?: false, false, false, showToggle
    )
}

class TcfFirstLayerBuilder(
    @JvmField val settings: UsercentricsSettings, @JvmField val tcfData: TCFData, @JvmField val theme: Theme,
    @JvmField val categories: List<ServiceCategory>, @JvmField val services: List<ServiceModel>
) {
    /**
     * The `!= true` test treats a null tcf2 block and a null flag alike, so switches are shown
     * unless firstLayerHideToggles is exactly true.
     */
    @JvmField val togglesEnabled = settings.tcf2?.firstLayerHideToggles != true
    @JvmField val legitimateInterestEnabled = settings.tcf2?.hideLegitimateInterestToggles != true
    /**
     * The stacks are wrapped on the first read of stacks.value and reused afterwards. buildStack
     * compares each id's toString with a row id, since TcfItemModel ids are the ids turned into
     * text.
     */
    @JvmField val stacks = LazyHolder { tcfData.stacks.map(::StackWrapper) }

    /** A stack row holding the rows whose ids the stack lists. */
    fun buildStack(wrapper: StackWrapper, ids: List<Int>, rows: List<TcfItemModel>): StackRow =
        StackRow(wrapper.stack.id, wrapper.stack.name, wrapper.stack.description, rows.filter { row -> ids.any { it.toString() == row.id } })

    /** The stack rows, then the rows no stack holds. */
    fun buildSection(title: String?, rows: List<TcfItemModel>, stackRows: List<StackRow>): LayoutSection =
        LayoutSection(title, stackRows + rows.filter { row -> stackRows.none { row in it.items } }, null)
}

class TcfSecondLayerBuilder(
    @JvmField val settings: UsercentricsSettings, @JvmField val tcfData: TCFData, @JvmField val translations: LegalBasisLocalization,
    @JvmField val theme: Theme, @JvmField val categories: List<ServiceCategory>, @JvmField val services: List<ServiceModel>,
    @JvmField val labels: TaggedTriple, @JvmField val controllerId: String, @JvmField val adTechProviders: List<AdTechProvider>
) {
    /**
     * Shown unless secondLayerHideToggles is exactly true; a missing tcf2 block leaves the
     * switches on.
     */
    @JvmField val togglesEnabled = settings.tcf2?.secondLayerHideToggles != true
    @JvmField val legitimateInterestEnabled = settings.tcf2?.hideLegitimateInterestToggles != true

    /** The consent switch and, when legitimate interest is enabled and the item has it, the legitimate-interest switch. */
    fun buildToggles(item: TcfItemModel): ArrayList<TcfToggle> {
        // labels.second must be an ObjectTriple whose first part is GeneralLabels; otherwise the
        // casts throw ClassCastException.
        val general = (labels.second as ObjectTriple).first as GeneralLabels
        // The consent switch always comes first and is built with false as its middle argument,
        // where the legitimate-interest switch uses true.
        val toggles = arrayListOf(TcfToggle(general.consentLabel, false, item.consent))
        // Both the settings flag and the item's flag must hold. For example, a special-feature
        // card (legitimateInterest false) gets only one switch even when legitimate interest is
        // enabled.
        if (legitimateInterestEnabled && item.legitimateInterest) {
            toggles.add(TcfToggle(general.legitimateInterestLabel, true, item.legitimateInterestConsent))
        }
        return toggles
    }

    /**
     * The consent is combined with this builder's translations and controller id.
     */
    fun buildConsentDetails(consent: ServiceConsent): ConsentDetails = ConsentDetails(translations, controllerId, consent)
}

class VendorConsentState(@JvmField val consent: Boolean, @JvmField val legitimateInterestConsent: Boolean, @JvmField val vendor: TCFVendor)

/** The vendor card and the detail rows taken from the vendor's own data; a row only when it has something to list. */
class VendorDetailsBuilder(state: VendorConsentState, @JvmField val settings: UsercentricsSettings, @JvmField val labels: TaggedTriple) {
    @JvmField val vendor: TCFVendor = state.vendor
    /**
     * The vendor card has no description or illustrations, a vendor count of 0 and no switch of
     * its own. Its legitimateInterest is true when the vendor lists any legitimate-interest
     * purposes.
     */
    @JvmField val item = TcfItemModel(
        vendor.id.toString(), vendor.name, null, null, 0, state.consent, state.legitimateInterestConsent,
        vendor.legitimateInterestPurposes.isNotEmpty(), false
    )
    /**
     * Property initializers run in declaration order, so general must stay above the rows that
     * read it; moved below them, listRow would get an uninitialized general.
     */
    private val general = legalBasisLabels()
    @JvmField val purposesRow = listRow(general.purposesLabel, vendor.purposes)
    @JvmField val legitimateInterestRow = listRow(general.legitimateInterestLabel, vendor.legitimateInterestPurposes)
    @JvmField val specialPurposesRow = listRow(general.specialPurposesLabel, vendor.specialPurposes)
    @JvmField val featuresRow = listRow(general.featuresLabel, vendor.features)
    @JvmField val specialFeaturesRow = listRow(general.specialFeaturesLabel, vendor.specialFeatures)
    @JvmField val dataCategoriesRow = listRow(general.dataCategoriesLabel, vendor.dataCategories)
    /**
     * The row exists only when dataRetentionDays is set. For example, 30 with a days label of
     * "days" gives the text "30 days". labels.third must be StorageLabels.
     */
    @JvmField val retentionRow = vendor.dataRetentionDays?.let { DetailRow(general.retentionLabel, TextContent("$it ${(labels.third as StorageLabels).days}")) }

    fun legalBasisLabels(): GeneralLabels = (labels.second as ObjectTriple).first as GeneralLabels

    /**
     * An empty list gives null, so no row is shown; otherwise the entry names are listed in the
     * vendor's order.
     */
    private fun listRow(label: String?, entries: List<IdAndName>): DetailRow? =
        if (entries.isEmpty()) null else DetailRow(label, ListContent(entries.map { it.name }))
}

object VendorUrls {
    /** The vendor's URL entry for the settings language, else for English, else the first, else null. */
    @JvmStatic
    fun find(vendor: TCFVendor, settings: UsercentricsSettings): VendorUrl? {
        val urls = vendor.urls
        // Example: with language "DE" and URLs for en and de, the de entry is picked, since the
        // comparison ignores case. With neither the language nor en present, the first entry is
        // used, and an empty list gives null.
        return urls.firstOrNull { it.langId.equals(settings.language, ignoreCase = true) }
            ?: urls.firstOrNull { it.langId.equals("en", ignoreCase = true) } ?: urls.firstOrNull()
    }
}

object VendorComparators {
    /**
     * Names that differ only in case compare as equal.
     */
    @JvmField val DEFAULT: Comparator<TCFVendor> = Comparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
}

class StorageInfo(
    @JvmField val maxAgeSeconds: Long?, @JvmField val usesNonCookieAccess: Boolean?, @JvmField val disclosureUrl: String?,
    @JvmField val deviceStorage: ConsentDisclosureObject?, @JvmField val usesCookies: Boolean, @JvmField val cookieRefresh: Boolean?,
    @JvmField val labels: StorageLabels
)

/** [flag] is kept as given. */
class StorageRowFormatter(@JvmField val kind: Int, @JvmField val info: StorageInfo, @JvmField val flag: Boolean) {
    /** A row of the known storage facts, null when none is known. */
    fun buildRow(): DetailRow? {
        val labels = info.labels
        // Facts are added in a fixed order: max age, cookie use, cookie refresh, non-cookie
        // access, then the disclosure URL.
        val facts = ArrayList<DetailRow>()
        info.maxAgeSeconds?.let { facts.add(DetailRow(labels.maxAge, TextContent("$it ${labels.seconds}"))) }
        // Cookie refresh is reported only when cookies are used, so a cookieRefresh value is
        // dropped when usesCookies is false.
        if (info.usesCookies) {
            facts.add(DetailRow(labels.usesCookies, TextContent(labels.yes)))
            info.cookieRefresh?.let { facts.add(DetailRow(labels.cookieRefresh, TextContent(if (it) labels.yes else labels.no))) }
        }
        info.usesNonCookieAccess?.let { facts.add(DetailRow(labels.nonCookieAccess, TextContent(if (it) labels.yes else labels.no))) }
        // A null, empty or whitespace-only URL adds no row.
        info.disclosureUrl?.takeUnless { it.isBlank() }?.let { facts.add(DetailRow(labels.disclosureUrl, LinkContent(it))) }
        // Example: maxAgeSeconds 3600, usesCookies false, usesNonCookieAccess null and
        // disclosureUrl "  " leave a single max-age fact, wrapped under the storage title.
        return if (facts.isEmpty()) null else DetailRow(labels.title, StorageContent(facts))
    }
}
