package info.quavifen.bvs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists the Lessons of a public Web channel.
 */
public class FragmentLessonsListWeb extends FragmentLessons {
    public final String logPrefix = "FragmentLessonsListWeb > ";

    /**
     * Fill GridRow adapter with fetched Channel data, or a warning row when offline
     */
    @Override
    public void openChannel(Lesson channelLesson) {
        // The reported screen depends on the "lessons_private_only" preference, which is false
        // when unset. It is reported before the network check, so it is reported offline too.
        listener.onScreenOpened(PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext()).getBoolean("lessons_private_only", false) ? Screen.FSCR_LESSONS_LIST_CHANNEL_PRVT_WEB : Screen.FSCR_LESSONS_LIST_CHANNEL_PBLC_WEB);
        // Offline, no fetch starts; a warning row is added after the current rows instead.
        if (NLV.isNetworkConnected((ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // Show Progress
            setRefreshing(true);
            // fetch from network
            fetchListTask = new FetchListTask();
            // webChannelId is an int, while the task takes a Long.
            fetchListTask.execute(Long.valueOf(channelLesson.webChannelId));
        } else {
            // Rendered as [Warning]
            adapter.lessons.add(createChannelWarningRow());
        }
    }

    /** Loads the channel's Lessons from the network */
    @Override
    public void onListRefreshed() {
        Log.d("NLV", logPrefix +"lssnlistReloadData");
        if (NLV.isNetworkConnected((ConnectivityManager) NLV.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            setRefreshing(true);
            // With no displayed lesson, or a channel id of 0, the task runs with no argument.
            // Otherwise the displayed channel is opened again through openChannel.
            if (displayedLesson == null || displayedLesson.webChannelId == 0) {
                fetchListTask = new FetchListTask();
                fetchListTask.execute();
            } else {
                openChannel(displayedLesson); // a folder reports its screen
            }

        } else {
            adapter.lessons.add(createChannelWarningRow());
            setRefreshing(false); // a pull has started the spinner
        }
    }

    //----- Fragment Events -----//

    /** [Life] Fragment is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", logPrefix+"Activity is in the onCreate() event");
        setHasOptionsMenu(true);
        // The instance is kept across configuration changes, together with displayedLesson and
        // fetchListTask.
        setRetainInstance(true);
    }

    /** Called to have the fragment instantiate its user interface view. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", logPrefix+"Activity is in the onCreateView() event");
        rootView = inflater.inflate(R.layout.common_recyclerview_swipe2refresh, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        if (savedInstanceState != null) {
            // Restore the channel that was displayed
            Lesson savedLesson = new Lesson();
            // Only the channel id is restored, and the key must match onSaveInstanceState. A
            // missing key gives 0, so onListRefreshed then fetches with no channel.
            savedLesson.webChannelId = savedInstanceState.getInt("mylessons:webChannelID");
            setDisplayedLesson(savedLesson);
        }
        initList();
        // Load List data from Web
        onListRefreshed();

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        onListRefreshed();
                    }
                }
        );

        return rootView;

    }

    /** (!) Called immediately after onCreateView() event */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /** [Life] Fragment is started */
    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", logPrefix+"Activity is in the onStart() event");
    }

    /** [Life] Foreground Fragment is active and user can interact with it */
    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", logPrefix+"Activity is in the onResume() event");
    }

    /** [Life] Fragment is paused */
    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", logPrefix+"Activity is in the onPause() event");
    }

    /** [Life] Moved to background */
    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", logPrefix+"Activity is in the onStop() event");
    }

    /**
     * [Save] Remembers the displayed channel.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", logPrefix+"Activity is in the onSaveInstanceState() event");
        if (displayedLesson != null) {
            savedInstanceState.putInt("mylessons:webChannelID", displayedLesson.webChannelId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
}
