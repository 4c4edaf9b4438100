// Stand-in for the outside consent library's TCF special feature: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public final class TCFSpecialFeature {
    public int id;
    public String name;
    public String purposeDescription;
    public List<String> illustrations;
    public Boolean consent;
    public int numberOfVendors;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getPurposeDescription() { return purposeDescription; }
    public List<String> getIllustrations() { return illustrations; }
    public Boolean getConsent() { return consent; }
    public int getNumberOfVendors() { return numberOfVendors; }
}
