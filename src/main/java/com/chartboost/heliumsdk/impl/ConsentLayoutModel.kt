/*
 * Plain data types that make up a consent layout, plus the few rules for building them. A
 * ConsentLayout holds a theme, UI labels and a first layer of header, buttons and sections. The
 * second layer is a triple of header, button layout and tabs. Sections hold rows, mostly
 * SectionItems, whose secondary constructors derive ids, titles and switch states from categories,
 * TCF items and services. Service details are ServiceContent objects whose rows pair a label with
 * one RowContent kind. LayoutLink, LanguageOption and SortComparators decide which links show and
 * how languages are named and ordered.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.v2.settings.data.ConsentDisclosureObject
import com.usercentrics.sdk.v2.settings.data.DpsDisplayFormat
import com.usercentrics.sdk.v2.settings.data.FirstLayerLogoPosition
import com.usercentrics.sdk.v2.settings.data.FirstLayerMobileVariant
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization
import java.util.Locale

// Styles and labels.
class Theme(@JvmField val textColor: String?, @JvmField val backgroundColor: String?, @JvmField val buttons: ButtonThemes?)
/**
 * Per-button styles; StandardLayoutBuilder reads save, denyAll and acceptAll from it and never
 * manageSettings.
 */
class ButtonThemes(@JvmField val acceptAll: Theme?, @JvmField val denyAll: Theme?, @JvmField val save: Theme?, @JvmField val manageSettings: Theme?)
class ButtonLabels(@JvmField val acceptAll: String?, @JvmField val denyAll: String?, @JvmField val manageSettings: String?, @JvmField val save: String?)
/**
 * Only buttons is non-null; the other label groups may be absent. StandardLayoutBuilder fills them
 * from its labels triple and sets kind 16.
 */
class UiLabels(@JvmField val general: GeneralLabels?, @JvmField val service: ServiceLabels?, @JvmField val buttons: ButtonLabels, @JvmField val cookie: CookieLabels?, @JvmField val kind: Int)
class GeneralLabels(
    val consentLabel: String?, val legitimateInterestLabel: String?, val purposesLabel: String?, val specialPurposesLabel: String?,
    val featuresLabel: String?, val specialFeaturesLabel: String?, val dataCategoriesLabel: String?, val retentionLabel: String?
)
class CookieLabels(@JvmField val title: String?)
class StorageLabels(
    @JvmField val title: String?, @JvmField val maxAge: String?, @JvmField val seconds: String?, @JvmField val days: String?,
    @JvmField val usesCookies: String?, @JvmField val cookieRefresh: String?, @JvmField val nonCookieAccess: String?,
    @JvmField val disclosureUrl: String?, @JvmField val yes: String?, @JvmField val no: String?
)

// The layout: theme, labels, first layer and the second layer's (header, buttons, tabs).
class ConsentLayout(@JvmField val theme: Theme?, @JvmField val labels: UiLabels, @JvmField val firstLayer: FirstLayerLayout, @JvmField val secondLayer: TaggedTriple)
/**
 * sections are the first layer's rows; the standard builders put one categories section here, with
 * no details content.
 */
class FirstLayerLayout(@JvmField val variant: FirstLayerMobileVariant, @JvmField val header: LayoutHeader, @JvmField val buttons: ButtonLayout, @JvmField val sections: List<LayoutSection>) {
    // The standard builders use this variant for every first layer.
    companion object { @JvmField val DEFAULT_VARIANT = FirstLayerMobileVariant.SHEET }
}
/**
 * message is never null, and the builder turns a missing message into an empty string. toggle is
 * the opt-out switch shown in the header.
 */
class LayoutHeader(
    @JvmField val title: String?, @JvmField val subtitle: String?, @JvmField val message: String, @JvmField val links: List<LayoutLink>,
    @JvmField val logoPosition: FirstLayerLogoPosition, @JvmField val logoUrl: String?, @JvmField val languages: LanguageSelector?,
    @JvmField val toggle: SectionItem?, @JvmField val closeOnIcon: Boolean?
)

enum class LinkKind { URL, MANAGE_SETTINGS, VENDOR_LIST }
/**
 * For example, a URL link with a privacy label but a blank url is blank, while a MANAGE_SETTINGS
 * link needs only a label.
 */
class LayoutLink(@JvmField val label: String?, @JvmField val url: String?, @JvmField val linkKind: LinkKind, @JvmField val kind: Int) {
    /** A link with no label, or a URL link with no URL, is not shown. */
    fun isBlank(): Boolean = label.isNullOrBlank() || (linkKind == LinkKind.URL && url.isNullOrBlank())
}
/**
 * Builds URL-kind links only; the caller's kind number is carried through unchanged.
 */
