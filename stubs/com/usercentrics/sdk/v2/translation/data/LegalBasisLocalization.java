// Stand-in for the outside consent library's legal-basis translations (its labels getter keeps the library's internal JVM name).
package com.usercentrics.sdk.v2.translation.data;

public final class LegalBasisLocalization {
    private final TranslationLabels labels;

    public LegalBasisLocalization(TranslationLabels labels) { this.labels = labels; }

    public TranslationLabels getLabels$usercentrics_release() { return labels; }
}
