// Stand-in for the outside consent library's service id strategy (its Kotlin companion): each item's own id as text.
package com.usercentrics.sdk.models.settings;

import com.usercentrics.sdk.AdTechProvider;
import com.usercentrics.sdk.services.tcf.interfaces.TCFFeature;
import com.usercentrics.sdk.services.tcf.interfaces.TCFSpecialPurpose;

public final class ServicesIdStrategy$Companion {
    public String id(TCFSpecialPurpose specialPurpose) { return String.valueOf(specialPurpose.getId()); }
    public String id(TCFFeature feature) { return String.valueOf(feature.getId()); }
    public String id(AdTechProvider provider) { return String.valueOf(provider.getId()); }
}
