/*
 * Hosts one ForumTopicFragment inside its own frame and forwards its module id and display mode to
 * it. onCreateView reads both values from the arguments, and a runnable posted from
 * onActivityCreated then adds the child under a fixed tag, at most once. Each time the fragment
 * resumes or is made visible, it registers a new MainActivityCallback with MainActivity, so that
 * activity's callback points at this host.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.mozkra.primary.R;

import app.core.callback.MainActivityCallback;
import app.core.ui.TopicHostFragment;
import app.core.common.enums.DisplayMode;

public class ForumTopicContainerFragment extends Fragment implements TopicHostFragment {
    /**
     * Copied from the arguments in onCreateView and passed unchanged to the child fragment; a
     * missing key gives 0.
     */
    private long moduleId;
    /**
     * Null when the arguments hold no "ARG_DISPLAY_MODE" entry, and the child then receives null.
     */
    private DisplayMode displayMode;

    public ForumTopicContainerFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The runnable runs on a later pass of the message loop, so the fragment may have
                // been detached by then, and its child fragment manager can't be used.
                if (!isAdded()) return;
                // The tag lookup keeps a single child: after re-creation the restored
                // ForumTopicFragment is found and is not replaced a second time.
                if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
                    Fragment fragment = new ForumTopicFragment();
                    Bundle args = new Bundle();
                    // onCreateView runs before onActivityCreated, so both fields are already
                    // filled when this runnable reads them.
                    args.putLong("ARG_MODULE_ID", moduleId);
                    args.putSerializable("ARG_DISPLAY_MODE", displayMode);
                    fragment.setArguments(args);
                    fragment.setRetainInstance(true);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            }
        }, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // get argument
        Bundle args = this.getArguments();
        // Arguments are required here, because a null Bundle makes this line throw a
        // NullPointerException.
        moduleId = args.getLong("ARG_MODULE_ID");
        displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

        // Inflate the layout for the fragment
        View view = inflater.inflate(R.layout.forum_topic_root, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the menu-visibility path here re-registers the activity callback each time the
        // fragment resumes, not only when a pager toggles visibility.
        setMenuVisibility(true);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        if (visible && getActivity() instanceof MainActivity) {
            final MainActivity activity = ((MainActivity) getActivity());
            if (activity != null) {
                activity.setActivityCallback(new MainActivityCallback(activity, this));
            }
        }
    }
}
