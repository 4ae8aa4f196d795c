/*
 * Hosts the forum browser in a frame and starts its first level. After the activity is created, it
 * posts a zero-delay runnable that adds a root ForumBrowseFragment to the frame through the child
 * fragment manager, unless one tagged "ForumBrowseFragment" already exists. Deeper levels replace
 * each other inside this frame on the child back stack. On each resume it registers a
 * MainActivityCallback built from the activity and this fragment.
 */
package app.forum.topic;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.mozkra.primary.R;

import app.core.callback.MainActivityCallback;
import app.core.ui.TopicHostFragment;
import app.core.util.ErrorLogger;

public class ForumRootFragment extends Fragment implements TopicHostFragment {

    public long moduleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // getLong returns 0 if "ModuleId" is missing. The value is passed unchanged to the root
        // browse level.
        moduleId = bundle.getLong("ModuleId");
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setActivityCallback(new MainActivityCallback(mainActivity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later, so it stops if the fragment has been detached by
                    // then.
                    if (!ForumRootFragment.this.isAdded()) {
                        return;
                    }

                    // Deeper browse levels are added with the same tag, so finding any of them,
                    // for example after a recreation, prevents adding a second root.
                    Fragment browseFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (browseFragment == null) {
                        browseFragment = new ForumBrowseFragment();
                        Bundle bundle = new Bundle();
                        bundle.putLong("ModuleId", ForumRootFragment.this.moduleId);
                        browseFragment.setArguments(bundle);
                        // A retained instance keeps its loadTask and adapter when its view is
                        // recreated, which lets onActivityCreated reuse a finished load.
                        browseFragment.setRetainInstance(true);
                        FragmentManager fragmentManager = getChildFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
