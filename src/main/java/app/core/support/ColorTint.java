package app.core.support;

import android.graphics.Color;

public class ColorTint {
    /** Moves each channel the given fraction (0 to 1) of the way towards black. */
    public static int darken(int color, double fraction) {
        double keep = 1 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
