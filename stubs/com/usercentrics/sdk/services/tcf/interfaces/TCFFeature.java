// Stand-in for the outside consent library's TCF feature: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public final class TCFFeature {
    private final int id;
    private final String name;
    private final String purposeDescription;
    private final List<String> illustrations;

    public TCFFeature(int id, String name, String purposeDescription, List<String> illustrations) {
        this.id = id;
        this.name = name;
        this.purposeDescription = purposeDescription;
        this.illustrations = illustrations;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getPurposeDescription() { return purposeDescription; }
    public List<String> getIllustrations() { return illustrations; }
}
