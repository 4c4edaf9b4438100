// Stand-in for the outside consent library's enum of this name.
package com.usercentrics.sdk.v2.settings.data;

public enum DpsDisplayFormat { ALL, SHORT }
