// Stand-in for the outside consent library's ad-tech provider entry: data only.
package com.usercentrics.sdk;

public final class AdTechProvider {
    private final int id;
    private final String name;
    private final String privacyPolicyUrl;
    private final boolean consent;

    public AdTechProvider(int id, String name, String privacyPolicyUrl, boolean consent) {
        this.id = id;
        this.name = name;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.consent = consent;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
    public boolean getConsent() { return consent; }
}
