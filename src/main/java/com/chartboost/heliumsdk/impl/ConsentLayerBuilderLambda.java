/*
 * Coroutine body that builds a ConsentLayout for one of three layout kinds, chosen by the ordinal
 * of the context's layout type. Kinds 0 and 1 collect the settings snapshot, the request's theme
 * and labels, the legal-basis translations, the controller id and the category and service lists.
 * They pass these to DefaultLayoutBuilder or OptOutLayoutBuilder and return what build gives back.
 * Kind 2 builds a two-layer TCF layout inline: a TcfFirstLayerBuilder feeds the summary layer and
 * a TcfSecondLayerBuilder feeds the detailed, tabbed layer. Every input is read from the context's
 * holders and from the request when the body runs. invoke makes a fresh copy bound to the given
 * continuation and runs invokeSuspend on it once.
 */
package com.chartboost.heliumsdk.impl;

import com.usercentrics.sdk.AdTechProvider;
import com.usercentrics.sdk.models.settings.ServicesIdStrategy$Companion;
import com.usercentrics.sdk.services.tcf.interfaces.TCFData;
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;
import com.usercentrics.sdk.v2.settings.data.ConsentDisclosureObject;
import com.usercentrics.sdk.v2.settings.data.DpsDisplayFormat;
import com.usercentrics.sdk.v2.settings.data.FirstLayer;
import com.usercentrics.sdk.v2.settings.data.FirstLayerCloseOption;
import com.usercentrics.sdk.v2.settings.data.FirstLayerLogoPosition;
import com.usercentrics.sdk.v2.settings.data.FirstLayerMobileVariant;
import com.usercentrics.sdk.v2.settings.data.TCF2Settings;
import com.usercentrics.sdk.v2.settings.data.UsercentricsCustomization;
import com.usercentrics.sdk.v2.settings.data.UsercentricsSettings;
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization;
import com.usercentrics.tcf.core.model.gvl.VendorUrl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/* Builds the consent layout for the layout type held by the context. */
public final class ConsentLayerBuilderLambda extends SuspendingBlock implements Function2 {
    /**
     * Supplies the layout type and every holder read in invokeSuspend: translations, settings,
     * services, opt-out state, TCF data and ad-tech providers. create hands it unchanged to each
     * new copy.
     */
    public final ConsentLayoutContext context;
    /**
     * Per-request input. Kinds 0 and 1 use the theme and labels triple in layout, kind 2 uses
     * tcfLayout, and all three use controllerId.
     */
    public final ConsentLayoutData request;