object LayoutLinkFactory {
    @JvmStatic
    fun fromUrl(kind: Int, label: String?, url: String?): LayoutLink = LayoutLink(label, url, LinkKind.URL, kind)
}

/**
 * code is a language tag such as "de"; the display name is computed once, when the option is
 * built.
 */
class LanguageOption(@JvmField val code: String) {
    /** The language's name in that language, e.g. "Deutsch" for "de". */
    @JvmField val displayName: String = Locale.forLanguageTag(code).let { it.getDisplayName(it) }
}
/**
 * options are shown in the order given; selected is passed separately from them.
 */
class LanguageSelector(@JvmField val options: List<LanguageOption>, @JvmField val selected: LanguageOption)
/**
 * Orders options by display name, ignoring case: "Deutsch" for de sorts before "English" for en.
 * kind plays no part in comparing.
 */
class SortComparators(@JvmField val kind: Int) : Comparator<LanguageOption> {
    override fun compare(a: LanguageOption, b: LanguageOption): Int = String.CASE_INSENSITIVE_ORDER.compare(a.displayName, b.displayName)
}

/**
 * kind tells buttons apart; the standard builders pass 1 with the accept label, 2 with deny and 4
 * with save.
 */
class LayoutButton(@JvmField val label: String?, @JvmField val kind: Int, @JvmField val style: Theme?)
class PoweredByFooter(@JvmField val text: String, @JvmField val kind: Int)
/**
 * rows groups buttons for layout while buttons lists them flat; the standard builders put the same
 * list in both.
 */
class ButtonLayout(@JvmField val poweredBy: PoweredByFooter?, @JvmField val rows: List<List<LayoutButton>>, @JvmField val buttons: List<LayoutButton>)

interface TabContent
class LayoutTab(@JvmField val title: String?, @JvmField val content: TabContent)
class PurposesTabContent(@JvmField val sections: List<LayoutSection>) : TabContent
class VendorsTabContent(@JvmField val sections: List<LayoutSection>) : TabContent
/**
 * rows is untyped; the standard builders fill it with SectionItems. controllerId, when set,
 * carries a controller id title and value for the section.
 */
class LayoutSection(@JvmField val title: String?, @JvmField val rows: List<Any>, @JvmField val controllerId: ControllerIdInfo?)
class ControllerIdInfo(@JvmField val title: String?, @JvmField val controllerId: String?)
class StackRow(@JvmField val id: Int, @JvmField val title: String?, @JvmField val description: String?, @JvmField val items: List<TcfItemModel>)

/** A row of a section: [toggle] is its own switch, [toggles] the consent/legitimate-interest switches of a TCF item. */
class SectionItem(
    @JvmField val id: String?, @JvmField val title: String?, @JvmField val description: String?, @JvmField val toggle: ToggleState?,
    @JvmField val content: Any?, @JvmField val toggles: List<TcfToggle>?, @JvmField val kind: Int
) {
    /**
     * Row for a category: its slug becomes the id and its label the title, with kind 0. The
     * constructor after it derives the switch: a non-essential category with service A granted and
     * B not is unlocked and off, and one with no services is off too.
     */
    constructor(group: CategoryGroup, toggle: ToggleState?, content: Any?, description: String?, toggles: List<TcfToggle>?) :
        this(group.category.slug, group.category.label, description, toggle, content, toggles, 0)

    /** A category row with its switch: locked for an essential category, on when it is essential or all its services are granted. */
    constructor(group: CategoryGroup, content: Any?, description: String?) :
        this(group, ToggleState(group.category.essential, group.category.essential || (group.services.isNotEmpty() && group.services.all { it.consent.granted })), content, description, null)

    /**
     * Row for a TCF item: a switch only when showToggle is set, never locked, on when the item has
     * consent; no description.
     */
    constructor(item: TcfItemModel, content: Any?, toggles: List<TcfToggle>?) :
        this(item.id, item.title, null, if (item.showToggle) ToggleState(false, item.consent) else null, content, toggles, 0)

    /**
     * Row for a service: id and name become id and title, with no description or TCF toggles;
     * toggle is kept as given, and the standard builders pass null.
     */
    constructor(service: ServiceModel, toggle: ToggleState?, content: Any?) : this(service.id, service.name, null, toggle, content, null, 0)
}
class ToggleState(@JvmField val locked: Boolean, @JvmField val checked: Boolean)
/**
 * legitimateInterest tells a TCF item's legitimate-interest switch apart from its consent switch.
 */
