// Stand-in for the outside consent library's TCF special purpose: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public final class TCFSpecialPurpose {
    private final int id;
    private final String name;
    private final String purposeDescription;
    private final List<String> illustrations;

    public TCFSpecialPurpose(int id, String name, String purposeDescription, List<String> illustrations) {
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
