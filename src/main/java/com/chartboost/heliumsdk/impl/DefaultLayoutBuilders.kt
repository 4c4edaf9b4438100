/*
 * Turns settings, theme, labels and services data into a complete ConsentLayout. build assembles
 * the first layer from a header, one button layout and a categories section. It then builds the
 * second layer from a header, the same button layout and two tabs: categories with their service
 * lists, and the visible services. header serves both layers, and details makes the read-only
 * service content for both tabs.
 */
package com.chartboost.heliumsdk.impl

import com.usercentrics.sdk.v2.settings.data.FirstLayerCloseOption
import com.usercentrics.sdk.v2.settings.data.FirstLayerLogoPosition
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization

/**
 * The default and opt-out layouts, from the settings' own labels. Rows carry no switches; the opt-out layout adds one
 * switch (its state [optedOut]) and a save button in place of accept and deny. [optedOut] is null for the default layout.
 */
abstract class StandardLayoutBuilder(
    @JvmField val settings: UsercentricsSettings, @JvmField val theme: Theme, @JvmField val labels: ObjectTriple?,
    @JvmField val legalBasis: LegalBasisLocalization, @JvmField val controllerId: String?,
    @JvmField val categories: List<ServiceCategory>, @JvmField val services: List<ServiceModel>, private val optedOut: Boolean?
) {
    fun build(): ConsentLayout {
        val texts = settings.labels
        // theme.buttons must be set: the non-null cast throws when it is null.
        val styles = theme.buttons as ButtonThemes
        // A non-null optedOut, even false, selects the single save button; otherwise deny comes
        // before accept.
        val buttons = if (optedOut != null) {
            listOf(LayoutButton(texts.btnSave, 4, styles.save))
        } else {
            listOf(LayoutButton(texts.btnDeny, 2, styles.denyAll), LayoutButton(texts.btnAcceptAll, 1, styles.acceptAll))
        }
        // Both layers share this layout, so their buttons always match.
        val buttonLayout = ButtonLayout(null, listOf(buttons), buttons)
        val groups = TcfItemMappings.mapCategories(categories, services)
        // Only the opt-out layout gets this header switch; it is never locked and starts at
        // optedOut.
        val toggle = optedOut?.let { SectionItem("optOut", texts.optOut, null, ToggleState(false, it), null, null, 0) }
        // closeOnIcon is true for the ICON close option, false for any other, and null when the
        // settings give no first layer or close option.
        val firstLayer = FirstLayerLayout(
            FirstLayerLayout.DEFAULT_VARIANT,
            header(texts.firstLayerTitle, texts.firstLayerDescription, settings.firstLayer?.logoPosition, toggle,
                settings.firstLayer?.closeOption?.let { it == FirstLayerCloseOption.ICON }),
            buttonLayout,
            listOf(LayoutSection(texts.categories, groups.map { SectionItem(it, null, null, null, null) }, null))
        )

        // Second-layer category rows carry each category's description and its services' details
        // with kind 2; first-layer rows carry neither.
        val categoryRows = groups.map { SectionItem(it, null, ServiceList(it.services.map { service -> details(service, 2) }), it.category.description, null) }
        // Hidden services are left out of the services tab; each row gets details of kind 4.
        val serviceRows = services.filterNot { it.hidden }.map { SectionItem(it, null, ServiceDetailsContent(details(it, 4))) }
        val controller = ControllerIdInfo(legalBasis.`getLabels$usercentrics_release`().controllerIdTitle, controllerId)
        val tabs = listOf(
            LayoutTab(texts.categories, PurposesTabContent(listOf(LayoutSection(texts.categories, categoryRows, null)))),
            LayoutTab(texts.services, VendorsTabContent(listOf(LayoutSection(texts.services, serviceRows, controller))))
        )
        // The second layer's header gets no logo position, so it falls back to LEFT, and no switch
        // or close flag.
        val secondLayer = TaggedTriple(header(texts.secondLayerTitle, texts.secondLayerDescription, null, null, null), buttonLayout, tabs, 6)
        val buttonLabels = ButtonLabels(texts.btnAcceptAll, texts.btnDeny, null, texts.btnSave)
        // A null labels triple leaves the general, service and cookie labels null.
        val uiLabels = UiLabels(labels?.first as GeneralLabels?, labels?.second as ServiceLabels?, buttonLabels, labels?.third as CookieLabels?, 16)
        return ConsentLayout(theme, uiLabels, firstLayer, secondLayer)
    }

    private fun details(service: ServiceModel, kind: Int): ServiceContent =
        ServiceContent(service, null, true, settings.dpsDisplayFormat, ConsentDetails(legalBasis, controllerId, service.consent), kind)

    /** Privacy and imprint links (blank ones dropped), logo and a language selector when more than one language is offered. */
    private fun header(title: String?, message: String?, logoPosition: FirstLayerLogoPosition?, toggle: SectionItem?, closeOnIcon: Boolean?): LayoutHeader {
        // The privacy link comes before the imprint link; an imprint text with a blank imprintUrl
        // leaves only the privacy link.
        val links = listOf(
            LayoutLinkFactory.fromUrl(0x0a, settings.labels.privacyPolicyLinkText, settings.privacyPolicyUrl),
            LayoutLinkFactory.fromUrl(8, settings.labels.imprintLinkText, settings.imprintUrl)
        ).filterNot { it.isBlank() }
        val languages = settings.languagesAvailable.map(::LanguageOption).sortedWith(SortComparators(17))
        // A single offered language, e.g. only "en", gives no selector.
        val selector = if (languages.size > 1) LanguageSelector(languages, LanguageOption(settings.language)) else null
        // Subtitle is always null; a null message becomes an empty string and surrounding
        // whitespace is trimmed.
        return LayoutHeader(title, null, message?.trim().orEmpty(), links, logoPosition ?: FirstLayerLogoPosition.LEFT,
            settings.customization?.logoUrl, selector, toggle, closeOnIcon)
    }
}

class DefaultLayoutBuilder(
    settings: UsercentricsSettings, theme: Theme, labels: ObjectTriple?, legalBasis: LegalBasisLocalization, controllerId: String?,
    categories: List<ServiceCategory>, services: List<ServiceModel>
) : StandardLayoutBuilder(settings, theme, labels, legalBasis, controllerId, categories, services, null)

/**
 * Takes legalBasis last and controllerId before categories, unlike the base; the arguments are
 * reordered here.
 */
class OptOutLayoutBuilder(
    settings: UsercentricsSettings, theme: Theme, labels: ObjectTriple?, controllerId: String?, categories: List<ServiceCategory>,
    services: List<ServiceModel>, optedOut: Boolean, legalBasis: LegalBasisLocalization
) : StandardLayoutBuilder(settings, theme, labels, legalBasis, controllerId, categories, services, optedOut)
