/*
 * Builds consent-screen layouts through ConsentLayoutContext for the default, opt-out and TCF
 * layout types, then checks their headers, buttons, sections, tabs and detail rows. Fixed fixtures
 * (theme, labels, settings, TCF data) feed the build helper. The helper wires each state source
 * into a context and calls buildLayout once. Small helpers turn lists into comparable values and
 * pull tabs and sections out of the second layer. settings(), tcfSettings() and tcfData() build
 * new objects on every call, so a test that changes them leaves the other tests unaffected.
 */
package com.chartboost.heliumsdk.impl;

import static org.junit.Assert.*;

import com.usercentrics.sdk.AdTechProvider;
import com.usercentrics.sdk.services.tcf.interfaces.*;
import com.usercentrics.sdk.v2.settings.data.*;
import com.usercentrics.sdk.v2.translation.data.LegalBasisLocalization;
import com.usercentrics.sdk.v2.translation.data.TranslationLabels;
import com.usercentrics.tcf.core.model.gvl.VendorUrl;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.junit.Test;

public class ConsentLayoutTest {
    /**
     * A theme with all three values null, reused for all four button slots of THEME.
     */
    static final Theme STYLE = new Theme(null, null, null);
    /**
     * defaultLayout checks this exact instance with assertSame, so the layout must reuse the theme
     * passed in at the end of build rather than make its own.
     */
    static final Theme THEME = new Theme("#111", "#fff", new ButtonThemes(STYLE, STYLE, STYLE, STYLE));
    static final GeneralLabels GENERAL = new GeneralLabels("Consent", "Legitimate interest", "Purposes", "Special purposes",
            "Features", "Special features", "Data categories", "Retention");
    static final StorageLabels STORAGE = new StorageLabels("Storage", "Max age", "seconds", "days", "Uses cookies",
            "Cookie refresh", "Non-cookie access", "Disclosure", "yes", "no");
    /**
     * Passed to the context as the TCF layout data. Replacing it with null is one of the failure
     * cases in missingStateFails.
     */
    static final TcfLayoutData TCF_LAYOUT = new TcfLayoutData(THEME,
            new TaggedTriple("US", new ObjectTriple(GENERAL, null, null), STORAGE, 0));

