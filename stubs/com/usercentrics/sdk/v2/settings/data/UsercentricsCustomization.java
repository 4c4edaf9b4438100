// Stand-in for the outside consent library's customization settings: data only.
package com.usercentrics.sdk.v2.settings.data;

public final class UsercentricsCustomization {
    private final String logoUrl;

    public UsercentricsCustomization(String logoUrl) { this.logoUrl = logoUrl; }

    public String getLogoUrl() { return logoUrl; }
}
