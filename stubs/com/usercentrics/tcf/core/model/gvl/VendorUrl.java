// Stand-in for the outside consent library's vendor URL entry (one per language): data only.
package com.usercentrics.tcf.core.model.gvl;

public final class VendorUrl {
    private final String langId;
    private final String privacy;
    private final String legIntClaim;

    public VendorUrl(String langId, String privacy, String legIntClaim) {
        this.langId = langId;
        this.privacy = privacy;
        this.legIntClaim = legIntClaim;
    }

    public String getLangId() { return langId; }
    public String getPrivacy() { return privacy; }
    public String getLegIntClaim() { return legIntClaim; }
}
