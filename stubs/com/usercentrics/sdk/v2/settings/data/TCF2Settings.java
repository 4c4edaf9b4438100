// Stand-in for the outside consent library's TCF settings: data only.
package com.usercentrics.sdk.v2.settings.data;

public final class TCF2Settings {
    public String buttonsAcceptAllLabel;
    public String buttonsDenyAllLabel;
    public String buttonsSaveLabel;
    public String linksManageSettingsLabel;
    public String linksVendorListLinkLabel;
    public String firstLayerTitle;
    public String firstLayerDescription;
    public String firstLayerAdditionalInfo;
    public String appLayerNoteResurface;
    public String dataSharedOutsideEUText;
    public boolean showDataSharedOutsideEUText;
    public FirstLayerMobileVariant firstLayerMobileVariant;
    public Boolean firstLayerHideButtonDeny;
    public boolean firstLayerHideToggles;
    public boolean hideNonIabOnFirstLayer;
    public String secondLayerTitle;
    public String secondLayerDescription;
    public boolean secondLayerHideButtonDeny;
    public boolean secondLayerHideToggles;
    public boolean hideLegitimateInterestToggles;
    public String labelsPurposes;
    public String labelsFeatures;
    public String labelsNonIabPurposes;
    public String labelsIabVendors;
    public String labelsNonIabVendors;
    public String examplesLabel;
    public String tabsPurposeLabel;
    public String tabsVendorsLabel;

    public String getButtonsAcceptAllLabel() { return buttonsAcceptAllLabel; }
    public String getButtonsDenyAllLabel() { return buttonsDenyAllLabel; }
    public String getButtonsSaveLabel() { return buttonsSaveLabel; }
    public String getLinksManageSettingsLabel() { return linksManageSettingsLabel; }
    public String getLinksVendorListLinkLabel() { return linksVendorListLinkLabel; }
    public String getFirstLayerTitle() { return firstLayerTitle; }
    public String getFirstLayerDescription() { return firstLayerDescription; }
    public String getFirstLayerAdditionalInfo() { return firstLayerAdditionalInfo; }
    public String getAppLayerNoteResurface() { return appLayerNoteResurface; }
    public String getDataSharedOutsideEUText() { return dataSharedOutsideEUText; }
    public boolean getShowDataSharedOutsideEUText() { return showDataSharedOutsideEUText; }
    public FirstLayerMobileVariant getFirstLayerMobileVariant() { return firstLayerMobileVariant; }
    public Boolean getFirstLayerHideButtonDeny() { return firstLayerHideButtonDeny; }
    public boolean getFirstLayerHideToggles() { return firstLayerHideToggles; }
    public boolean getHideNonIabOnFirstLayer() { return hideNonIabOnFirstLayer; }
    public String getSecondLayerTitle() { return secondLayerTitle; }
    public String getSecondLayerDescription() { return secondLayerDescription; }
    public boolean getSecondLayerHideButtonDeny() { return secondLayerHideButtonDeny; }
    public boolean getSecondLayerHideToggles() { return secondLayerHideToggles; }
    public boolean getHideLegitimateInterestToggles() { return hideLegitimateInterestToggles; }
    public String getLabelsPurposes() { return labelsPurposes; }
    public String getLabelsFeatures() { return labelsFeatures; }
    public String getLabelsNonIabPurposes() { return labelsNonIabPurposes; }
    public String getLabelsIabVendors() { return labelsIabVendors; }
    public String getLabelsNonIabVendors() { return labelsNonIabVendors; }
    public String getExamplesLabel() { return examplesLabel; }
    public String getTabsPurposeLabel() { return tabsPurposeLabel; }
    public String getTabsVendorsLabel() { return tabsVendorsLabel; }
}
