// Stand-in for the outside consent library's TCF vendor: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

import com.usercentrics.sdk.v2.settings.data.ConsentDisclosureObject;
import com.usercentrics.tcf.core.model.gvl.VendorUrl;
import java.util.List;

public final class TCFVendor {
    public int id;
    public String name;
    public Boolean consent;
    public Boolean legitimateInterestConsent;
    public List<IdAndName> purposes = List.of();
    public List<IdAndName> legitimateInterestPurposes = List.of();
    public List<IdAndName> specialPurposes = List.of();
    public List<IdAndName> features = List.of();
    public List<IdAndName> specialFeatures = List.of();
    public List<IdAndName> dataCategories = List.of();
    public Integer dataRetentionDays;
    public List<VendorUrl> urls = List.of();
    public Boolean dataSharedOutsideEU;
    public Double cookieMaxAgeSeconds;
    public boolean usesCookies;
    public Boolean cookieRefresh;
    public Boolean usesNonCookieAccess;
    public String deviceStorageDisclosureUrl;
    public ConsentDisclosureObject deviceStorage;

    public int getId() { return id; }
    public String getName() { return name; }
    public Boolean getConsent() { return consent; }
    public Boolean getLegitimateInterestConsent() { return legitimateInterestConsent; }
    public List<IdAndName> getPurposes() { return purposes; }
    public List<IdAndName> getLegitimateInterestPurposes() { return legitimateInterestPurposes; }
    public List<IdAndName> getSpecialPurposes() { return specialPurposes; }
    public List<IdAndName> getFeatures() { return features; }
    public List<IdAndName> getSpecialFeatures() { return specialFeatures; }
    public List<IdAndName> getDataCategories() { return dataCategories; }
    public Integer getDataRetentionDays() { return dataRetentionDays; }
    public List<VendorUrl> getUrls() { return urls; }
    public Boolean getDataSharedOutsideEU() { return dataSharedOutsideEU; }
    public Double getCookieMaxAgeSeconds() { return cookieMaxAgeSeconds; }
    public boolean getUsesCookies() { return usesCookies; }
    public Boolean getCookieRefresh() { return cookieRefresh; }
    public Boolean getUsesNonCookieAccess() { return usesNonCookieAccess; }
    public String getDeviceStorageDisclosureUrl() { return deviceStorageDisclosureUrl; }
    public ConsentDisclosureObject getDeviceStorage() { return deviceStorage; }
}
