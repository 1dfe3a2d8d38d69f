/*
 * Shows one lesson's meta data in a detail panel and wires its buttons to the learning, download
 * and folder actions inherited from FragmentLessons. displayLessonDetail decides where the shown
 * data comes from: the lesson as passed, a fresh copy loaded from the database, or a
 * FetchDetailsTask started for a web lesson whose details are not loaded yet. Whenever it has a
 * lesson to show, it stores it with setDisplayedLesson and then calls setScreenContent, which
 * picks one of three panels (progress, error, details) from the lesson's type and data source.
 * rootView and displayedLesson are the shared state: onCreateView inflates rootView before
 * anything reads it, and only displayedLesson's webLessonId is kept across recreation through the
 * saved state bundle.
 */
package info.quavifen.bvs;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragmentLessonsDetail extends FragmentLessons {
    public final String TAG = "FragmentLessonsDetail > ";

    /**
     * Must run after rootView is inflated, because every button is looked up in it; if a layout
     * lacks one of these ids, findViewById returns null and the matching setOnClickListener call
     * throws NullPointerException.
     */
    public void setScreenEvents() {
        Log.v("NLV", TAG + "setScreenEvents");
        Button buttonOnlineLesson        = (Button) rootView.findViewById(R.id.buttonLearnOnlineLesson);
        Button buttonCustomLesson        = (Button) rootView.findViewById(R.id.buttonLearnCustomLesson);
        Button buttonDownloadCustomLesson= (Button) rootView.findViewById(R.id.buttonDownloadCustomLesson);
        Button buttonSynchronize         = (Button) rootView.findViewById(R.id.buttonLearnSynchronize);
        Button buttonDownloadAllLessons  = (Button) rootView.findViewById(R.id.buttonDownloadAllLessons);

        Button buttonViewContents        = (Button) rootView.findViewById(R.id.buttonOpenFolder);
        // One listener serves all six buttons and branches on the clicked view's id, so each case
        // reads displayedLesson at click time, not when the listener was built.
        View.OnClickListener listener    = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.buttonLearnOnlineLesson:    // "Learn" works the same in both cases
                    case R.id.buttonLearnCustomLesson:
                        startLearning(displayedLesson);
                        break;
                    case R.id.buttonDownloadCustomLesson:
                        // Download acts only on lessons whose data source is WEB; for any other
                        // source the click does nothing.
                        if (displayedLesson.dataSource == Lesson.DataSource.WEB) { downloadLesson(displayedLesson); }
                        break;
                    case R.id.buttonLearnSynchronize:
                        // Synchronize uses the same downloadLesson call but acts only on DB
                        // lessons, so it refreshes a stored copy instead of fetching a new one.
                        if (displayedLesson.dataSource == Lesson.DataSource.DB)  { downloadLesson(displayedLesson); }
                        break;
                    case R.id.buttonDownloadAllLessons:
                        downloadChannelLessons(displayedLesson);
                        break;
                    case R.id.buttonOpenFolder:
                        // Qualified with FragmentLessonsDetail.this because inside this anonymous
                        // class the plain name listener refers to the local variable being
                        // declared, not the inherited field.
                        FragmentLessonsDetail.this.listener.onLessonSelected(displayedLesson);
                        break;
                    default:
                        break;
                }
            }
        };
        buttonOnlineLesson.setOnClickListener(listener);
        buttonCustomLesson.setOnClickListener(listener);
        buttonDownloadCustomLesson.setOnClickListener(listener);
        buttonSynchronize.setOnClickListener(listener);
        buttonDownloadAllLessons.setOnClickListener(listener);
        buttonViewContents.setOnClickListener(listener);
    }   // setScreenEvents


    /**
     * Shows exactly one of three panels for displayedLesson: progress (LinearLayoutPB), error
     * (LinearLayoutError) or details (LinearLayoutLessonDetail). It returns at once when rootView
     * is null or the layout lacks the detail container, for example when it is called before
     * onCreateView.
     */
    public void setScreenContent() {
        Log.v("NLV", TAG + "setScreenContent");
        if (rootView==null || rootView.findViewById(R.id.LinearLayoutLessonDetail) == null) {
            Log.e("NLV", TAG + "Return on null");
            return;
        }

        rootView.findViewById(R.id.LinearLayoutLessonDetail).setVisibility(View.VISIBLE);
        // The Synchronize button is hidden on every call, and no branch below shows it again.
        rootView.findViewById(R.id.buttonLearnSynchronize).setVisibility(View.GONE);
        final TextView textViewLessonHeader   = (TextView) rootView.findViewById(R.id.textViewLessonHeader);
        final TextView txtMLName        = (TextView) rootView.findViewById(R.id.TextViewMLName);
        final TextView TextViewMLDescrip= (TextView) rootView.findViewById(R.id.TextViewMLDescription);
        final TextView txtMLDownloads   = (TextView) rootView.findViewById(R.id.TextViewMLDownloads);
        final TextView txtMLVotes       = (TextView) rootView.findViewById(R.id.TextViewMLVotes);
        final TextView txtMLWords       = (TextView) rootView.findViewById(R.id.TextViewMLWords);
        final TextView txtMLLevel       = (TextView) rootView.findViewById(R.id.TextViewMLLevel);
        final TextView txtMLChannelName = (TextView) rootView.findViewById(R.id.TextViewMLChannelName);
        final TextView txtMLLessonWords = (TextView) rootView.findViewById(R.id.textViewMLAll);

        // Errors & warnings
        final TextView txtDetailErrorHeader = (TextView) rootView.findViewById(R.id.TextViewLessonErrorHeader);
        final TextView txtDetailError       = (TextView) rootView.findViewById(R.id.TextViewLessonError);
        final LinearLayout layoutMLOnline   = (LinearLayout) rootView.findViewById(R.id.LinearLayoutMLOnline);
        final LinearLayout layoutFolder     = (LinearLayout) rootView.findViewById(R.id.linearLayoutFolder);

        // Despite its name, detailLayout is the progress container; it is the panel left visible
        // while no lesson is shown.
        final LinearLayout detailLayout     = (LinearLayout) rootView.findViewById(R.id.LinearLayoutPB);
        final LinearLayout errorLayout      = (LinearLayout) rootView.findViewById(R.id.LinearLayoutError);
        final LinearLayout mainLayout       = (LinearLayout) rootView.findViewById(R.id.LinearLayoutLessonDetail);

        // Hide votes
        txtMLVotes.setVisibility(View.GONE);
        // By default nothing to display, show progress bar
        mainLayout.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.INVISIBLE);
        detailLayout.setVisibility(View.VISIBLE);

        // Each branch ends with exactly one of mainLayout, detailLayout and errorLayout visible,
        // so a later call can switch panels without resetting anything first.
        if (displayedLesson == null) {
            // No lesson, keep the progress bar
            mainLayout.setVisibility(View.INVISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.INVISIBLE);
        } else if (displayedLesson.lessonType == Lesson.LessonType.ERROR) {
            txtDetailErrorHeader.setText(R.string.lessonsT12S17a);
            txtDetailError.setText(R.string.lessonsT12S17b);
            mainLayout.setVisibility(View.INVISIBLE);
            detailLayout.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
        } else if (displayedLesson.lessonType == Lesson.LessonType.WARNING) {
            txtDetailErrorHeader.setText(R.string.lessonsT12S11a);
            txtDetailError.setText(R.string.lessonsT12S11c);
            mainLayout.setVisibility(View.INVISIBLE);
            detailLayout.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.VISIBLE);
        } else if (displayedLesson.lessonType.getGroup() == 5) {
            // Display channel meta data
            Log.v("NLV", TAG + "setScreenContent CHANNEL "+ displayedLesson.webLessonId);
            txtMLName.setText(displayedLesson.lessonName);
            TextViewMLDescrip.setText(displayedLesson.lessonDescription);

            txtMLDownloads.setVisibility(View.GONE);
            txtMLVotes.setVisibility(View.GONE);

            // The word count is formatted into the lessonsS01a string here, while the plain lesson
            // branch below puts wordCountText in without formatting.
            txtMLWords.setText(getResources().getString(R.string.lessonsS01a, displayedLesson.wordCountText));
            txtMLLevel.setVisibility(View.GONE);
            txtMLChannelName.setText(R.string.lessonsT12S10b);
            txtMLLessonWords.setVisibility(View.GONE);
            textViewLessonHeader.setText(R.string.lessonsS12b);
            textViewLessonHeader.setTextColor(
                    android.support.v4.content.ContextCompat.getColor(NLV.getAppContext(),
                            (displayedLesson.dataSource == Lesson.DataSource.DB) ? R.color.headingTextColorGreen : R.color.headingTextColorBlue)
            );
            layoutFolder.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonDownloadAllLessons).setVisibility((displayedLesson.dataSource == Lesson.DataSource.DB) ? View.GONE : View.VISIBLE);
            rootView.findViewById(R.id.buttonLearnCustomLesson).setVisibility(View.GONE);
            layoutMLOnline.setVisibility(View.GONE);
            // The views hidden in this branch stay hidden until a later call takes the lesson
            // branch, which makes them visible again.
            mainLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {
            // Display lesson details
            Log.v("NLV", TAG + "setScreenContent LESSON #ID:" + displayedLesson.webLessonId);
            // The same views are reused across calls, so fields that a group-5 call may have
            // hidden are explicitly shown again before they are filled.
            txtMLDownloads.setVisibility(View.VISIBLE);
            txtMLLevel.setVisibility(View.VISIBLE);
            txtMLWords.setVisibility(View.VISIBLE);
            txtMLLessonWords.setVisibility(View.VISIBLE);

            txtMLName.setText(displayedLesson.lessonName);
            TextViewMLDescrip.setText(displayedLesson.lessonDescription);
            // lessonsS03, lessonsS02 and lessonsS04 are format strings that take the count, votes
            // and level text as arguments.
            txtMLDownloads.setText(getResources().getString(R.string.lessonsS03, displayedLesson.downloadCount));
            txtMLVotes.setText(getResources().getString(R.string.lessonsS02, displayedLesson.votes));
            txtMLWords.setText(displayedLesson.wordCountText);
            txtMLLevel.setText(getResources().getString(R.string.lessonsS04, displayedLesson.lessonLevelString));
            txtMLChannelName.setText(displayedLesson.channelName);
            txtMLLessonWords.setText(displayedLesson.lessonWords);

            Button buttonCustomLesson           = (Button) rootView.findViewById(R.id.buttonLearnCustomLesson);
            textViewLessonHeader.setText(R.string.lessonsS12a);
            // Stored (DB) lessons show the custom Learn button, hide the online block and use a
            // green header. Every other source does the opposite and uses a blue header.
            if (displayedLesson.dataSource == Lesson.DataSource.DB) {
                buttonCustomLesson.setVisibility(View.VISIBLE);
                layoutMLOnline.setVisibility(View.GONE);
                textViewLessonHeader.setTextColor(
                        android.support.v4.content.ContextCompat.getColor(NLV.getAppContext(), R.color.headingTextColorGreen ) );
            } else {
                buttonCustomLesson.setVisibility(View.GONE);
                layoutMLOnline.setVisibility(View.VISIBLE);
                textViewLessonHeader.setTextColor( android.support.v4.content.ContextCompat.getColor(NLV.getAppContext(), R.color.headingTextColorBlue ) );
            }

            Button buttonDownloadCustomLesson   = (Button) rootView.findViewById(R.id.buttonDownloadCustomLesson);
            // Changed lessons or channels restyle the download button with the btn21a/btn21b
            // texts, white text and the buttonSynchronize tint. Nothing in this method resets that
            // style, so it stays on the button for lessons displayed later.
            if ( displayedLesson.lessonType == Lesson.LessonType.LESSON_CHNGD ||
                    displayedLesson.lessonType == Lesson.LessonType.CHANNEL_CHNGD) {
                buttonDownloadCustomLesson.setText(R.string.btn21a);
                buttonDownloadCustomLesson.setHint(R.string.btn21b);
                buttonDownloadCustomLesson.setTextColor(Color.WHITE);
                ViewCompat.setBackgroundTintList(buttonDownloadCustomLesson, android.support.v4.content.ContextCompat.getColorStateList(getContext(), R.color.buttonSynchronize));
            }
            // The folder row belongs only to the group-5 layout and is hidden for single lessons.
            layoutFolder.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.INVISIBLE);
            errorLayout.setVisibility(View.GONE);
        }   // displayedLesson details
    }   // setScreenContent


    /**
     * Starts a FetchDetailsTask for this one id with its progress display turned off, then returns
     * at once; this method does not change displayedLesson or the screen itself.
     */
    public void fetchLessonDetails(long lessonId) {
        Log.d("NLV", TAG + "executeFetchLessonDetailsTask #" + lessonId);
        FragmentLessons.FetchDetailsTask task = new FetchDetailsTask();
        task.addId(lessonId);
        task.setShowProgress(false);
        task.execute();
    }


    /**
     * Shows the details of the given lesson, fetching them first where needed.
     *  @param lesson  - Meta-data of the lesson, may be null
     */
    public void displayLessonDetail(Lesson lesson) {
        // Unless the lesson is null, this reads rootView or calls setScreenContent, so it expects
        // onCreateView to have inflated rootView first.
        Log.d("NLV", TAG + "displayLessonDetail");
        // With no lesson, displayedLesson is left unchanged and the current screen state is
        // redrawn. With displayedLesson also null, that means the progress panel.
        if (lesson==null) {
            setScreenContent();
            return;
        }
        // WARNING lessons are shown as passed. ERROR lessons get no branch of their own here, so
        // they go through the group and data-source checks below.
        if (lesson.lessonType == Lesson.LessonType.WARNING) {
            this.setDisplayedLesson( lesson );
            setScreenContent();
            return;
        } else if (lesson.lessonType.getGroup() == 5) {
            this.setDisplayedLesson(lesson);
            setScreenContent();
        } else if (lesson.dataSource == Lesson.DataSource.WEB) {
            if (lesson.practiceIds.isEmpty() && "lesson_words".equals(lesson.lessonWords)) {
                rootView.findViewById(R.id.LinearLayoutLessonDetail).setVisibility(View.GONE);
                fetchLessonDetails(lesson.webLessonId);
            } else {
                this.setDisplayedLesson(lesson);
                setScreenContent();
            }
        } else if (lesson.dataSource == Lesson.DataSource.DB) {
            // Show the DB copy
            this.setDisplayedLesson(loadLessonFromDb(lesson.sessionId));
            setScreenContent();
            FragmentLessons.CheckVersionTask checkVersion = new FragmentLessons.CheckVersionTask();
            checkVersion.execute(lesson.webLessonId);
        }   // dataSource == DB
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Always call the superclass first
        Log.v("NLV", TAG + "Activity is in the onCreate() event");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", TAG + "Activity is in the onCreateView() event");
        // rootView is inflated before setScreenEvents and displayLessonDetail run, since both read
        // it.
        rootView = inflater.inflate(R.layout.lessons_detail, container, false);
        setScreenEvents();
        // After recreation only the saved webLessonId is used, and the details are fetched again.
        // If the key was never saved (no lesson was shown), Bundle.getLong returns 0 and a fetch
        // for id 0 is started.
        if (savedInstanceState != null) {
            fetchLessonDetails(savedInstanceState.getLong("mylessons:webLessonID"));
        } else {
            displayLessonDetail(displayedLesson);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Lets this fragment add items to the host's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", TAG + "Activity is in the onStart() event");
        Bundle args = getArguments();
        // On each start, a positive mylessons:lessonID argument reloads that lesson from the
        // database and redraws. This replaces whatever onCreateView displayed, including state
        // restored from a saved bundle.
        if (args != null && args.getLong("mylessons:lessonID") > 0L) {
            Log.v("NLV", TAG + "onStart");
            this.setDisplayedLesson( loadLessonFromDb(args.getLong("mylessons:lessonID")) );
            setScreenContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", TAG + "Activity is in the onResume() event");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("NLV", TAG + "Activity is in the onPause() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", TAG + "Activity is in the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", TAG + "Activity is in the onDestroy() event");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", TAG + "Activity is in the onSaveInstanceState() event");
        // Only the web id is saved. The fragment is rebuilt from it by fetching, not from a saved
        // copy of the lesson.
        if (displayedLesson != null) savedInstanceState.putLong("mylessons:webLessonID", displayedLesson.webLessonId);
        super.onSaveInstanceState(savedInstanceState);
    }
}   // fragment class