class TcfToggle(@JvmField val label: String?, @JvmField val legitimateInterest: Boolean, @JvmField val checked: Boolean)
class ExamplesContent(@JvmField val label: String?, @JvmField val description: String?, @JvmField val illustrations: List<String>?)
/**
 * count is text rather than a number, so it is shown as given.
 */
class VendorCount(@JvmField val label: String?, @JvmField val count: String)
class PurposeDetails(@JvmField val examples: ExamplesContent, @JvmField val vendors: VendorCount)

// Categories and services (the non-IAB data).
class ServiceCategory(val slug: String, val label: String?, val description: String?, val essential: Boolean)
class ServiceConsent(@JvmField val granted: Boolean)
/**
 * The standard builders leave hidden services out of the services tab. categorySlug,
 * cookieMaxAgeSeconds, usesNonCookieAccess and the storage fields may be null.
 */
class ServiceModel(
    @JvmField val id: String, @JvmField val name: String?, @JvmField val description: String?, @JvmField val categorySlug: String?,
    @JvmField val essential: Boolean, @JvmField val hidden: Boolean, @JvmField val consent: ServiceConsent,
    @JvmField val cookieMaxAgeSeconds: Long?, @JvmField val usesNonCookieAccess: Boolean?,
    @JvmField val deviceStorageDisclosureUrl: String?, @JvmField val deviceStorage: ConsentDisclosureObject?
)
/**
 * A category with its services; an empty services list leaves a non-essential category's switch
 * off.
 */
class CategoryGroup(@JvmField val category: ServiceCategory, @JvmField val services: List<ServiceModel>)
class ServiceList(@JvmField val services: List<ServiceContent>)
class ServiceDetailsContent(@JvmField val content: ServiceContent)
/**
 * All fields but privacyPolicyUrl are required text.
 */
class ProviderInfo(@JvmField val description: String, @JvmField val legalBasis: String, @JvmField val retention: String, @JvmField val privacyPolicyUrl: String?)
class ConsentDetails(@JvmField val controller: ControllerIdInfo, @JvmField val granted: Boolean) {
    // Takes the controller id title from the localization's labels and the granted flag from the
    // service's consent.
    constructor(translations: LegalBasisLocalization, controllerId: String?, consent: ServiceConsent) :
        this(ControllerIdInfo(translations.`getLabels$usercentrics_release`().controllerIdTitle, controllerId), consent.granted)
}

/** Details of a service, vendor or provider; the slots a caller leaves null are not known for it. */
class ServiceContent(
    @JvmField val id: String?, @JvmField val name: String?, @JvmField val rows: List<DetailRow>?, @JvmField val description: String?,
    @JvmField val categoryLabel: String?, @JvmField val dataPurposes: List<String>?, @JvmField val technologies: List<String>?,
    @JvmField val dataCollected: List<String>?, @JvmField val legalBasis: List<String>?, @JvmField val processingCompany: String?,
    @JvmField val location: String?, @JvmField val retention: String?, @JvmField val provider: ProviderInfo?,
    @JvmField val privacyPolicyUrl: String?, @JvmField val cookiePolicyUrl: String?, @JvmField val dataRecipients: List<String>?,
    @JvmField val format: DpsDisplayFormat?, @JvmField val consent: ConsentDetails?, @JvmField val readOnly: Boolean, @JvmField val kind: Int
) {
    /**
     * Copies id, name and description from the service. The storage row is wrapped so a null row
     * gives an empty list, not null, and every other detail slot stays null.
     */
    constructor(service: ServiceModel, storage: DetailRow?, readOnly: Boolean, format: DpsDisplayFormat?, consent: ConsentDetails?, kind: Int) :
        this(service.id, service.name, listOfNotNull(storage), service.description, null, null, null, null, null, null, null, null, null,
            null, null, null, format, consent, readOnly, kind)
}

// Detail rows: a label and its content.
class DetailRow(@JvmField val label: String?, @JvmField val content: RowContent)
/**
 * Content of a DetailRow; each implementation below is one way of showing it.
 */
interface RowContent
class TextContent(@JvmField val text: String?) : RowContent
class ListContent(@JvmField val items: List<String>) : RowContent
class LinkContent(@JvmField val url: String) : RowContent
class CountriesContent(@JvmField val text: String) : RowContent
/**
 * Storage facts as nested label and content rows.
 */
class StorageContent(@JvmField val facts: List<DetailRow>) : RowContent
