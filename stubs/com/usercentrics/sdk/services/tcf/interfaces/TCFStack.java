// Stand-in for the outside consent library's TCF stack (a named group of purposes and special features): data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import java.util.List;

public final class TCFStack {
    private final int id;
    private final String name;
    private final String description;
    private final List<Integer> purposeIds;
    private final List<Integer> specialFeatureIds;

    public TCFStack(int id, String name, String description, List<Integer> purposeIds, List<Integer> specialFeatureIds) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.purposeIds = purposeIds;
        this.specialFeatureIds = specialFeatureIds;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<Integer> getPurposeIds() { return purposeIds; }
    public List<Integer> getSpecialFeatureIds() { return specialFeatureIds; }
}
