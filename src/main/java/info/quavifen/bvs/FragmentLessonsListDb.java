/*
 * Fills a swipe-to-refresh list of lessons and channels from the local session table.
 * onListRefreshed is the central reload: at top level it queries channel rows, then lessons with
 * no channel name, then appends warning and channel buttons; inside a channel it queries only that
 * channel's lessons and appends a back row. Both query helpers append Lesson rows into a list
 * owned by the caller and wrap their single query in openDatabase and closeDatabase calls. The
 * inherited displayedLesson decides which branch the next reload takes, and its sessionId is saved
 * and restored across instance state.
 */
package info.quavifen.bvs;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import info.quavifen.bvs.database.DatabaseManager;
import org.acra.ACRA;

public class FragmentLessonsListDb extends FragmentLessons {

    //////////////////////////////////////////////////////////////
    // Members
    public final String logPrefix = "FragmentLessonsListDb > ";

    //////////////////////////////////////////////////////////////////////////
    //
    //      private loadLessonListFromDB
    //
    //////////////////////////////////////////////////////////////////////////
    private Lesson loadLessonsFromDb(String parentChannel, ArrayList<Lesson> customLessonList) {
        // Appends one Lesson per matching row to customLessonList and returns the row to treat as
        // active: the first row by default, replaced by each later row whose webLessonId equals
        // the displayed lesson's. It returns null only when no row was added. A null parentChannel
        // selects lessons with a null or empty channel name; otherwise the name is escaped and
        // quoted as an SQL literal.
        Log.d("NLV", logPrefix + "loadLessonListFromDB");
        // The active lesson is matched through webLessonId, so 0 is used
        // when nothing is displayed yet.
        long activeLessonId = 0;
        if (displayedLesson != null) activeLessonId = displayedLesson.webLessonId;
        Lesson activeLesson= null;
        // Read once before the loop; indexes 1 to 5 are read below, so the array needs at least
        // six entries.
        String[] level = getResources().getStringArray(R.array.optionsStudentLevels);

        // countWords uses SQLite integer division, e.g. a practiceIDs length of 23 gives (23+1)/8
        // = 3, and a null practiceIDs gives a null count. Only rows with a createDate and an _id
        // from 20 to 70 inclusive are selected.
        final String sqlLessons = "" +
                "SELECT "
                + "_id"
                + ", lesson_name"
                + ", notes"
                + ", createDate"
                + ", SUBSTR(lesson_description,0,200) AS lesson_description200"
                + ", lesson_channel_name"
                + ", ((LENGTH(practiceIDs)+1)/8) as countWords"
                + ", lesson_votes"
                + ", lesson_downloads"
                + ",lesson_level"
                + ",lesson_webid"
                + " FROM session"
                + " WHERE createDate IS NOT NULL"
                + " AND "
                + (parentChannel!=null
                  ? buildQueryClause("_id BETWEEN 20 AND 70 AND lesson_channel_name="+DatabaseUtils.sqlEscapeString(parentChannel), null)
                  : buildQueryClause("_id BETWEEN 20 AND 70 AND (lesson_channel_name IS NULL OR lesson_channel_name='')", null))
                        ;

        try {
            Log.d("NLV", logPrefix + "sqlLessons: " + sqlLessons);
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sqlLessons, null);
            if (cursor != null ) {
                // moveToFirst returns false on an empty result, so no rows are added and null is
                // returned.
                if  (cursor.moveToFirst()) {
                    do {
                        Log.v("NLV", logPrefix + "loadLessonsFromDB lesson :" + cursor.getString(cursor.getColumnIndex("_id")));
                        Lesson lssnGroup = new Lesson();
                        lssnGroup.lessonType = Lesson.LessonType.LESSON;
                        lssnGroup.dataSource = Lesson.DataSource.DB;
                        lssnGroup.lessonName = cursor.getString(cursor.getColumnIndex("lesson_name"));

                        lssnGroup.sessionId = cursor.getInt(cursor.getColumnIndex("_id"));
                        lssnGroup.webLessonId = cursor.getInt(cursor.getColumnIndex("lesson_webid"));
                        lssnGroup.votes = cursor.getInt(cursor.getColumnIndex("lesson_votes"));

                        lssnGroup.downloadCount = cursor.getInt(cursor.getColumnIndex("lesson_downloads"));

                        lssnGroup.lessonDescription = cursor.getString(cursor.getColumnIndex("lesson_description200"));
                        lssnGroup.wordCountText = cursor.getString(cursor.getColumnIndex("countWords"));

                        lssnGroup.level = cursor.getInt(cursor.getColumnIndex("lesson_level"));
                        lssnGroup.channelName = cursor.getString(cursor.getColumnIndex("lesson_channel_name"));

                        int levelColumnValue = cursor.getInt(cursor.getColumnIndex("lesson_level"));
                        // Level 0 leaves the label empty; other values are halved rounding up and
                        // clamped to indexes 1 to 5, e.g. 1 and 2 give 1, 4 gives (4+1)/2 = 2, 12
                        // gives 6 which is clamped to 5, and a negative value gives 1.
                        if  (levelColumnValue == 0) {
                            lssnGroup.lessonLevelString = "";
                        } else {
                            lssnGroup.lessonLevelString = level[Math.min(5,Math.max(1,(levelColumnValue+1)/2))];
                        }


                        // This overwrites the LESSON type set above, so every row added here is
                        // LESSON_DWNLDD.
                        lssnGroup.lessonType = Lesson.LessonType.LESSON_DWNLDD;
                        customLessonList.add(lssnGroup);
                        // mark current active trace in list if exist
                        if (activeLesson == null || lssnGroup.webLessonId == activeLessonId)
                            activeLesson = lssnGroup;

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            // Rows added before the failure stay in the list and the active row found so far is
            // still returned; the exception is reported only when both flags are set.
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {ACRA.getErrorReporter().handleException(e);}
        } finally {
            // Runs on both normal and exceptional exit.
            DatabaseManager.getInstance().closeDatabase();
        }
        return activeLesson;
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //      private loadChannelsFromDB
    //
    //////////////////////////////////////////////////////////////////////////
    private void loadChannelsFromDb(ArrayList<Lesson> customLessonList) {
        // Appends one CHANNEL_DWLDD row per result row, using the same createDate and _id range as
        // the lesson query but only rows with a non-empty channel name; here buildQueryClause also
        // receives the channel-name column, and COUNT(_id) supplies lessonCount.
        Log.v("NLV", logPrefix + "loadChannelsFromDB");
        final String sqlChannels = ""
                + "SELECT "
                + "_id"
                + ", lesson_channel_name"
                + ", ((LENGTH(practiceIDs)+1)/8) as countWords"
                + ", COUNT(_id) AS lessonCount"
                + " FROM session"
                + " WHERE createDate IS NOT NULL"
                + " AND "
                + buildQueryClause("_id BETWEEN 20 AND 70 AND lesson_channel_name NOT NULL AND lesson_channel_name<>'' ", "lesson_channel_name");

        Cursor cursor;
        try {
            Log.d("NLV", logPrefix + "sqlChannels: " + sqlChannels);
            cursor = DatabaseManager.getInstance().openDatabase().rawQuery(sqlChannels, null);
            if (cursor != null ) {
                if  (cursor.moveToFirst()) {
                    do {
                        Log.v("NLV", logPrefix + "loadChannelsFromDB Channel :" + cursor.getString(cursor.getColumnIndex("lesson_channel_name")));
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));

                        // skip records without id
                        if (id != 0) {
                            Lesson lssnChannel = new Lesson();
                            lssnChannel.lessonType = Lesson.LessonType.CHANNEL_DWLDD;
                            lssnChannel.dataSource = Lesson.DataSource.DB;
                            lssnChannel.lessonName = cursor.getString(cursor.getColumnIndex("lesson_channel_name"));
                            lssnChannel.lessonDescription = "";
                            // For a channel, wordCountText holds its lesson count.
                            lssnChannel.wordCountText = cursor.getString(cursor.getColumnIndex("lessonCount"));
                            customLessonList.add(lssnChannel);

                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {ACRA.getErrorReporter().handleException(e);}
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }


    //////////////////////////////////////////////////////////////////////////
    //
    //      public lssnlistLoadChannel
    //
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void openChannel(Lesson lessonChannel) {
        // Shows only the lessons of the channel named by lessonChannel.lessonName; displayedLesson
        // becomes the active row returned by loadLessonsFromDb, or null when the channel has no
        // lessons. The back row is appended after loading, so it is always the last item.
        Log.v("NLV", logPrefix + "lssnlistLoadChannel");

        setRefreshing(true);

        listener.onScreenOpened(Screen.FSCR_LESSONS_LIST_CHANNEL_DB);

        ArrayList<Lesson> customLessonList = new ArrayList<Lesson>();
        setDisplayedLesson(loadLessonsFromDb(lessonChannel.lessonName, customLessonList));

        setRefreshing(false);

        // add system button to navigate to top parent
        customLessonList.add(createBackRow());

        adapter.replaceLessons(customLessonList);
        listener.onLessonLoaded(displayedLesson);
        notifyListChanged();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //      public lssnlistReloadData
    //
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onListRefreshed() {
        // Rebuilds the whole list from the database and replaces the adapter content; it runs when
        // the view is created and on each pull-to-refresh. The channel branch needs
        // displayedLesson to be a non-WARNING lesson with a non-empty channelName; null or
        // anything else rebuilds the top level.
        Log.d("NLV", logPrefix + "lssnlistReloadData");

        setRefreshing(true);
        Lesson activeLesson;
        ArrayList<Lesson> customLessonList = new ArrayList<Lesson>();

        // if user navigated into a channel, reload only the lessons of that channel
        if (displayedLesson != null && displayedLesson.channelName != null && !displayedLesson.channelName.equals("") && displayedLesson.lessonType!=Lesson.LessonType.WARNING) {
            activeLesson = loadLessonsFromDb(displayedLesson.channelName, customLessonList);
            setDisplayedLesson(activeLesson);

            // add system button to navigate to top parent
            customLessonList.add(createBackRow());
        }
        else {
            // Channels are loaded first, so they come before the channel-less lessons in the list.
            loadChannelsFromDb(customLessonList);
            activeLesson = (loadLessonsFromDb(null, customLessonList));
            setDisplayedLesson(activeLesson);

            // append list with items if needed
            if (activeLesson == null && customLessonList.isEmpty()) {
                // Added only when neither channels nor channel-less lessons were found.
                customLessonList.add(createSyncWarningRow());
            }
            customLessonList.add(createPrivateChannelsButton());
            customLessonList.add(createPublicChannelsButton());
        }

        // Both branches append at least one row, so get(0) always exists. When no lesson was
        // chosen, a first row whose type group matches CHANNEL becomes displayedLesson, e.g. the
        // first channel at top level when there are channels but no channel-less lessons.
        if (activeLesson == null && customLessonList.get(0).lessonType.getGroup() == Lesson.LessonType.CHANNEL.getCode()) {
            setDisplayedLesson(customLessonList.get(0));
        }

        setRefreshing(false);

        adapter.replaceLessons(customLessonList);
        notifyListChanged();
        listener.onLessonLoaded(displayedLesson);
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //          Activity Lifecycle Monitoring
    //
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", logPrefix + "Activity is in the onCreate() event");
        // Lets the fragment contribute items to the options menu.
        setHasOptionsMenu(true);

        // permanently retain local state variables and layout content if application is stopped or paused
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", logPrefix + "Activity is in the onCreateView() event");

        // swipeRefresh is used below without a null check, so this layout must contain
        // activity_main_swipe_refresh_layout.
        rootView = inflater.inflate(R.layout.common_recyclerview_swipe2refresh, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);


        // Bundle.getLong returns 0 when the key is absent, which happens when no lesson was
        // displayed at save time.
        if (savedInstanceState != null) {
            // The saved key holds sessionId, which is the row _id, and not the web id used for
            // matching in loadLessonsFromDb.
            setDisplayedLesson(loadLessonFromDb(savedInstanceState.getLong("mylessons:lessonID")));
        }

        // The list is set up before the first load writes into it.
        initList();

        // The first load runs directly here, so the view is returned already filled.
        onListRefreshed();

        // Pull-to-refresh reruns the same full reload.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onListRefreshed();
            }
        });

        return rootView;
    }

    /**
     * This and the following lifecycle overrides up to onDestroy only call the superclass, most of
     * them also logging.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", logPrefix + "Activity is in the onStart() event");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", logPrefix + "Activity is in the onResume() event");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", logPrefix + "Activity is in the onPause() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", logPrefix + "Activity is in the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", logPrefix + "Activity is in the onDestroy() event");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // save internal values of this fragment
        Log.v("NLV", logPrefix + "Activity is in the onSaveInstanceState() event");
        // Nothing is stored when no lesson is displayed; the key matches the one onCreateView
        // reads back.
        if (displayedLesson != null) {
            savedInstanceState.putLong("mylessons:lessonID", displayedLesson.sessionId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }


}
