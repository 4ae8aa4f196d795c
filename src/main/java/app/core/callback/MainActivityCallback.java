package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/** MainActivity hands Back to this first: it returns one level in the fragment's own stack. */
public class MainActivityCallback {
    private final MainActivity mainActivity;
    private final Fragment fragment;

    public MainActivityCallback(MainActivity mainActivity, Fragment fragment) {
        this.mainActivity = mainActivity;
        this.fragment = fragment;
    }

    /** True when a level was popped; false leaves Back to the activity. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager fragmentManager = fragment.getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() == 0) {
            return false;
        }
        fragmentManager.popBackStack();
        mainActivity.showToolbar(null);
        return true;
    }
}
