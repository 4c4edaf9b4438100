// Stand-in for the outside consent library's TCF purpose: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public final class TCFPurpose {
    public int id;
    public String name;
    public String purposeDescription;
    public List<String> illustrations;
    public Boolean consent;
    public Boolean legitimateInterestConsent;
    public boolean showLegitimateInterestToggle;
    public int numberOfVendors;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getPurposeDescription() { return purposeDescription; }
    public List<String> getIllustrations() { return illustrations; }
    public Boolean getConsent() { return consent; }
    public Boolean getLegitimateInterestConsent() { return legitimateInterestConsent; }
    public boolean getShowLegitimateInterestToggle() { return showLegitimateInterestToggle; }
    public int getNumberOfVendors() { return numberOfVendors; }
}
