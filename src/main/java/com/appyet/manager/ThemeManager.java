/*
 * Wraps the parsed theme; isDarkTheme reads the IsDark flag taken from the metadata's Theme
 * object.
 */
package com.appyet.manager;

import com.appyet.metadata.MetadataTheme;

public class ThemeManager {
    private final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }
}
