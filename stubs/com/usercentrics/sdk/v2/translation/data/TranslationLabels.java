// Stand-in for the outside consent library's translated labels: data only.
package com.usercentrics.sdk.v2.translation.data;

public final class TranslationLabels {
    private final String controllerIdTitle;

    public TranslationLabels(String controllerIdTitle) { this.controllerIdTitle = controllerIdTitle; }

    public String getControllerIdTitle() { return controllerIdTitle; }
}
