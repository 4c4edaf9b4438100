// Stand-in for the outside consent library's id-and-name entry of a TCF vendor: data only.
package com.usercentrics.sdk.services.tcf.interfaces;

public final class IdAndName {
    private final int id;
    private final String name;

    public IdAndName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
}
