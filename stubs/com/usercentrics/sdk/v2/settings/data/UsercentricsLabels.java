// Stand-in for the outside consent library's settings labels: data only.
package com.usercentrics.sdk.v2.settings.data;

public final class UsercentricsLabels {
    public String privacyPolicyLinkText;
    public String imprintLinkText;
    public String transferToThirdCountries;
    public String btnAcceptAll;
    public String btnDeny;
    public String btnSave;
    public String firstLayerTitle;
    public String firstLayerDescription;
    public String secondLayerTitle;
    public String secondLayerDescription;
    public String categories;
    public String services;
    public String optOut;

    public String getPrivacyPolicyLinkText() { return privacyPolicyLinkText; }
    public String getImprintLinkText() { return imprintLinkText; }
    public String getTransferToThirdCountries() { return transferToThirdCountries; }
    public String getBtnAcceptAll() { return btnAcceptAll; }
    public String getBtnDeny() { return btnDeny; }
    public String getBtnSave() { return btnSave; }
    public String getFirstLayerTitle() { return firstLayerTitle; }
    public String getFirstLayerDescription() { return firstLayerDescription; }
    public String getSecondLayerTitle() { return secondLayerTitle; }
    public String getSecondLayerDescription() { return secondLayerDescription; }
    public String getCategories() { return categories; }
    public String getServices() { return services; }
    public String getOptOut() { return optOut; }
}
