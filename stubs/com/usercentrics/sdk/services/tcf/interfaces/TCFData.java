// Stand-in for the outside consent library's TCF data snapshot: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public final class TCFData {
    public List<TCFPurpose> purposes = List.of();
    public List<TCFSpecialPurpose> specialPurposes = List.of();
    public List<TCFFeature> features = List.of();
    public List<TCFSpecialFeature> specialFeatures = List.of();
    public List<TCFStack> stacks = List.of();
    public List<TCFVendor> vendors = List.of();
    public int thirdPartyCount;

    public List<TCFPurpose> getPurposes() { return purposes; }
    public List<TCFSpecialPurpose> getSpecialPurposes() { return specialPurposes; }
    public List<TCFFeature> getFeatures() { return features; }
    public List<TCFSpecialFeature> getSpecialFeatures() { return specialFeatures; }
    public List<TCFStack> getStacks() { return stacks; }
    public List<TCFVendor> getVendors() { return vendors; }
    public int getThirdPartyCount() { return thirdPartyCount; }
}
