// Stand-in for the outside consent library's first-layer settings: data only.
package com.usercentrics.sdk.v2.settings.data;

public final class FirstLayer {
    private final FirstLayerLogoPosition logoPosition;
    private final FirstLayerCloseOption closeOption;

    public FirstLayer(FirstLayerLogoPosition logoPosition, FirstLayerCloseOption closeOption) {
        this.logoPosition = logoPosition;
        this.closeOption = closeOption;
    }

    public FirstLayerLogoPosition getLogoPosition() { return logoPosition; }
    public FirstLayerCloseOption getCloseOption() { return closeOption; }
}
