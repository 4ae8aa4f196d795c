package com.appyet.manager;

import app.core.common.enums.ScreenName;

/** Stands in for an analytics service: it only records the last screen shown. */
public class Analytics {
    public ScreenName lastScreen;

    public void trackScreen(ScreenName screenName) {
        lastScreen = screenName;
    }
}