    /**
     * The 2 given to super matches the two arguments invoke takes. The continuation is stored by
     * the base class, and context and request are kept for create to copy.
     */
    public ConsentLayerBuilderLambda(ConsentLayoutContext context, ConsentLayoutData request, Continuation continuation) {
        super(2, continuation);
        this.context = context;
        this.request = request;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Builds a new block that shares context and request but is bound to the given
        // continuation, so each invoke runs on its own instance. The obj argument is not used.
        return new ConsentLayerBuilderLambda(this.context, this.request, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj must be a CoroutineScopeHandle and obj2 a Continuation, or the casts throw
        // ClassCastException. The new copy's body runs with Unit as its resume value.
        return ((ConsentLayerBuilderLambda) create((CoroutineScopeHandle) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ConsentLayout layout;
        // Checked before any work, so a failure passed in as the resume value is raised here and
        // no layout is built.
        ResultChecks.throwOnFailure(obj);
        // The ordinal picks the builder: 0 for default, 1 for opt-out and 2 for TCF. Any other
        // value falls through to the UnmatchedBranchException at the end.
        int layoutType = LayoutTypes.ordinal(this.context.layoutType);
        TranslationState legalBasisHolder = this.context.translations;
        SettingsState settingsHolder = this.context.settingsHolder;
        ServicesState dataHolder = this.context.servicesHolder;
        ConsentLayoutData request = this.request;
        if (layoutType == 0) {
            ConsentLayoutData lists = dataHolder.data;
            SettingsSnapshot settingsWrapper = settingsHolder.current;
            Checks.checkNotNull(settingsWrapper);
            // request.layout is a triple whose first element is the Theme given to the builder and
            // whose third holds the labels triple. The second element is not read in this branch.
            ObjectTriple requestLayout = request.layout;
            Checks.checkNotNull(requestLayout);
            // Reads request.layout again instead of using requestLayout. Both name the same field,
            // and the check just above has already rejected null.
            ObjectTriple layoutLabels = (ObjectTriple) request.layout.third;
            LegalBasisLocalization legalBasis = legalBasisHolder.legalBasis;
            Checks.checkNotNull(legalBasis);
            List categories = lists.categories;
            String controllerId = request.controllerId;
            List services = lists.services;

            UsercentricsSettings settings = settingsWrapper.settings;
            Theme styleHolder = (Theme) requestLayout.first;
            // All layout work for this kind happens inside DefaultLayoutBuilder.build. This branch
            // only gathers the inputs and null-checks the settings snapshot, the request layout
            // and the legal-basis localization.
            layout = new DefaultLayoutBuilder(settings, styleHolder, layoutLabels, legalBasis, controllerId, categories, services).build();
        } else if (layoutType == 1) {
            ConsentLayoutData lists = dataHolder.data;
            SettingsSnapshot settingsWrapper = settingsHolder.current;
            Checks.checkNotNull(settingsWrapper);
            ObjectTriple requestLayout = request.layout;
            Checks.checkNotNull(requestLayout);
            ObjectTriple layoutLabels = (ObjectTriple) request.layout.third;
            List categories = lists.categories;
            // A missing opt-out value counts as not opted out, so a null from getOptedOut gives
            // false rather than failing.
            Boolean optedOut = this.context.optOutSource.current().getOptedOut();
            boolean optedOutValue = optedOut != null ? optedOut.booleanValue() : false;
            LegalBasisLocalization legalBasis = legalBasisHolder.legalBasis;
            Checks.checkNotNull(legalBasis);
            String controllerId = request.controllerId;
            List services = lists.services;

            UsercentricsSettings settings = settingsWrapper.settings;
            Theme styleHolder = (Theme) requestLayout.first;
            // Takes the same inputs as kind 0 plus the opt-out flag. The argument order differs
            // from DefaultLayoutBuilder: the controller id comes before the lists, and legalBasis
            // is last.
            layout = new OptOutLayoutBuilder(settings, styleHolder, layoutLabels, controllerId, categories, services, optedOutValue, legalBasis).build();
        } else if (layoutType == 2) {
            // TCF data is fetched once and handed to both layer builders, so both layers work from
            // the same snapshot of purposes, features and vendors.
            TCFData data = this.context.tcfSource.currentData();
            ConsentLayoutData lists = dataHolder.data;
            SettingsSnapshot settingsWrapper = settingsHolder.current;
            Checks.checkNotNull(settingsWrapper);
            LegalBasisLocalization legalBasis = legalBasisHolder.legalBasis;
            Checks.checkNotNull(legalBasis);
            TcfLayoutData customizationHolder = request.tcfLayout;
            Checks.checkNotNull(customizationHolder);
            List categories = lists.categories;
            TaggedTriple labels = request.tcfLayout.labels;
            // A null provider list is replaced by EmptyItems.INSTANCE, so the ad-tech tab can call
            // isEmpty directly. The same empty list later stands in for empty purpose and feature
            // row lists on the second layer.
            List extraList = this.context.adTechSource.providers;
            List emptyList = EmptyItems.INSTANCE;
            List adTechProviders = extraList == null ? emptyList : extraList;

            UsercentricsSettings settings = settingsWrapper.settings;
            // These parameter checks cover the values the two layer builders below receive, and
            // each names the argument it checks.
            Checks.checkNotNullParameter(settings, "settings");
            Theme styleHolder = customizationHolder.customization;
            Checks.checkNotNullParameter(styleHolder, "customization");
            Checks.checkNotNullParameter(labels, "labels");
            Checks.checkNotNullParameter(categories, "categories");
            List services = lists.services;
            Checks.checkNotNullParameter(services, "services");
            String controllerId = request.controllerId;
            Checks.checkNotNullParameter(controllerId, "controllerId");

            // Both builders get the same settings, data, theme, categories and services. The first
            // layer reads its theme, togglesEnabled, legitimateInterestEnabled, stacks and lists
            // from tcfState, and the second reads the matching values from secondLayer.
            TcfFirstLayerBuilder tcfState = new TcfFirstLayerBuilder(settings, data, styleHolder, categories, services);
            TcfSecondLayerBuilder secondLayer = new TcfSecondLayerBuilder(settings, data, legalBasis, styleHolder, categories, services, labels, controllerId, adTechProviders);

            // From here on several settings.getTcf2() calls skip their own null check and rely on
            // this one, because the same settings object is read throughout.
            TCF2Settings tcf2 = settings.getTcf2();
            Checks.checkNotNull(tcf2);
            String acceptButtonLabels = tcf2.getButtonsAcceptAllLabel();
            String denyButtonLabels = settings.getTcf2().getButtonsDenyAllLabel();
            String manageSettingsLabels = settings.getTcf2().getLinksManageSettingsLabel();
            String saveButtonLabels = settings.getTcf2().getButtonsSaveLabel();
            // The button labels come from the TCF settings, not from the request labels: accept
            // all, deny all, manage settings and save, in that order.
            ButtonLabels buttonLabels = new ButtonLabels(acceptButtonLabels, denyButtonLabels, manageSettingsLabels, saveButtonLabels);
            // labels.second is itself a triple holding general labels first, service labels second
            // and cookie labels third. UiLabels takes them in the order general, service, buttons,
            // cookie.
            ObjectTriple labelsBundle = (ObjectTriple) labels.second;
            GeneralLabels generalLabels = (GeneralLabels) labelsBundle.first;
            CookieLabels cookieLabels = (CookieLabels) labelsBundle.third;
            ServiceLabels serviceLabels = (ServiceLabels) labelsBundle.second;
            UiLabels uiLabels = new UiLabels(generalLabels, serviceLabels, buttonLabels, cookieLabels, 16);

            TCF2Settings tcf21 = settings.getTcf2();
            FirstLayerMobileVariant firstLayerMobileVariant;
            // Falls back to SHEET when the TCF settings or their mobile variant are null. The
            // assignment inside the condition keeps the configured value otherwise.
            if (tcf21 == null || (firstLayerMobileVariant = tcf21.getFirstLayerMobileVariant()) == null) {
                firstLayerMobileVariant = FirstLayerMobileVariant.SHEET;
            }

            TCF2Settings tcf22 = settings.getTcf2();
            Checks.checkNotNull(tcf22);
            String firstLayerTitle = tcf22.getFirstLayerTitle();
            // togglesEnabled drives two opposite choices on the first layer. When true, manage
            // settings is a link and a Save button is added. When false, there is no link and no
            // Save button, and a manage-settings button is added instead.
            boolean showManage = tcfState.togglesEnabled;
            LayoutLink manageLink;
            if (showManage) {
                TCF2Settings tcf23 = settings.getTcf2();
                Checks.checkNotNull(tcf23);
                String linksManageSettingsLabel = tcf23.getLinksManageSettingsLabel();
                Checks.checkNotNullParameter(linksManageSettingsLabel, "label");
                LinkKind linkKind = LinkKind.MANAGE_SETTINGS;
                // The link has a label but a null second argument; it is only built when toggles
                // are enabled.
                manageLink = new LayoutLink(linksManageSettingsLabel, null, linkKind, 9);
            } else {
                manageLink = null;
            }

            TCF2Settings tcf23 = settings.getTcf2();
            Checks.checkNotNull(tcf23);
            String linksVendorListLinkLabel = tcf23.getLinksVendorListLinkLabel();
            LinkKind vendorKind = LinkKind.VENDOR_LIST;
            // The vendor-list link is always created, whatever the toggle state. It can only be
            // dropped later by the blank-link filter.
            LayoutLink vendorListLink = new LayoutLink(linksVendorListLinkLabel, null, vendorKind, 9);

            String privacyPolicyLinkText = settings.getLabels().getPrivacyPolicyLinkText();
            String privacyPolicyUrl = settings.getPrivacyPolicyUrl();
            // Link order is privacy policy, imprint, manage settings, then vendor list.
            // filterNotNull removes null entries, such as manageLink when toggles are off or any
            // null the URL factory returns.
            ArrayList links = ArrayUtils.filterNotNull(new LayoutLink[]{LayoutLinkFactory.fromUrl(0x0a, privacyPolicyLinkText, privacyPolicyUrl),
                LayoutLinkFactory.fromUrl(8, settings.getLabels().getImprintLinkText(), settings.getImprintUrl()), manageLink, vendorListLink});
            // A second pass keeps only links whose isBlank is false, so a link built from empty
            // settings values does not reach the header.
            ArrayList visibleLinks = new ArrayList();
            for (Object item : links) {
                if (!((LayoutLink) item).isBlank()) {
                    visibleLinks.add(item);
                }
            }
            // The first-layer message joins up to four settings texts. Each is trimmed, and all
            // but the outside-EU text are also normalized. A space goes between the first three
            // and <br><br> before the outside-EU text, but only after something has been appended.
            // Example: description "A", additional info "B", no resurface note and outside-EU text
            // "C" with its flag on gives "A B<br><br>C"; with only "C" present the message is just
            // "C".
            StringBuilder messageBuilder = new StringBuilder();
            TCFData purposesData = tcfState.tcfData;
            // The third-party count of the first-layer builder's TCF data is what replaces the
            // vendor-count placeholder in the description.
            int vendorCount = purposesData.getThirdPartyCount();
            TCF2Settings tcf24 = settings.getTcf2();
            Checks.checkNotNull(tcf24);
            String firstLayerDescription = tcf24.getFirstLayerDescription();
            // The %VENDOR_COUNT% placeholder becomes the count, so with a count of 42 the text
            // "Our %VENDOR_COUNT% partners" reads "Our 42 partners". If normalize returns null,
            // the description is skipped.
            if (firstLayerDescription != null && (firstLayerDescription = StringTrimming.trim(firstLayerDescription).toString()) != null) {
                String formattedMessage = StdUtils.normalize(firstLayerDescription);
                if (formattedMessage != null) {
                    String description = StringChecks.replace(formattedMessage, "%VENDOR_COUNT%", String.valueOf(vendorCount));
                    messageBuilder.append(description);
                }
            }
            String additionalInfo = settings.getTcf2().getFirstLayerAdditionalInfo();
            // Only the description gets placeholder replacement. The additional info is appended
            // as it comes out of normalize.
            if (additionalInfo != null && (additionalInfo = StringTrimming.trim(additionalInfo).toString()) != null) {
                String formattedInfo = StdUtils.normalize(additionalInfo);
                if (formattedInfo != null) {
                    if (messageBuilder.length() > 0) {
                        messageBuilder.append(" ");
                    }
                    messageBuilder.append(formattedInfo);
                }
            }
            String resurfaceNote = settings.getTcf2().getAppLayerNoteResurface();
            // The resurface note follows the same trim, normalize and space-separator rule as the
            // additional info.
            if (resurfaceNote != null && (resurfaceNote = StringTrimming.trim(resurfaceNote).toString()) != null) {
                String formattedNote = StdUtils.normalize(resurfaceNote);
                if (formattedNote != null) {
                    if (messageBuilder.length() > 0) {
                        messageBuilder.append(" ");
                    }
                    messageBuilder.append(formattedNote);
                }
            }
            // A null outside-EU text becomes an empty string, which the isBlank check below then
            // rejects. So the text appears only when it is non-blank and
            // getShowDataSharedOutsideEUText is true.
            String outsideText = settings.getTcf2().getDataSharedOutsideEUText();
            if (outsideText == null || (outsideText = StringTrimming.trim(outsideText).toString()) == null) {
                outsideText = "";
            }
            if (settings.getTcf2().getShowDataSharedOutsideEUText() && !StringChecks.isBlank(outsideText)) {
                if (messageBuilder.length() > 0) {
                    messageBuilder.append("<br><br>");
                }
                messageBuilder.append(outsideText);
            }
            String messageText = messageBuilder.toString();
            Checks.checkNotNullExpressionValue(messageText, "messageBuilder.toString()");
            // The logo falls back to LEFT when the first-layer settings or their logo position are
            // missing. The second-layer header later reuses position, so it is always LEFT.
            FirstLayer firstLayer = settings.getFirstLayer();
            FirstLayerLogoPosition position = FirstLayerLogoPosition.LEFT;
            FirstLayerLogoPosition logoPosition;
            if (firstLayer == null || (logoPosition = firstLayer.getLogoPosition()) == null) {
                logoPosition = position;
            }
            // Each available language code is wrapped in a LanguageOption and the options are
            // sorted. A selector is offered only with two or more options, preselecting
            // settings.getLanguage(). With one language or none, localeSelector stays null.
            Iterable<String> availableLanguages = settings.getLanguagesAvailable();
            // The size returned here only sets the list's initial capacity, as in every similar
            // call below. It does not limit how many items are added.
            int languageCount = IterableSizes.sizeOrDefault(availableLanguages, 10);
            ArrayList readableLocales = new ArrayList(languageCount);
            for (String languageCode : availableLanguages) {
                readableLocales.add(new LanguageOption(languageCode));
            }
            List languageOptions = ListOps.sortedWith(readableLocales, new SortComparators(17));
            LanguageSelector localeSelector;
            if (!(languageOptions.size() > 1)) {
                localeSelector = null;
            } else {
                String language = settings.getLanguage();
                LanguageOption selected = new LanguageOption(language);
                localeSelector = new LanguageSelector(languageOptions, selected);
            }
            UsercentricsCustomization customizationCopy = settings.getCustomization();
            String logoUrl = customizationCopy != null ? customizationCopy.getLogoUrl() : null;
            FirstLayer firstLayerCopy = settings.getFirstLayer();
            FirstLayerCloseOption closeOption;
            Boolean closeOnIcon;
            // closeOnIcon has three states: null when no first-layer settings or close option
            // exist, true when the option equals ICON, and false for any other option.
            if (firstLayerCopy != null && (closeOption = firstLayerCopy.getCloseOption()) != null) {
                closeOnIcon = closeOption.equals(FirstLayerCloseOption.ICON);
            } else {
                closeOnIcon = null;
            }
            // The header carries the title, the joined message, the visible links, logo position
            // and URL, the optional language selector and the close flag. The two remaining slots
            // are null.
            LayoutHeader firstLayerContent = new LayoutHeader(firstLayerTitle, null, messageText, visibleLinks, logoPosition, logoUrl, localeSelector, null, closeOnIcon);

            Theme firstLayerTheme = tcfState.theme;
            LayoutButton manageButton;
            // The manage-settings button exists only when toggles are off, the mirror of
            // manageLink above.
            if (showManage) {
                manageButton = null;
            } else {
                TCF2Settings tcf25 = settings.getTcf2();
                Checks.checkNotNull(tcf25);
                String linksManageSettingsLabel = tcf25.getLinksManageSettingsLabel();
                Theme manageStyle = firstLayerTheme.buttons.manageSettings;
                manageButton = new LayoutButton(linksManageSettingsLabel, 5, manageStyle);
            }
            LayoutButton saveButton;
            // The Save button exists only when toggles are on, so the first layer shows a Save
            // button or a manage-settings button, never both.
            if (showManage) {
                TCF2Settings tcf25 = settings.getTcf2();
                Checks.checkNotNull(tcf25);
                String buttonsSaveLabel = tcf25.getButtonsSaveLabel();
                Theme saveStyle = firstLayerTheme.buttons.save;
                saveButton = new LayoutButton(buttonsSaveLabel, 4, saveStyle);
            } else {
                saveButton = null;
            }
            TCF2Settings tcf25 = settings.getTcf2();
            LayoutButton denyButton;
            // Deny is hidden only when getFirstLayerHideButtonDeny is exactly TRUE. A null or
            // false value keeps the button.
            if (tcf25 != null ? Checks.areEqual(tcf25.getFirstLayerHideButtonDeny(), Boolean.TRUE) : false) {
                denyButton = null;
            } else {
                TCF2Settings tcf26 = settings.getTcf2();
                Checks.checkNotNull(tcf26);
                String denyLabel = tcf26.getButtonsDenyAllLabel();
                Theme denyStyle = firstLayerTheme.buttons.denyAll;
                denyButton = new LayoutButton(denyLabel, 2, denyStyle);
            }
            String acceptLabel = settings.getTcf2().getButtonsAcceptAllLabel();
            Theme acceptStyle = firstLayerTheme.buttons.acceptAll;
            // Accept all is always built on the first layer and takes its style from the
            // first-layer builder's theme.
            LayoutButton acceptButton = new LayoutButton(acceptLabel, 1, acceptStyle);

            // Default-argument mask checks; none of these bits is set in the mask.
            if ((8 & 1) != 0) {
                acceptButton = null;
            }
            if ((8 & 2) != 0) {
                denyButton = null;
            }
            if ((8 & 4) != 0) {
                saveButton = null;
            }
            if ((8 & 0x10) != 0) {
                manageButton = null;
            }
            PoweredByFooter poweredBy;
            // The powered-by footer is added only when settings enable it, and its text is fixed
            // here.
            if (settings.getEnablePoweredBy()) {
                poweredBy = new PoweredByFooter("Powered by Usercentrics Consent Management", 1);
            } else {
                poweredBy = null;
            }
            // Rows, in order: deny beside accept, a row built from a single null, Save, then
            // manage settings. showManage picks between Save and manage settings, so at most one
            // of the last two rows holds a button.
            ArrayList firstButtonRows = ArrayUtils.filterNotNull(new List[]{ListBuilders.listOfNotNull(denyButton, acceptButton),
                ListBuilders.listOfNotNull(new LayoutButton[]{null}), ListBuilders.listOfNotNull(saveButton),
                ListBuilders.listOfNotNull(manageButton)});
            // The flat list repeats the same buttons in the order manage, save, deny, accept,
            // leaving out the null slot and any absent button.
            List firstBottomButtons = ListFactory.toList(ListBuilders.listOfNotNull(manageButton, null, saveButton, denyButton, acceptButton));
            ButtonLayout buttonSet = new ButtonLayout(poweredBy, firstButtonRows, firstBottomButtons);

            ArrayList firstTabs = new ArrayList();
            // The purposes section is only built when the TCF data lists at least one purpose.
            boolean noPurposes = purposesData.getPurposes().isEmpty();
            // stacks is read through getValue by both the purposes and special-features sections
            // below.
            LazyHolder stacks = tcfState.stacks;
            LayoutSection purposeTab;
            if (noPurposes) {
                purposeTab = null;
            } else {
                Iterable purposeEntries = TcfItemMappings.mapPurposes(purposesData);
                int purposeCount = IterableSizes.sizeOrDefault(purposeEntries, 10);
                ArrayList purposeRows = new ArrayList(purposeCount);
                // Each purpose card carries the first-layer toggle flag and whether legitimate
                // interest is enabled for this layer.
                for (TcfPurposeEntry purpose : (Iterable<TcfPurposeEntry>) purposeEntries) {
                    boolean showLegInt = tcfState.legitimateInterestEnabled;
                    TcfItemModel purposeCard = new TcfItemModel(purpose, showManage, showLegInt);
                    purposeRows.add(purposeCard);
                }
                Iterable purposeFlow = (Iterable) stacks.getValue();
                ArrayList filteredPurposeFlow = new ArrayList();
                // Only stacks that list at least one purpose id get a stack row. Each row is built
                // from the stack, its purpose ids and the full list of purpose cards.
                for (Object here : purposeFlow) {
                    if (!((StackWrapper) here).stack.getPurposeIds().isEmpty()) {
                        filteredPurposeFlow.add(here);
                    }
                }
                int flowSize = IterableSizes.sizeOrDefault(filteredPurposeFlow, 10);
                ArrayList purposeTabRows = new ArrayList(flowSize);
                for (StackWrapper flowItem : (ArrayList<StackWrapper>) filteredPurposeFlow) {
                    purposeTabRows.add(tcfState.buildStack(flowItem, flowItem.stack.getPurposeIds(), purposeRows));
                }
                TCF2Settings tcf26 = settings.getTcf2();
                Checks.checkNotNull(tcf26);
                // The section gets the purposes label, every purpose card and the stack rows.
                purposeTab = tcfState.buildSection(tcf26.getLabelsPurposes(), purposeRows, purposeTabRows);
            }
            if (purposeTab != null) {
                firstTabs.add(purposeTab);
            }
            LayoutSection featureTab;
            // Mirrors the purposes section for special features: cards from the mapped special
            // features, and stacks filtered on their special-feature ids.
            if (purposesData.getSpecialFeatures().isEmpty()) {
                featureTab = null;
            } else {
                Iterable featureSource = TcfItemMappings.mapSpecialFeatures(purposesData);
                int featureCount = IterableSizes.sizeOrDefault(featureSource, 10);
                ArrayList featureRows = new ArrayList(featureCount);
                for (TcfSpecialFeatureEntry feature : (Iterable<TcfSpecialFeatureEntry>) featureSource) {
                    // Special-feature cards take only the toggle flag; no legitimate-interest flag
                    // is passed.
                    TcfItemModel featureCard = new TcfItemModel(feature, showManage);
                    featureRows.add(featureCard);
                }
                Iterable flowWithSpecialFeature = (Iterable) stacks.getValue();
                ArrayList filteredFlow = new ArrayList();
                for (Object element : flowWithSpecialFeature) {
                    if (!((StackWrapper) element).stack.getSpecialFeatureIds().isEmpty()) {
                        filteredFlow.add(element);
                    }
                }
                int featureTabSize = IterableSizes.sizeOrDefault(filteredFlow, 10);
                ArrayList featureTabRows = new ArrayList(featureTabSize);
                for (StackWrapper item : (ArrayList<StackWrapper>) filteredFlow) {
                    featureTabRows.add(tcfState.buildStack(item, item.stack.getSpecialFeatureIds(), featureRows));
                }
                TCF2Settings tcf27 = settings.getTcf2();
                Checks.checkNotNull(tcf27);
                featureTab = tcfState.buildSection(tcf27.getLabelsFeatures(), featureRows, featureTabRows);
            }
            if (featureTab != null) {
                firstTabs.add(featureTab);
            }
            TCF2Settings tcf28 = settings.getTcf2();
            Checks.checkNotNull(tcf28);
            LayoutSection nonIabTab;
            List nonIabData;
            // The non-IAB section is skipped when settings hide it on the first layer or the
            // first-layer builder has no categories. Its rows come from grouping those categories
            // with the builder's services.
            if (!tcf28.getHideNonIabOnFirstLayer() && !(nonIabData = tcfState.categories).isEmpty()) {
                ArrayList purposesWithConsent = TcfItemMappings.mapCategories(nonIabData, tcfState.services);
                String nonIabPurposeLabel = settings.getTcf2().getLabelsNonIabPurposes();
                int nonIabPurposeSize = IterableSizes.sizeOrDefault(purposesWithConsent, 10);
                ArrayList nonIabPurposeRows = new ArrayList(nonIabPurposeSize);
                for (CategoryGroup purposeWithConsent : (ArrayList<CategoryGroup>) purposesWithConsent) {
                    SectionItem row;
                    if (!showManage) {
                        // Without toggles the row uses the longer constructor with four null
                        // slots; with toggles it uses the three-argument form.
                        row = new SectionItem(purposeWithConsent, null, null, null, null);
                    } else {
                        row = new SectionItem(purposeWithConsent, null, null);
                    }
                    nonIabPurposeRows.add(row);
                }
                nonIabTab = new LayoutSection(nonIabPurposeLabel, nonIabPurposeRows, null);
            } else {
                nonIabTab = null;
            }
            if (nonIabTab != null) {
                firstTabs.add(nonIabTab);
            }
            // Sections are added in a fixed order (purposes, special features, non-IAB purposes),
            // each only when it was built, so the list may be empty.
            FirstLayerLayout firstLayerConfig = new FirstLayerLayout(firstLayerMobileVariant, firstLayerContent, buttonSet, firstTabs);

            // From here the second layer reads settings, theme, data and lists from secondLayer
            // rather than the local variables. It was built from the same values above.
            UsercentricsSettings secondLayerSettings = secondLayer.settings;
            TCF2Settings tcf29 = secondLayerSettings.getTcf2();
            Checks.checkNotNull(tcf29);
            String tcfLabel = tcf29.getSecondLayerTitle();
            String privacyText = secondLayerSettings.getLabels().getPrivacyPolicyLinkText();
            String privacyUrl = secondLayerSettings.getPrivacyPolicyUrl();
            // Only privacy-policy and imprint links appear on the second layer. The
            // manage-settings and vendor-list links are first-layer only.
            Iterable policyLinks = ListFactory.listOf(new LayoutLink[]{LayoutLinkFactory.fromUrl(0x0a, privacyText, privacyUrl),
                LayoutLinkFactory.fromUrl(8, secondLayerSettings.getLabels().getImprintLinkText(), secondLayerSettings.getImprintUrl())});
            ArrayList filteredPolicyLinks = new ArrayList();
            for (Object policyItem : policyLinks) {
                if (!((LayoutLink) policyItem).isBlank()) {
                    filteredPolicyLinks.add(policyItem);
                }
            }
            // A null second-layer description becomes an empty string. Otherwise the trimmed text
            // is used without normalization or placeholder replacement.
            String secondLayerDesc = secondLayerSettings.getTcf2().getSecondLayerDescription();
            if (secondLayerDesc == null || (secondLayerDesc = StringTrimming.trim(secondLayerDesc).toString()) == null) {
                secondLayerDesc = "";
            }
            Iterable<String> secondLanguages = secondLayerSettings.getLanguagesAvailable();
            int localeCount = IterableSizes.sizeOrDefault(secondLanguages, 10);
            ArrayList localeOptions = new ArrayList(localeCount);
            for (String lang : secondLanguages) {
                localeOptions.add(new LanguageOption(lang));
            }
            // Same language rule as the first layer: sorted options, and a selector preselecting
            // the settings language only when there are at least two.
            List secondLanguageOptions = ListOps.sortedWith(localeOptions, new SortComparators(18));
            LanguageSelector localeSwitcher = !(secondLanguageOptions.size() > 1) ? null : new LanguageSelector(secondLanguageOptions, new LanguageOption(secondLayerSettings.getLanguage()));
            UsercentricsCustomization secondCustomization = secondLayerSettings.getCustomization();
            String secondLogoUrl = secondCustomization != null ? secondCustomization.getLogoUrl() : null;
            // The second-layer header passes the fixed LEFT logo position and a null close option,
            // unlike the first layer.
            LayoutHeader togglesLayerContent = new LayoutHeader(tcfLabel, null, secondLayerDesc, filteredPolicyLinks, position, secondLogoUrl, localeSwitcher, null, null);

            TCF2Settings tcf210 = secondLayerSettings.getTcf2();
            Checks.checkNotNull(tcf210);
            // The second layer uses its own hide-deny setting, read as a plain boolean, separate
            // from the first layer's.
            boolean hideDeny = tcf210.getSecondLayerHideButtonDeny();
            Theme secondLayerTheme = secondLayer.theme;
            LayoutButton denyStep2;
            if (hideDeny) {
                denyStep2 = null;
            } else {
                String denyLabel = secondLayerSettings.getTcf2().getButtonsDenyAllLabel();
                Theme denyStyle = secondLayerTheme.buttons.denyAll;
                denyStep2 = new LayoutButton(denyLabel, 2, denyStyle);
            }
            String secondAcceptLabel = secondLayerSettings.getTcf2().getButtonsAcceptAllLabel();
            Theme secondAcceptStyle = secondLayerTheme.buttons.acceptAll;
            LayoutButton acceptStep2 = new LayoutButton(secondAcceptLabel, 1, secondAcceptStyle);
            // showSave is the second layer's togglesEnabled. It decides the Save button, purpose
            // and vendor toggles, the special-feature card flag and the row form used for non-IAB
            // categories and services.
            boolean showSave = secondLayer.togglesEnabled;
            LayoutButton saveStep2;
            if (showSave) {
                String saveLabel = secondLayerSettings.getTcf2().getButtonsSaveLabel();
                Theme saveStyle = secondLayerTheme.buttons.save;
                saveStep2 = new LayoutButton(saveLabel, 4, saveStyle);
            } else {
                saveStep2 = null;
            }
            // Default-argument mask checks; none of these bits is set in the mask.
            if ((0x18 & 1) != 0) {
                acceptStep2 = null;
            }
            if ((0x18 & 2) != 0) {
                denyStep2 = null;
            }
            if ((0x18 & 4) != 0) {
                saveStep2 = null;
            }
            PoweredByFooter secondPoweredBy = secondLayerSettings.getEnablePoweredBy() ? new PoweredByFooter("Powered by Usercentrics Consent Management", 1) : null;
            // Same row shape as the first layer, but without a manage-settings button: deny beside
            // accept, then rows built from single nulls on either side of Save.
            ArrayList rowsStep2 = ArrayUtils.filterNotNull(new List[]{ListBuilders.listOfNotNull(denyStep2, acceptStep2),
                ListBuilders.listOfNotNull(new LayoutButton[]{null}), ListBuilders.listOfNotNull(saveStep2),
                ListBuilders.listOfNotNull(new LayoutButton[]{null})});
            // The flat list holds save, deny and accept in that order, with the two leading null
            // slots left out.
            List extraStep2 = ListFactory.toList(ListBuilders.listOfNotNull(null, null, saveStep2, denyStep2, acceptStep2));
            ButtonLayout buttonSetStep2 = new ButtonLayout(secondPoweredBy, rowsStep2, extraStep2);

            ArrayList tabsStep2 = new ArrayList();
            TCFData dataStep2 = secondLayer.tcfData;
            List purposeRowsStep2;
            // Empty purpose data uses the shared empty list, so the combined purposes check below
            // sees no rows.
            if (dataStep2.getPurposes().isEmpty()) {
                purposeRowsStep2 = emptyList;
            } else {
                Iterable legalPurposes = TcfItemMappings.mapPurposes(dataStep2);
                int legalPurposeCount = IterableSizes.sizeOrDefault(legalPurposes, 10);
                ArrayList legalPurposeRows = new ArrayList(legalPurposeCount);
                for (TcfPurposeEntry legalPurpose : (Iterable<TcfPurposeEntry>) legalPurposes) {
                    boolean showLegIntStep2 = secondLayer.legitimateInterestEnabled;
                    // Passes false where the first layer passes showManage, together with the
                    // second layer's legitimate-interest flag.
                    TcfItemModel legalCard = new TcfItemModel(legalPurpose, false, showLegIntStep2);
                    legalPurposeRows.add(legalCard);
                }
                int legalRowSize = IterableSizes.sizeOrDefault(legalPurposeRows, 10);
                ArrayList legalRowModels = new ArrayList(legalRowSize);
                purposeRowsStep2 = legalRowModels;
                // Each purpose row gets an examples panel and a vendor-count line. A card with
                // vendorCount 12, for instance, shows the vendors tab label beside "12".
                for (TcfItemModel legalCard : (ArrayList<TcfItemModel>) legalPurposeRows) {
                    TCF2Settings examplesSettings = secondLayerSettings.getTcf2();
                    Checks.checkNotNull(examplesSettings);
                    String exampleLabel = examplesSettings.getExamplesLabel();
                    String description = legalCard.description;
                    List illustrations = legalCard.illustrations;
                    ExamplesContent examplesContent = new ExamplesContent(exampleLabel, description, illustrations);
                    String vendorLabel = secondLayerSettings.getTcf2().getTabsVendorsLabel();
                    String vendorCountText = String.valueOf(legalCard.vendorCount);
                    VendorCount vendorContent = new VendorCount(vendorLabel, vendorCountText);
                    PurposeDetails legalDetails = new PurposeDetails(examplesContent, vendorContent);
                    // Per-purpose toggles are built only when the second layer has toggles
                    // enabled; otherwise the row's toggle slot is null.
                    ArrayList scopes = showSave ? secondLayer.buildToggles(legalCard) : null;
                    legalRowModels.add(new SectionItem(legalCard, legalDetails, scopes));
                }
            }
            List<TCFSpecialPurpose> specialPurposes = dataStep2.getSpecialPurposes();
            List specialPurposeRows;
            if (specialPurposes.isEmpty()) {
                specialPurposeRows = emptyList;
            } else {
                Iterable<TCFSpecialPurpose> specialPurposeItems = specialPurposes;
                int specialPurposeCount = IterableSizes.sizeOrDefault(specialPurposeItems, 10);
                ArrayList specialPurposeTabs = new ArrayList(specialPurposeCount);
                specialPurposeRows = specialPurposeTabs;
                for (TCFSpecialPurpose specialPurpose : specialPurposeItems) {
                    TCF2Settings specialSettings = secondLayerSettings.getTcf2();
                    Checks.checkNotNull(specialSettings);
                    String specialExampleLabel = specialSettings.getExamplesLabel();
                    // Special purposes are built straight from the TCF objects, with no
                    // intermediate card. The id comes from ServiceIdStrategies and the examples
                    // panel from the purpose's description and illustrations.
                    Checks.checkNotNullParameter(specialPurpose, "specialPurpose");
                    Checks.checkNotNullParameter(specialExampleLabel, "title");
                    String specialPurposeId = ServiceIdStrategies.Companion.id(specialPurpose);
                    String specialPurposeName = specialPurpose.getName();
                    String specialDescription = specialPurpose.getPurposeDescription();
                    List<String> specialIllustrations = specialPurpose.getIllustrations();
                    ExamplesContent specialExample = new ExamplesContent(specialExampleLabel, specialDescription, specialIllustrations);
                    // Special-purpose rows carry a name and examples but no toggle or vendor-count
                    // detail.
                    SectionItem specialPurposeRow = new SectionItem(specialPurposeId, specialPurposeName, null, null, specialExample, null, 0x60);
                    specialPurposeTabs.add(specialPurposeRow);
                }
            }
            LayoutSection legalPurposeTab;
            // The purposes section appears if either list has rows. The special-purpose rows are
            // the first argument to concat, ahead of the regular purpose rows.
            if (purposeRowsStep2.isEmpty() && specialPurposeRows.isEmpty()) {
                legalPurposeTab = null;
            } else {
                TCF2Settings tcfSettings = secondLayerSettings.getTcf2();
                Checks.checkNotNull(tcfSettings);
                String purposeLabel = tcfSettings.getLabelsPurposes();
                ArrayList combinedPurposeRows = ListOps.concat(specialPurposeRows, purposeRowsStep2);
                legalPurposeTab = new LayoutSection(purposeLabel, combinedPurposeRows, null);
            }
            if (legalPurposeTab != null) {
                tabsStep2.add(legalPurposeTab);
            }

            // Regular features are built like special purposes: id from ServiceIdStrategies, name,
            // and an examples panel with no toggle.
            List<TCFFeature> features = dataStep2.getFeatures();
            List featureItems;
            if (features.isEmpty()) {
                featureItems = emptyList;
            } else {
                Iterable<TCFFeature> featureSource = features;
                int featureCount = IterableSizes.sizeOrDefault(featureSource, 10);
                ArrayList featureTabRows = new ArrayList(featureCount);
                featureItems = featureTabRows;
                for (TCFFeature feature : featureSource) {
                    TCF2Settings tcfSettingsStep2 = secondLayerSettings.getTcf2();
                    Checks.checkNotNull(tcfSettingsStep2);
                    String featureExampleLabel = tcfSettingsStep2.getExamplesLabel();
                    Checks.checkNotNullParameter(feature, "feature");
                    Checks.checkNotNullParameter(featureExampleLabel, "title");
                    String featureId = ServiceIdStrategies.Companion.id(feature);
                    String featureName = feature.getName();
                    String featureDescription = feature.getPurposeDescription();
                    List<String> featureIllustrations = feature.getIllustrations();
                    ExamplesContent featureContent = new ExamplesContent(featureExampleLabel, featureDescription, featureIllustrations);
                    featureTabRows.add(new SectionItem(featureId, featureName, null, null, featureContent, null, 0x60));
                }
            }

            List specialFeatureItems;
            if (dataStep2.getSpecialFeatures().isEmpty()) {
                specialFeatureItems = emptyList;
            } else {
                Iterable specialFeatureSource = TcfItemMappings.mapSpecialFeatures(dataStep2);
                int specialFeatureCount = IterableSizes.sizeOrDefault(specialFeatureSource, 10);
                ArrayList specialFeatureRows = new ArrayList(specialFeatureCount);
                for (TcfSpecialFeatureEntry specialFeature : (Iterable<TcfSpecialFeatureEntry>) specialFeatureSource) {
                    // Special-feature cards get showSave as their flag, so the toggle behaviour
                    // follows the second layer's setting.
                    specialFeatureRows.add(new TcfItemModel(specialFeature, showSave));
                }
                int specialFeatureSize = IterableSizes.sizeOrDefault(specialFeatureRows, 10);
                ArrayList specialFeatureRowsDetailed = new ArrayList(specialFeatureSize);
                specialFeatureItems = specialFeatureRowsDetailed;
                for (TcfItemModel featureRowModel : (ArrayList<TcfItemModel>) specialFeatureRows) {
                    TCF2Settings specialFeatureSettings = secondLayerSettings.getTcf2();
                    Checks.checkNotNull(specialFeatureSettings);
                    String exampleLabel = specialFeatureSettings.getExamplesLabel();
                    String description = featureRowModel.description;
                    List illustrations = featureRowModel.illustrations;
                    ExamplesContent examplesContent = new ExamplesContent(exampleLabel, description, illustrations);
                    specialFeatureRowsDetailed.add(new SectionItem(featureRowModel, examplesContent, null));
                }
            }
            LayoutSection stackedFeatureTab;
            // The features section appears if either list has rows, with the special-feature rows
            // as the first argument to concat.
            if (featureItems.isEmpty() && specialFeatureItems.isEmpty()) {
                stackedFeatureTab = null;
            } else {
                TCF2Settings tcfSettingsFeatures = secondLayerSettings.getTcf2();
                Checks.checkNotNull(tcfSettingsFeatures);
                String featuresLabel = tcfSettingsFeatures.getLabelsFeatures();
                ArrayList combinedRows = ListOps.concat(specialFeatureItems, featureItems);
                stackedFeatureTab = new LayoutSection(featuresLabel, combinedRows, null);
            }
            if (stackedFeatureTab != null) {
                tabsStep2.add(stackedFeatureTab);
            }

            // Non-IAB categories and services come from the second-layer builder. The services
            // list is also used below for the non-IAB vendors section.
            List nonIabCategories = secondLayer.categories;
            boolean noNonIabCategories = nonIabCategories.isEmpty();
            List nonIabServices = secondLayer.services;
            List categoryRows = emptyList;
            if (!noNonIabCategories) {
                ArrayList purposesWithLegalInfo = TcfItemMappings.mapCategories(nonIabCategories, nonIabServices);
                int purposeListSize = IterableSizes.sizeOrDefault(purposesWithLegalInfo, 10);
                ArrayList purposeVendorRowsInit = new ArrayList(purposeListSize);
                categoryRows = purposeVendorRowsInit;
                for (CategoryGroup purposeWithLegalInfo : (ArrayList<CategoryGroup>) purposesWithLegalInfo) {
                    SectionItem purposeVendorRow;
                    // Without toggles each service content is built with true and 2, and the row
                    // uses the form with null slots. With toggles it uses false and 6 and the
                    // shorter row form. Both forms carry the category description.
                    if (!showSave) {
                        Iterable categoryServices = purposeWithLegalInfo.services;
                        int vendorEntitySize = IterableSizes.sizeOrDefault(categoryServices, 10);
                        ArrayList vendorEntities = new ArrayList(vendorEntitySize);
                        for (ServiceModel vendorEntity : (Iterable<ServiceModel>) categoryServices) {
                            DpsDisplayFormat displayFormat = secondLayerSettings.getDpsDisplayFormat();
                            // Each service's consent object is turned into consent details by the
                            // second-layer builder before the service content is built.
                            ConsentDetails vendorPopupContent = secondLayer.buildConsentDetails(vendorEntity.consent);
                            vendorEntities.add(new ServiceContent(vendorEntity, null, true, displayFormat, vendorPopupContent, 2));
                        }
                        ServiceList vendorEntityContent = new ServiceList(vendorEntities);
                        String categoryDescription = purposeWithLegalInfo.category.getDescription();
                        purposeVendorRow = new SectionItem(purposeWithLegalInfo, null, vendorEntityContent, categoryDescription, null);
                    } else {
                        Iterable categoryServices = purposeWithLegalInfo.services;
                        int vendorRowSize = IterableSizes.sizeOrDefault(categoryServices, 10);
                        ArrayList vendorRowModels = new ArrayList(vendorRowSize);
                        for (ServiceModel vendorEntity : (Iterable<ServiceModel>) categoryServices) {
                            DpsDisplayFormat displayFormat = secondLayerSettings.getDpsDisplayFormat();
                            ConsentDetails vendorPopupContent = secondLayer.buildConsentDetails(vendorEntity.consent);
                            vendorRowModels.add(new ServiceContent(vendorEntity, null, false, displayFormat, vendorPopupContent, 6));
                        }
                        ServiceList vendorRowModelsList = new ServiceList(vendorRowModels);
                        String categoryDescription = purposeWithLegalInfo.category.getDescription();
                        purposeVendorRow = new SectionItem(purposeWithLegalInfo, vendorRowModelsList, categoryDescription);
                    }
                    purposeVendorRowsInit.add(purposeVendorRow);
                }
            }
            LayoutSection nonIabPurposeTab;
            // The section is skipped when no category rows were built, including when there were
            // no categories at all.
            if (categoryRows.isEmpty()) {
                nonIabPurposeTab = null;
            } else {
                TCF2Settings nonIabSettings = secondLayerSettings.getTcf2();
                Checks.checkNotNull(nonIabSettings);
                String nonIabPurposesLabel = nonIabSettings.getLabelsNonIabPurposes();
                nonIabPurposeTab = new LayoutSection(nonIabPurposesLabel, categoryRows, null);
            }
            if (nonIabPurposeTab != null) {
                tabsStep2.add(nonIabPurposeTab);
            }
            TCF2Settings purposesTabSettings = secondLayerSettings.getTcf2();
            Checks.checkNotNull(purposesTabSettings);
            String tabsPurposeLabel = purposesTabSettings.getTabsPurposeLabel();
            // Every purpose-side section, possibly none, goes under one tab labelled with the TCF
            // purpose tab label.
            PurposesTabContent purposesContent = new PurposesTabContent(tabsStep2);
            LayoutTab purposesTab = new LayoutTab(tabsPurposeLabel, purposesContent);

            ArrayList vendorTabs = new ArrayList();
            boolean noVendors = dataStep2.getVendors().isEmpty();
            TaggedTriple secondLabels = secondLayer.labels;
            LayoutSection iabVendorsTab;
            if (noVendors) {
                iabVendorsTab = null;
            } else {
                // Vendors are sorted with VendorComparators.DEFAULT before wrapping, and that
                // order is kept through to the section rows.
                List filteredVendorCandidates = StdUtils.sortedWith(dataStep2.getVendors(), VendorComparators.DEFAULT);
                ArrayList vendorWrappers = new ArrayList();
                for (TCFVendor vendor : (List<TCFVendor>) filteredVendorCandidates) {
                    // A missing consent value counts as not given, but a missing
                    // legitimate-interest value counts as given, so a vendor with both null
                    // becomes (false, true).
                    Boolean stackConsent = vendor.getConsent();
                    boolean stackConsentValue = false;
                    if (stackConsent != null) {
                        stackConsentValue = stackConsent.booleanValue();
                    }

                    Boolean legIntConsent = vendor.getLegitimateInterestConsent();
                    boolean legIntConsentValue = true;
                    if (legIntConsent != null) {
                        legIntConsentValue = legIntConsent.booleanValue();
                    }

                    VendorConsentState vendorWrapper = new VendorConsentState(stackConsentValue, legIntConsentValue, vendor);
                    vendorWrappers.add(vendorWrapper);
                }
                int vendorWrapperSize = IterableSizes.sizeOrDefault(vendorWrappers, 10);
                ArrayList vendorHolderList = new ArrayList(vendorWrapperSize);
                for (VendorConsentState vendorWrapper : (ArrayList<VendorConsentState>) vendorWrappers) {
                    // Each builder combines the vendor state with the second-layer settings and
                    // labels. Its item, its prepared detail rows and its labels are read in the
                    // loop below.
                    VendorDetailsBuilder holder = new VendorDetailsBuilder(vendorWrapper, secondLayerSettings, secondLabels);
                    vendorHolderList.add(holder);
                }

                int vendorHolderSize = IterableSizes.sizeOrDefault(vendorHolderList, 10);
                ArrayList iabVendorContentList = new ArrayList(vendorHolderSize);
                for (VendorDetailsBuilder holderInstance : (ArrayList<VendorDetailsBuilder>) vendorHolderList) {
                    TcfItemModel vendorItem = holderInstance.item;
                    String vendorId = vendorItem.id;
                    UsercentricsSettings holderSettings = holderInstance.settings;
                    String transferLabel = holderSettings.getLabels().getTransferToThirdCountries();
                    TaggedTriple transferLabels = holderInstance.labels;
                    // The first element of the labels triple is the transfer text, and the third
                    // is the storage labels used for the storage row.
                    String transferText = (String) transferLabels.first;

                    boolean hasTransferText = false;
                    // The third-country row needs both the settings label and the transfer text to
                    // be non-blank, and the vendor's dataSharedOutsideEU to be exactly TRUE.
                    if (!StringChecks.isBlank(transferLabel) && !StringChecks.isBlank(transferText)) {
                        hasTransferText = true;
                    }
                    TCFVendor vendorEntity = holderInstance.vendor;

                    DetailRow thirdCountryRow = null;
                    if (Checks.areEqual(vendorEntity.getDataSharedOutsideEU(), Boolean.TRUE) && hasTransferText) {
                        CountriesContent transferPayload = new CountriesContent(transferText);
                        thirdCountryRow = new DetailRow(transferLabel, transferPayload);
                    }
                    // The privacy and legitimate-interest rows each look up the vendor URL
                    // separately. Each row is left out when the lookup or its field is null.
                    VendorUrl vendorUrlEntity = VendorUrls.find(vendorEntity, holderSettings);
                    String vendorPrivacyUrl;
                    DetailRow privacyPolicyRow = null;
                    if (vendorUrlEntity != null && (vendorPrivacyUrl = vendorUrlEntity.getPrivacy()) != null) {
                        String vendorPrivacyText = holderSettings.getLabels().getPrivacyPolicyLinkText();
                        LinkContent privacyPayload = new LinkContent(vendorPrivacyUrl);
                        privacyPolicyRow = new DetailRow(vendorPrivacyText, privacyPayload);
                    }

                    VendorUrl urlEntity = VendorUrls.find(vendorEntity, holderSettings);
                    String legalBasisUrl;
                    DetailRow legalBasisRecordRow = null;
                    if (urlEntity != null && (legalBasisUrl = urlEntity.getLegIntClaim()) != null) {
                        String legalBasisText = holderInstance.legalBasisLabels().getLegitimateInterestLabel();
                        LinkContent legalBasisPayload = new LinkContent(legalBasisUrl);
                        legalBasisRecordRow = new DetailRow(legalBasisText, legalBasisPayload);
                    }

                    Double cookieMaxAgeDouble = vendorEntity.getCookieMaxAgeSeconds();
                    // Seconds arrive as a Double and the long cast truncates toward zero, so
                    // 86400.9 becomes 86400. A null value stays null.
                    Long cookieMaxAge = cookieMaxAgeDouble != null ? Long.valueOf((long) cookieMaxAgeDouble.doubleValue()) : null;
                    Boolean usesNonCookieAccess = vendorEntity.getUsesNonCookieAccess();
                    String deviceStorageUrl = vendorEntity.getDeviceStorageDisclosureUrl();
                    ConsentDisclosureObject deviceStorageDisclosure = vendorEntity.getDeviceStorage();
                    boolean usesCookies = vendorEntity.getUsesCookies();
                    Boolean cookieRefresh = vendorEntity.getCookieRefresh();
                    StorageLabels disclosureText = (StorageLabels) transferLabels.third;
                    StorageInfo storageInfo = new StorageInfo(cookieMaxAge, usesNonCookieAccess, deviceStorageUrl, deviceStorageDisclosure, usesCookies, cookieRefresh, disclosureText);
                    // The storage row combines cookie age, non-cookie access, disclosure URL,
                    // device storage, cookie use and refresh, and passes false as the formatter's
                    // last flag.
                    DetailRow deviceStorageRow = new StorageRowFormatter(6, storageInfo, false).buildRow();

                    DetailRow featuresRow = holderInstance.featuresRow;
                    DetailRow retentionRow = holderInstance.retentionRow;

                    // Detail rows keep this order, with nulls dropped: purposes, legitimate
                    // interest, special purposes, features, special features, data categories,
                    // third countries, privacy policy, legitimate-interest claim, storage,
                    // retention.
                    ArrayList vendorDetailRows = ArrayUtils.filterNotNull(new DetailRow[]{
                        holderInstance.purposesRow, holderInstance.legitimateInterestRow, holderInstance.specialPurposesRow, featuresRow, holderInstance.specialFeaturesRow, holderInstance.dataCategoriesRow, thirdCountryRow, privacyPolicyRow, legalBasisRecordRow, deviceStorageRow, retentionRow
                    });
                    // Only the vendor id and the detail rows are filled in; every other content
                    // slot is null or false.
                    ServiceContent vendorServiceContent = new ServiceContent(vendorId, null, vendorDetailRows, null, null, null, null, null, null, null, null, null, null,
                            null, null, null, null, null, false, 524282);
                    ServiceDetailsContent vendorContent = new ServiceDetailsContent(vendorServiceContent);
                    // Vendor toggles follow showSave, the same rule as the purpose rows.
                    ArrayList vendorRows = showSave ? secondLayer.buildToggles(vendorItem) : null;
                    iabVendorContentList.add(new SectionItem(vendorItem, vendorContent, vendorRows));
                }
                TCF2Settings tcfVendorSettings = secondLayerSettings.getTcf2();
                Checks.checkNotNull(tcfVendorSettings);
                String vendorLabel = tcfVendorSettings.getLabelsIabVendors();
                iabVendorsTab = new LayoutSection(vendorLabel, iabVendorContentList, null);
            }
            if (iabVendorsTab != null) {
                vendorTabs.add(iabVendorsTab);
            }

            LayoutSection nonIabVendorsTab;
            // The section is skipped only when the service list is empty before filtering. If
            // every service is hidden, a section with no rows is still created.
            if (nonIabServices.isEmpty()) {
                nonIabVendorsTab = null;
            } else {
                Iterable serviceSource = nonIabServices;
                ArrayList filteredVendors = new ArrayList();
                for (Object item : serviceSource) {
                    // Services marked hidden are left out of the vendor list.
                    if (!((ServiceModel) item).hidden) {
                        filteredVendors.add(item);
                    }
                }

                int nonIabVendorSize = IterableSizes.sizeOrDefault(filteredVendors, 10);
                ArrayList nonIabVendorRows = new ArrayList(nonIabVendorSize);
                for (ServiceModel vendorInfo : (ArrayList<ServiceModel>) filteredVendors) {
                    Long cookieMaxAgeSeconds = vendorInfo.cookieMaxAgeSeconds;
                    StorageLabels disclosureText = (StorageLabels) secondLabels.third;
                    Boolean usesNonCookieAccess = vendorInfo.usesNonCookieAccess;
                    String deviceStorageUrl = vendorInfo.deviceStorageDisclosureUrl;
                    ConsentDisclosureObject deviceStorage = vendorInfo.deviceStorage;
                    // Non-IAB storage info always marks cookies as used and leaves cookie refresh
                    // null, and the formatter gets true where IAB vendors get false.
                    StorageInfo disclosureObject = new StorageInfo(cookieMaxAgeSeconds, usesNonCookieAccess, deviceStorageUrl, deviceStorage, true, null, disclosureText);
                    DetailRow vendorDetails = new StorageRowFormatter(6, disclosureObject, true).buildRow();
                    DpsDisplayFormat displayFormat = secondLayerSettings.getDpsDisplayFormat();
                    ServiceConsent serviceConsent = vendorInfo.consent;
                    ConsentDetails consentDetails = secondLayer.buildConsentDetails(serviceConsent);
                    ServiceContent dataProcessingDetails = new ServiceContent(vendorInfo, vendorDetails, false, displayFormat, consentDetails, 4);
                    ServiceDetailsContent dataProcessingServices = new ServiceDetailsContent(dataProcessingDetails);
                    ToggleState toggle;
                    // With toggles enabled, each row's toggle takes the service's essential flag
                    // and its granted consent; without toggles, it has none.
                    if (showSave) {
                        boolean essential = vendorInfo.essential;
                        boolean granted = serviceConsent.granted;
                        toggle = new ToggleState(essential, granted);
                    } else {
                        toggle = null;
                    }
                    nonIabVendorRows.add(new SectionItem(vendorInfo, toggle, dataProcessingServices));
                }
                TCF2Settings nonIabVendorSettings = secondLayerSettings.getTcf2();
                Checks.checkNotNull(nonIabVendorSettings);
                String nonIabVendorsLabel = nonIabVendorSettings.getLabelsNonIabVendors();
                nonIabVendorsTab = new LayoutSection(nonIabVendorsLabel, nonIabVendorRows, null);
            }
            if (nonIabVendorsTab != null) {
                vendorTabs.add(nonIabVendorsTab);
            }

            // The ad-tech list is the builder's copy of the providers gathered earlier, which is
            // never null thanks to the empty-list fallback.
            List adTechList = secondLayer.adTechProviders;
            LayoutSection adTechVendorsTab;
            if (adTechList.isEmpty()) {
                adTechVendorsTab = null;
            } else {
                Iterable providerSource = adTechList;
                int providerCount = IterableSizes.sizeOrDefault(providerSource, 10);
                ArrayList pickerCards = new ArrayList(providerCount);
                for (AdTechProvider adTechProvider : (Iterable<AdTechProvider>) providerSource) {
                    ServicesIdStrategy$Companion idStrategy = ServiceIdStrategies.Companion;
                    // The same strategy id is used as the row's first value and as the service
                    // content id.
                    String displayLabel = idStrategy.id(adTechProvider);
                    String vendorName = adTechProvider.getName();
                    String providerId = idStrategy.id(adTechProvider);
                    String providerPrivacyUrl = adTechProvider.getPrivacyPolicyUrl();
                    // Provider details fill only the privacy-policy URL; the three other fields
                    // are empty strings.
                    ProviderInfo pickerDetails = new ProviderInfo("", "", "", providerPrivacyUrl);
                    ServiceContent providerContent = new ServiceContent(providerId, null, null, null, null, null, null, null, null, null, null, null, pickerDetails,
                            null, null, null, null, null, false, 520190);
                    ServiceDetailsContent providerDetails = new ServiceDetailsContent(providerContent);
                    boolean providerConsent = adTechProvider.getConsent();
                    // Ad-tech rows always carry a toggle, whatever showSave is. It holds false as
                    // its first flag and the provider's consent as its second.
                    ToggleState buttonState = new ToggleState(false, providerConsent);
                    pickerCards.add(new SectionItem(displayLabel, vendorName, "", buttonState, providerDetails, null, 96));
                }
                // The controller-id panel pairs the translated controller-id title with the
                // controller id the second-layer builder received.
                String editLabel = secondLayer.translations.getLabels$usercentrics_release().getControllerIdTitle();
                String adTechControllerId = secondLayer.controllerId;
                ControllerIdInfo controllerPanel = new ControllerIdInfo(editLabel, adTechControllerId);
                // This section's title is a fixed English string, not a settings label, and it is
                // the only section given a controller panel.
                adTechVendorsTab = new LayoutSection("Google Ad Technology Providers (ATPs)", pickerCards, controllerPanel);
            }
            if (adTechVendorsTab != null) {
                vendorTabs.add(adTechVendorsTab);
            }

            TCF2Settings tcf2SettingsStepHelper = secondLayerSettings.getTcf2();
            Checks.checkNotNull(tcf2SettingsStepHelper);
            String vendorStepTitle = tcf2SettingsStepHelper.getTabsVendorsLabel();
            VendorsTabContent vendorGrid = new VendorsTabContent(vendorTabs);
            // The second layer always has exactly two tabs, purposes then vendors, even when their
            // section lists are empty.
            List usercentricsTabs = ListFactory.listOf(new LayoutTab[]{purposesTab, new LayoutTab(vendorStepTitle, vendorGrid)});
            // The second-layer payload bundles the header, the button set and the two tabs.
            TaggedTriple stepTwoPayload = new TaggedTriple(togglesLayerContent, buttonSetStep2, usercentricsTabs, 6);
            // The TCF layout uses the theme from the TCF layout data, the UI labels, the
            // first-layer layout and the second-layer payload.
            layout = new ConsentLayout(styleHolder, uiLabels, firstLayerConfig, stepTwoPayload);
        } else {
            // Reached only for a layout-type ordinal other than 0, 1 or 2.
            throw new UnmatchedBranchException(0);
        }
        // Whichever branch built it, the layout is returned directly as the coroutine's result,
        // without suspending.
        return layout;
    }
}
