// Stand-in for the outside consent library's device storage disclosure object; the layouts only pass it on.
package com.usercentrics.sdk.v2.settings.data;

public final class ConsentDisclosureObject {
}
