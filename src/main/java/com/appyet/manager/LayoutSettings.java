package com.appyet.manager;

public class LayoutSettings {
    private final int searchBarMode;

    public LayoutSettings(int searchBarMode) {
        this.searchBarMode = searchBarMode;
    }

    /** 1: the search item in the toolbar; 2: also the search field in the app bar. */
    public int getSearchBarMode() {
        return searchBarMode;
    }
}
