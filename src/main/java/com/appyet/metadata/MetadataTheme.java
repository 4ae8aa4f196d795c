/*
 * Theme settings read from the metadata's Theme object by MetadataManager.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public boolean IsDark;
}
