// Stand-in for the outside consent library's settings: data only.
package com.usercentrics.sdk.v2.settings.data;

import java.util.List;

public final class UsercentricsSettings {
    public UsercentricsLabels labels = new UsercentricsLabels();
    public TCF2Settings tcf2;
    public FirstLayer firstLayer;
    public UsercentricsCustomization customization;
    public String privacyPolicyUrl;
    public String imprintUrl;
    public String language;
    public List<String> languagesAvailable = List.of();
    public boolean enablePoweredBy;
    public DpsDisplayFormat dpsDisplayFormat;

    public UsercentricsLabels getLabels() { return labels; }
    public TCF2Settings getTcf2() { return tcf2; }
    public FirstLayer getFirstLayer() { return firstLayer; }
    public UsercentricsCustomization getCustomization() { return customization; }
    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
    public String getImprintUrl() { return imprintUrl; }
    public String getLanguage() { return language; }
    public List<String> getLanguagesAvailable() { return languagesAvailable; }
    public boolean getEnablePoweredBy() { return enablePoweredBy; }
    public DpsDisplayFormat getDpsDisplayFormat() { return dpsDisplayFormat; }
}