    /**
     * Collects into a List<Object>, in the original order, so assertEquals can compare the result
     * with a List.of of any element type.
     */
    static <T> List<Object> map(List<T> items, Function<T, Object> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    /**
     * Base settings shared by the default and opt-out layouts. tcfSettings extends them for TCF.
     */
    static UsercentricsSettings settings() {
        UsercentricsSettings s = new UsercentricsSettings();
        UsercentricsLabels l = s.labels;
        l.privacyPolicyLinkText = "Privacy policy";
        l.imprintLinkText = "Imprint";
        l.transferToThirdCountries = "Transfer";
        l.btnAcceptAll = "OK";
        l.btnDeny = "No";
        l.btnSave = "Save";
        l.firstLayerTitle = "Privacy";
        // The leading and trailing spaces let defaultLayout check that the header message comes
        // back trimmed as "We use services.".
        l.firstLayerDescription = " We use services. ";
        l.categories = "Categories";
        l.services = "Services";
        l.optOut = "Do not share";
        s.privacyPolicyUrl = "https://p";
        // A blank URL, so the imprint link is expected to vanish from the header links and only
        // "Privacy policy" remains.
        s.imprintUrl = " ";
        s.language = "de";
        // Given in the order fr, en, de, while defaultLayout expects the options de, en, fr.
        s.languagesAvailable = List.of("fr", "en", "de");
        return s;
    }

    /**
     * Attaches a fresh TCF2Settings to new base settings, so the non-TCF labels (privacy policy
     * link, language list) stay in force for TCF layouts.
     */
    static UsercentricsSettings tcfSettings() {
        UsercentricsSettings s = settings();
        TCF2Settings t = s.tcf2 = new TCF2Settings();
        t.buttonsAcceptAllLabel = "Accept all";
        t.buttonsDenyAllLabel = "Deny all";
        t.buttonsSaveLabel = "Save";
        t.linksManageSettingsLabel = "Manage";
        t.linksVendorListLinkLabel = "Vendor list";
        t.firstLayerTitle = "TCF";
        // %VENDOR_COUNT% is expected to become thirdPartyCount (42) and the spaces to be trimmed,
        // giving "We and 42 partners" in tcfLayout.
        t.firstLayerDescription = " We and %VENDOR_COUNT% partners ";
        t.firstLayerAdditionalInfo = "  ";
        t.appLayerNoteResurface = "Note";
        // Surrounded by spaces and switched on by the next line. tcfLayout expects it trimmed to
        // "Outside" after a "<br><br>".
        t.dataSharedOutsideEUText = " Outside ";
        t.showDataSharedOutsideEUText = true;
        t.examplesLabel = "Examples";
        t.labelsPurposes = "Purposes";
        t.labelsFeatures = "Features";
        t.labelsNonIabPurposes = "Other purposes";
        t.labelsIabVendors = "IAB vendors";
        t.labelsNonIabVendors = "Other vendors";
        t.tabsPurposeLabel = "Purposes tab";
        t.tabsVendorsLabel = "Vendors tab";
        return s;
    }

    /**
     * Names the purpose "P" plus its id, e.g. purpose(2, true) gives "P2". That purpose is
     * expected to get two toggles on the purposes tab, where the others get one.
     */
    static TCFPurpose purpose(int id, boolean legitimateInterest) {
        TCFPurpose p = new TCFPurpose();
        p.id = id;
        p.name = "P" + id;
        p.showLegitimateInterestToggle = legitimateInterest;
        return p;
    }

    /**
     * TCF data shared by the TCF tests: three purposes, one each of special purpose, feature,
     * special feature and stack, two vendors and a partner count of 42.
     */
    static TCFData tcfData() {
        TCFData d = new TCFData();
        d.purposes = List.of(purpose(1, false), purpose(2, true), purpose(3, false));
        d.specialPurposes = List.of(new TCFSpecialPurpose(1, "Security", "Keep safe", List.of()));
        d.features = List.of(new TCFFeature(1, "Match data", "Combine", List.of()));
        TCFSpecialFeature feature = new TCFSpecialFeature();
        feature.name = "Geolocation";
        d.specialFeatures = List.of(feature);
        // The stack covers purposes 1 and 2, so the first layer groups them in one StackRow and
        // lists purpose 3 as its own row.
        d.stacks = List.of(new TCFStack(10, "Ads stack", null, List.of(1, 2), List.of()));
        TCFVendor a = new TCFVendor();
        a.name = "alpha";
        a.purposes = List.of(new IdAndName(1, "P1"));
        a.legitimateInterestPurposes = List.of(new IdAndName(2, "P2"));
        a.dataSharedOutsideEU = true;
        // Only fr and en entries exist while the settings language is de. The privacy policy row
        // is then expected to use the en URL.
        a.urls = List.of(new VendorUrl("fr", "https://fr", null), new VendorUrl("en", "https://en", "https://li"));
        // Expected as "86400 seconds", so the fractional .9 is dropped, not rounded up.
        a.cookieMaxAgeSeconds = 86400.9;
        a.usesCookies = true;
        a.cookieRefresh = false;
        a.deviceStorageDisclosureUrl = "https://d";
        // Expected as the Retention row text "30 days", using the "days" storage label.
        a.dataRetentionDays = 30;
        // Only a name is set on this vendor, and its detail rows are expected to be empty.
        TCFVendor b = new TCFVendor();
        b.name = "Beta";
        // Listed Beta first but expected as alpha, Beta. Plain String.compareTo would put "Beta"
        // first, so the vendor order is not plain code-point order.
        d.vendors = List.of(b, a);
        d.thirdPartyCount = 42;
        return d;
    }

    /**
     * Three services: s1 essential, s2 and s3 marketing. s3 is the only one with its sixth
     * argument true. It still appears in the marketing category's service list but not in the
     * services tab or the non-IAB vendor section.
     */
    static ConsentLayout build(ConsentLayoutType type, UsercentricsSettings s, TCFData tcf, Boolean optedOut,
            TcfLayoutData tcfLayout, LegalBasisLocalization legalBasis) {
        List<ServiceModel> services = List.of(
                new ServiceModel("s1", "Login", null, "essential", true, false, new ServiceConsent(true), null, null, null, null),
                new ServiceModel("s2", "Ads", null, "marketing", false, false, new ServiceConsent(false), 60L, null, null, null),
                new ServiceModel("s3", "Hidden", null, "marketing", false, true, new ServiceConsent(false), null, null, null, null));
        List<ServiceCategory> categories = List.of(new ServiceCategory("essential", "Essential", "Needed", true),
                new ServiceCategory("marketing", "Marketing", "Ads", false));
        // A null settings argument yields a SettingsState wrapping null, which missingStateFails
        // expects to end in a NullPointerException. Opt-out state and TCF data come through
        // suppliers, so they are read only when the layout asks for them.
        ConsentLayoutContext context = new ConsentLayoutContext(type, new TranslationState(legalBasis),
                new SettingsState(s == null ? null : new SettingsSnapshot(s)),
                new ServicesState(new ConsentLayoutData(null, null, null, categories, services)),
                () -> new OptOutState(optedOut), () -> tcf,
                new AdTechSource(tcf == null ? null : List.of(new AdTechProvider(7, "AdCo", "https://ad", true))));
        // The input carries the theme, the GENERAL labels, controller id "ctrl-1" (expected in the
        // services and ad-tech sections) and the TCF layout data, which may be null.
        return context.buildLayout(new ConsentLayoutData(new ObjectTriple(THEME, null, new ObjectTriple(GENERAL, null, null)),
                "ctrl-1", tcfLayout, List.of(), List.of()));
    }

    static final LegalBasisLocalization LEGAL = new LegalBasisLocalization(new TranslationLabels("Controller ID"));

    /**
     * Fills in the shared TCF layout data and the "Controller ID" translation, which most tests
     * need unchanged.
     */
    static ConsentLayout build(ConsentLayoutType type, UsercentricsSettings s, TCFData tcf, Boolean optedOut) {
        return build(type, s, tcf, optedOut, TCF_LAYOUT, LEGAL);
    }

    @SuppressWarnings("unchecked")
    static List<LayoutTab> tabs(ConsentLayout layout) {
        // The tab list sits in the second layer's third slot, so an unchecked cast is needed to
        // read it as tabs.
        return (List<LayoutTab>) layout.secondLayer.third;
    }

    static List<LayoutSection> sections(LayoutTab tab) {
        // Tab content is either purposes or vendors content. Any other type throws
        // ClassCastException here.
        return tab.content instanceof PurposesTabContent
                ? ((PurposesTabContent) tab.content).sections : ((VendorsTabContent) tab.content).sections;
    }

    @Test
    public void defaultLayout() {
        ConsentLayout layout = build(ConsentLayoutType.DEFAULT, settings(), null, null);
        LayoutHeader header = layout.firstLayer.header;
        assertSame(THEME, layout.theme);
        assertSame(GENERAL, layout.labels.general);
        assertEquals("Privacy", header.title);
        assertEquals("We use services.", header.message);
        assertEquals(List.of("Privacy policy"), map(header.links, k -> k.label)); // blank imprint URL dropped
        assertEquals(List.of("de", "en", "fr"), map(header.languages.options, o -> o.code)); // Deutsch, English, français
        assertNull(header.toggle);
        assertEquals(List.of(2, 1), map(layout.firstLayer.buttons.buttons, b -> b.kind));
        LayoutSection firstSection = layout.firstLayer.sections.get(0);
        assertEquals(List.of("Essential", "Marketing"), map(firstSection.rows, r -> ((SectionItem) r).title));
        // The Essential category row carries no toggle, while the Marketing row is still listed
        // after it.
        assertNull(((SectionItem) firstSection.rows.get(0)).toggle);
        assertEquals(List.of("Categories", "Services"), map(tabs(layout), t -> t.title));
        SectionItem marketing = (SectionItem) sections(tabs(layout).get(0)).get(0).rows.get(1);
        // Category rows hold their services as a ServiceList, and Marketing lists both s2 and s3.
        assertEquals(List.of("s2", "s3"), map(((ServiceList) marketing.content).services, c -> c.id));
        LayoutSection services = sections(tabs(layout).get(1)).get(0);
        assertEquals(List.of("s1", "s2"), map(services.rows, r -> ((SectionItem) r).id)); // hidden service left out
        assertEquals("Controller ID", services.controllerId.title);
        assertEquals("ctrl-1", services.controllerId.controllerId);
    }

    @Test
    public void optOutLayout() {
        // optedOut true here. The header gets a toggle row titled with the optOut label, and both
        // layers show a single button.
        ConsentLayout layout = build(ConsentLayoutType.OPT_OUT, settings(), null, true);
        SectionItem toggle = layout.firstLayer.header.toggle;
        assertEquals("Do not share", toggle.title);
        assertTrue(toggle.toggle.checked);
        assertEquals(List.of(4), map(layout.firstLayer.buttons.buttons, b -> b.kind));
        // The second layer keeps its button layout in the second slot, hence the cast.
        assertEquals(List.of(4), map(((ButtonLayout) layout.secondLayer.second).buttons, b -> b.kind));
        // No recorded state reads as not opted out.
        assertFalse(build(ConsentLayoutType.OPT_OUT, settings(), null, null).firstLayer.header.toggle.toggle.checked);
    }

    @Test
    public void tcfLayout() {
        ConsentLayout layout = build(ConsentLayoutType.TCF, tcfSettings(), tcfData(), null);
        LayoutHeader header = layout.firstLayer.header;
        assertEquals("TCF", header.title);
        // Blank additional info is skipped; the outside-EU text starts a paragraph.
        assertEquals("We and 42 partners Note<br><br>Outside", header.message);
        // TCF adds the manage and vendor-list links after the privacy policy link. The blank
        // imprint URL is still dropped.
        assertEquals(List.of("Privacy policy", "Manage", "Vendor list"), map(header.links, k -> k.label));
        assertEquals(List.of(4, 2, 1), map(layout.firstLayer.buttons.buttons, b -> b.kind));
        assertEquals(List.of("Purposes", "Features", "Other purposes"), map(layout.firstLayer.sections, s -> s.title));
        List<Object> purposeRows = layout.firstLayer.sections.get(0).rows;
        assertEquals(List.of("1", "2"), map(((StackRow) purposeRows.get(0)).items, i -> i.id));
        assertEquals("3", ((TcfItemModel) purposeRows.get(1)).id); // the row no stack holds
        assertEquals(List.of("Purposes tab", "Vendors tab"), map(tabs(layout), t -> t.title));
        List<LayoutSection> purposes = sections(tabs(layout).get(0));
        // The special purpose "Security" comes before the three purposes in the first purposes-tab
        // section.
        assertEquals(List.of("Security", "P1", "P2", "P3"), map(purposes.get(0).rows, r -> ((SectionItem) r).title));
        assertEquals(List.of(1, 2, 1), map(purposes.get(0).rows.subList(1, 4), r -> ((SectionItem) r).toggles.size()));
        // The second purposes-tab section lists special features before features.
        assertEquals(List.of("Geolocation", "Match data"), map(purposes.get(1).rows, r -> ((SectionItem) r).title));
        assertEquals(List.of("IAB vendors", "Other vendors", "Google Ad Technology Providers (ATPs)"),
                map(sections(tabs(layout).get(1)), s -> s.title));
    }

    @Test
    public void tcfFirstLayerSwitches() {
        // Each switch below removes one element: the deny button, the toggles, the non-IAB
        // section, the description and the outside-EU paragraph.
        UsercentricsSettings s = tcfSettings();
        s.tcf2.firstLayerHideButtonDeny = true;
        s.tcf2.firstLayerHideToggles = true;
        s.tcf2.hideNonIabOnFirstLayer = true;
        s.tcf2.firstLayerDescription = null;
        s.tcf2.firstLayerAdditionalInfo = "Info";
        s.tcf2.showDataSharedOutsideEUText = false;
        TCFData data = tcfData();
        // With no purposes, the first layer's "Purposes" section disappears, and
        // hideNonIabOnFirstLayer removes "Other purposes", leaving only "Features".
        data.purposes = List.of();
        FirstLayerLayout first = build(ConsentLayoutType.TCF, s, data, null).firstLayer;
        // Without a description, the message is the additional info and the resurface note joined
        // by one space. No outside-EU paragraph is added because its flag is off.
        assertEquals("Info Note", first.header.message);
        // Hiding the first-layer toggles also drops the "Manage" link.
        assertEquals(List.of("Privacy policy", "Vendor list"), map(first.header.links, k -> k.label));
        assertEquals(List.of(5, 1), map(first.buttons.buttons, b -> b.kind)); // manage button, no deny
        assertEquals(List.of("Features"), map(first.sections, x -> x.title));
    }

    @Test
    public void tcfVendorRows() {
        UsercentricsSettings s = tcfSettings();
        // Only the second-layer deny button is hidden, so the second layer shows two buttons, [4,
        // 1].
        s.tcf2.secondLayerHideButtonDeny = true;
        ConsentLayout layout = build(ConsentLayoutType.TCF, s, tcfData(), null);
        assertEquals(List.of(4, 1), map(((ButtonLayout) layout.secondLayer.second).buttons, b -> b.kind));
        List<LayoutSection> vendors = sections(tabs(layout).get(1));
        assertEquals(List.of("alpha", "Beta"), map(vendors.get(0).rows, r -> ((SectionItem) r).title));
        SectionItem alpha = (SectionItem) vendors.get(0).rows.get(0);
        // alpha has two toggles: the first unchecked, the second checked.
        assertEquals(List.of(false, true), map(alpha.toggles, t -> t.checked));
        List<DetailRow> rows = ((ServiceDetailsContent) alpha.content).content.rows;
        // Rows appear only for the data alpha has: purposes, legitimate-interest purposes, the
        // outside-EU transfer, URLs, storage and retention.
        assertEquals(List.of("Purposes", "Legitimate interest", "Transfer", "Privacy policy", "Legitimate interest",
                "Storage", "Retention"), map(rows, r -> r.label));
        assertEquals("https://en", ((LinkContent) rows.get(3).content).url); // no "de" entry: English
        assertEquals("30 days", ((TextContent) rows.get(6).content).text);
        List<DetailRow> facts = ((StorageContent) rows.get(5).content).facts;
        // Each storage fact comes from a set vendor field. "Non-cookie access" is absent because
        // alpha never sets it.
        assertEquals(List.of("Max age", "Uses cookies", "Cookie refresh", "Disclosure"), map(facts, r -> r.label));
        assertEquals("86400 seconds", ((TextContent) facts.get(0).content).text);
        // cookieRefresh false is shown with the "no" storage label.
        assertEquals("no", ((TextContent) facts.get(2).content).text);
        SectionItem beta = (SectionItem) vendors.get(0).rows.get(1);
        assertEquals(List.of(), ((ServiceDetailsContent) beta.content).content.rows);
        // Non-IAB services: hidden ones left out; cookies always in use.
        SectionItem ads = (SectionItem) vendors.get(1).rows.get(1);
        // Only s1 and s2 are listed, so s3 is left out here too.
        assertEquals(2, vendors.get(1).rows.size());
        assertFalse(ads.toggle.checked);
        DetailRow storage = ((ServiceDetailsContent) ads.content).content.rows.get(0);
        // Ads has a max age of 60 but shows only two storage facts, with no refresh or disclosure
        // row.
        assertEquals(List.of("Max age", "Uses cookies"), map(((StorageContent) storage.content).facts, r -> r.label));
        SectionItem adCo = (SectionItem) vendors.get(2).rows.get(0);
        assertEquals(List.of("7", "AdCo", true), List.of(adCo.id, adCo.title, adCo.toggle.checked));
        assertEquals("Controller ID", vendors.get(2).controllerId.title);
    }

    @Test
    public void missingStateFails() {
        // Four missing inputs, each expected to fail with NullPointerException: settings,
        // translations together with TCF layout data, TCF settings, and TCF layout data alone.
        assertThrows(NullPointerException.class, () -> build(ConsentLayoutType.DEFAULT, null, null, null));
        assertThrows(NullPointerException.class, () -> build(ConsentLayoutType.OPT_OUT, settings(), null, true, null, null));
        assertThrows(NullPointerException.class, () -> build(ConsentLayoutType.TCF, settings(), tcfData(), null)); // no TCF settings
        assertThrows(NullPointerException.class, () -> build(ConsentLayoutType.TCF, tcfSettings(), tcfData(), null, null, LEGAL));
    }
}
