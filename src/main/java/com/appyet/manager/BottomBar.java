package com.appyet.manager;

import android.view.View;

/** The main screen's bottom bar, which hides while the content scrolls up. */
public class BottomBar {
    private View view;

    public void attach(View view) {
        this.view = view;
    }

    public void hide() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
