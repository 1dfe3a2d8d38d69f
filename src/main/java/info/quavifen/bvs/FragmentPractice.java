/*
 * Runs a flashcard practice screen: it builds SQL from the session and practice tables, loads the
 * matching dictionary rows into a three-page looping pager, and lets the user drag, tap and fling
 * the cards, an action bar and a lexicon panel. Touch events from the card scroll view, the action
 * bar and the lexicon panel all pass through onTouch. It records start points, classifies the
 * gesture as a swipe type, and then moves or animates the layouts between fixed positions computed
 * after the first layout pass. Cards are spoken from recorded audio or by text-to-speech,
 * proficiency and deletion state is written back to the dictionary table, and results are saved to
 * the practice session on every pause. Call order matters: onCreate sets up the session and layout
 * pointers, onCreateView loads cards and wires the pager, onStart waits for layout to measure
 * positions, and onResume starts a task that prepares the other cards one by one.
 */
package info.quavifen.bvs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.FixedDurationScroller;
import info.quavifen.bvs.common.ui.FlashcardPagerAdapter;
import info.quavifen.bvs.common.ui.InfiniteViewPagerFlashcard;
import info.quavifen.bvs.database.DatabaseManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.acra.ACRA;
import org.json.JSONObject;

/**
 * Fragment that hosts the practice screen and acts as its own touch listener. The host activity
 * must implement OnPracticeListener, which receives the screen to open once the practice ends.
 * Subclasses adjust behaviour through the empty hooks and through overridable methods such as
 * initialCardType, setScreenContent and setWaitForTapVisibility.
 */
public class FragmentPractice extends Fragment implements View.OnTouchListener {
    /**
     * Bundle keys. flashcardDbIdKey and displayModeKey are written in onSaveInstanceState and read
     * back in restoreInstanceState, so the screen returns to the same card showing the same face.
     */
    public final String sequenceIndexKey = "displayedSequenceIndex";
    public final String currentIndexKey = "displayedCurrentIndex";
    public final String levelKey = "displayedLevel";
    public final String flashcardDbIdKey = "displayedFCdbId";
    public final String displayModeKey = "displayedFCcurrentCarType";
    /**
     * Minimum travel in pixels along one axis before a move or fling counts as a swipe. During
     * moves it is paired with verticalSlopPx, and on release with the fling velocity range.
     */
    public final int swipeThresholdPx = 150;
    /**
     * Duration of the position and height animators that move the action bar and the lexicon
     * panel.
     */
    public final int animDurationMs = 520;
    /**
     * Duration of the card scroll animations and of the 3D flip. The scroll to the native face
     * adds 100 ms to it, giving 600 ms.
     */
    public final int scrollDurationMs = 500;
    protected OnPracticeListener practiceListener;
    public PracticeSession2 practiceSession;
    public FlashcardLoaderTask loadTask;
    protected LayoutPointers layoutPointers;
    public FlashcardPagerAdapter flashcardAdapter;
    public InfiniteViewPagerFlashcard flashcardPager;
    protected CountDownTimer countDownTimer;
    public View rootView;
    /**
     * Number of semicolon-separated native entries a card shows; 3 or more keeps them all.
     * initEnvVariables overwrites it from the wordsPFC preference.
     */
    public int wordsPerCard = 3;
    public ProgressBar loadingProgressBar;
    /**
     * Extra SQL appended as is after the id filters in both queries built by prepareSqlQueries;
     * the empty default adds nothing.
     */
    public String sqlFilter = "";
    public Boolean resetSides = true;
    /**
     * Side sequence, loaded from preferences through Flashcard.loadSequence in initEnvVariables.
     */
    public int[] cardSides = new int[] { 1, 2, 3 };
    public int flashcardLayoutRes = R.layout.flashcard_scroll_height_default;
    public int practiceLayoutRes = R.layout.practice_scroll;
    /**
     * Touch slop and fling limits from ViewConfiguration. They stay 0 until the one-shot layout
     * listener in onStart fills them, so before then no release can count as a tap or as a fling.
     */
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Ratio of the lexicon pager's page width to the flashcard pager's page width, margins
     * included. It is 1 until measured in onStart and scales the flashcard pager's scrollX before
     * that value is applied to the lexicon pager.
     */
    private float pagerScale = 1;
    /**
     * Playback volume from 0 to 1, taken from the audioVolume preference in percent. A value of 0
     * makes playPronunciation do nothing.
     */
    private float audioVolume = 1;
    /**
     * Fab scale animations, loaded in setScreenListeners during onStart; animateFabIn and
     * animateFabOut need them to exist.
     */
    private Animation scaleUpAnimation;
    private Animation scaleDownAnimation;
    /**
     * Current gesture classification. It is reset to SWIPE_NOT_TOUCHING after each release and set
     * to SWIPE_TOUCH_THROUGH_ACTIONS while a gesture bypasses the handler.
     */
    private SwipeType swipeType;
    /**
     * Raw screen position of the finger at ACTION_DOWN, plus the positions of the action bar and
     * lexicon panel at that moment. A drag places each layout at its start position plus the
     * finger's delta. All three points are created in setScreenLayout.
     */
    private TouchPoint touchDownPoint;
    private TouchPoint cardDownPoint;
    private TouchPoint lexiconDownPoint;
    private VelocityTracker velocityTracker;
    /**
     * Static, so one engine is shared. It is created in onActivityResult once the voice data check
     * passes and shut down in onDestroy; while it is null, speech is skipped.
     */
    private static TextToSpeech tts;
    /**
     * Shared player. A new one is created in each onResume and released in onPause through
     * releaseMediaPlayer.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Child fragment holding the lexicon pager, which scrolls in step with the flashcard pager. It
     * is created in initLexiconFragment or supplied through setLexiconFragment.
     */
    FragmentLexiconSwipe lexiconFragment;
    /**
     * Where the lexicon panel and the action bar currently sit. The drag handlers and the animate
     * methods update both values, and later snapping decisions read them.
     */
    protected AlignmentMode lexiconAlign = AlignmentMode.ALIGN_LEXICON_ACTIONS;
    protected AlignmentMode actionsAlign = AlignmentMode.ALIGN_ACTIONS_1FC;
    /**
     * Largest drift in pixels along the other axis that still lets a move register as a
     * single-axis swipe.
     */
    public final int verticalSlopPx = 50;
    /**
     * Card width assumed for the flip pivot when the front face has not been measured yet, giving
     * a pivot x of 100.
     */
    private int defaultCardWidth = 200;

    /**
     * Two parallel rows: row 0 holds phoneme codes and row 1 the IPA symbol at the same index.
     * buildPronunciation replaces each code followed by a space, in row order. Longer codes such
     * as EH R, AH1 and ENG therefore come before the shorter codes they contain (EH, R, AH, NG).
     */
    private String[][] phoneticTable = {{"ER","AXR","EH R","UH R","AO R","AA R","IH R","IY R","AW R","AO","AA","IY","UW","EH","IH","UH","AE","AH1","AH0","AH","AX","EY","AY","OW","AW","OY","P","B","T","D","K","ENG","NG","G","CH","JH","F","V","TH","DH","S","Z","SH","ZH","HH","EM","M","EN","N","EL","L","R","DX","NX","Y","W","Q"},
                                         {"ɝ","ɚ","ɛr","ʊr","ɔr","ɑr","ɪr","ɪr","aʊr","ɔ","ɑ","i","u","ɛ","ɪ","ʊ","æ","ʌ","ə","ʌ","ə","eɪ","aɪ","oʊ","aʊ","ɔɪ","p","b","t","d","k","ŋ̍","ŋ","g","tʃ","dʒ","f","v","θ","ð","s","z","ʃ","ʒ","h","m̩","m","n̩","n","ɫ̩","l","r","ɾ","ɾ̃","j","w","ʔ"}};

    //======= Constants ==========================================================

    enum SwipeType {
        /**
         * Gesture states. NOT_TOUCHING lies between gestures and NOT_MOVING follows a down.
         * NOT_SWIPING is set once a move passes the threshold on both axes. The four directions
         * cover swipes and flings, LONGCLICK and TAP cover releases within touch slop, and
         * TOUCH_THROUGH_ACTIONS covers events left to the views beneath the action bar.
         */
        SWIPE_NOT_TOUCHING, SWIPE_NOT_MOVING, SWIPE_NOT_SWIPING, SWIPE_RIGHT, SWIPE_LEFT, SWIPE_UP, SWIPE_DOWN,
        SWIPE_LONGCLICK, SWIPE_TAP, SWIPE_TOUCH_THROUGH_ACTIONS
    }

    /**
     * Positions of the lexicon panel (codes 0 to 3) and of the action bar (30 to 32); the code is
     * what the displayLexicon preference stores. 1FC puts the bar just below one card face, 2FC
     * puts it lower, near the bottom of the pager or screen, and DRAG means it is following the
     * finger.
     */
    enum AlignmentMode {
        ALIGN_LEXICON_BOTTOMSCREEN(0), ALIGN_LEXICON_ACTIONS(1), ALIGN_LEXICON_HIDDEN(2), ALIGN_LEXICON_TOPSCREEN(3),
        ALIGN_ACTIONS_DRAG(30), ALIGN_ACTIONS_1FC(31), ALIGN_ACTIONS_2FC(32);

        private int code;

        public int getCode() {
            return code;
        }

        AlignmentMode(int code) {
            this.code = code;
        }
    }

    //======= HandlerActions ==========================================================

    public interface OnPracticeListener {
        /**
         * Called by concludePractice with the screen to open next; the bundle argument is passed
         * as null there.
         */
        void onPracticeNavigate(Screen practiceStat, Bundle thisArgs);
        void onPracticeSaved(String searchText, boolean listEmpty, int reverseMatchCount, int prefixMatchCount);
        void onPracticeDone();
    }

    //======= HandlerActivity Events ==================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // concludePractice later calls practiceListener without checking it, so the cast
            // failure is reported here, at attach time.
            practiceListener = (OnPracticeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPracticeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Runs before any view exists. It creates practiceSession and layoutPointers, which
        // onCreateView and everything after it dereference.
        initEnvVariables();
        flashcardLayoutRes = R.layout.flashcard_scroll_height_default;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.v("NLV", "FragmentPractice > Activity is in the onCreateView() event");

        // Inflated from practiceLayoutRes, which a subclass can change before this point.
        rootView = inflater.inflate(practiceLayoutRes, container, false);
        flashcardPager = (InfiniteViewPagerFlashcard) rootView.findViewById(R.id.pagerCardFlipper);

        // Setup runs only while no adapter exists, so a view recreated while the fragment survives
        // keeps the earlier adapter and pointers. Order matters: cards load synchronously first,
        // then come the lexicon fragment, the button layout, the pager wiring that hands the
        // adapter to the pager, and last the saved card position.
        if (flashcardAdapter == null) {
            initFlashcards();
            initLexiconFragment();
            setScreenContent();
            setScreenConfiguration();
            restoreInstanceState(savedInstanceState);
        }

        return rootView;
    }

    @Override
    @TargetApi(16)
    public void onStart() {
        super.onStart();
        Log.d("NLV", "FragmentPractice > onStart");

        // Listeners are attached on every start; this call also creates the fab scale animations.
        setScreenListeners();

        if (layoutPointers.lexiconLayout != null) {
            ViewTreeObserver vto = layoutPointers.lexiconLayout.getViewTreeObserver();
            // Positions depend on measured sizes, so they are computed on the first global layout
            // after start. The listener removes itself, so the computation runs once per start.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    Log.v("NLV", "FragmentPractice > Activity is in the onGlobalLayout() event");
                    FragmentActivity hostActivity = getActivity();
                    // The callback can arrive after the fragment is detached. Resources and the
                    // host are unavailable then, so it returns early and the listener stays
                    // registered.
                    if (!isAdded() || hostActivity == null) {
                        return;
                    }

                    ViewConfiguration configuration = ViewConfiguration.get(NLV.getAppContext());
                    touchSlop = configuration.getScaledTouchSlop(); // The distance in pixels a touch can wander before we think the user is scrolling.
                    minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
                    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

                    // Must run before the pointer use below and before any touch handling, because
                    // it measures positions and creates the touch points.
                    setScreenLayout();

                    ViewTreeObserver obs = layoutPointers.lexiconLayout.getViewTreeObserver();
                    // removeOnGlobalLayoutListener exists from API 16; older versions need the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= 16) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }

                    // Refreshes the page layouts, re-reads the three page views by tag and redraws
                    // the side pages so they match the new geometry.
                    flashcardPager.updateLayoutPropertiesAllPages();
                    setLayoutGroupPointersAllCards();
                    layoutPointers.cardScrollViews[1].setOnTouchListener(FragmentPractice.this);
                    showCard(0);
                    showCard(2);

                    int pagerMarginPx = getResources().getDimensionPixelSize(R.dimen.viewpager_margin);
                    // Example: a lexicon width of 600, a margin of 20 and an action-buttons width
                    // of 1000 give 620 / 1020 ≈ 0.61. A flashcard pager scroll of 1020 px then
                    // moves the lexicon pager 620 px, one page in each.
                    pagerScale = (float) (lexiconFragment.getViewWidth() + pagerMarginPx) / (float) (layoutPointers.actionButtonsLayout.getWidth() + pagerMarginPx);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", "FragmentPractice > Activity is in the onResume() event");

        // A fresh player on each resume, because onPause releases the previous one.
        mediaPlayer = new MediaPlayer();
        // The adapter is already loaded at this point; the task only prepares the cards other than
        // the current one.
        initFlashcardsInThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("NLV", "FragmentPractice > onPause");

        // Results are saved before the player is released, on every pause.
        updateResults();
        releaseMediaPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "FragmentPractice > Activity is in the onDestroy() event");

        // Cancels any pending countdown, then stops and shuts down the static text-to-speech
        // engine.
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child-manager field by reflection. If the
            // library has no field by that name, detaching throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    //======= HandlerTouch ========================================================

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.v("NLV", "FragmentPractice > mTouchListener View " + getResources().getResourceEntryName(v.getId()) +
                " view.x:" + v.getX() + " view.y:" + v.getY() + " v.getHeight()=" + v.getHeight() +
                " x:" + event.getX() + " y:" + event.getY() + " RawX:" + event.getRawX() + " RawY:" + event.getRawY());

        // Touches on the flashcard scroll view are passed on to the scroll view itself
        boolean touchView = v.getId() != R.id.scrollFlashcard;
        // A down touch on the actions layout above fab_margin_top, or any later event of a gesture
        // already marked as touch-through, skips the handling below. The touch then reaches the
        // views underneath; the next down starts a new gesture.
        if (!(v == layoutPointers.actionsLayout && (event.getY() < getResources().getDimensionPixelSize(R.dimen.fab_margin_top) && event.getActionMasked() == MotionEvent.ACTION_DOWN || swipeType == SwipeType.SWIPE_TOUCH_THROUGH_ACTIONS && event.getActionMasked() != MotionEvent.ACTION_DOWN))) {
            // Gesture flow: ACTION_DOWN records the start points and obtains a velocity tracker.
            // ACTION_MOVE classifies the gesture and drags the layouts, and ACTION_UP classifies
            // again using fling speed, runs the matching action and resets.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.v("NLV", "FragmentPractice > mTouchListener ACTION_DOWN - View " +
                            getResources().getResourceEntryName(v.getId()) + " view.x:" + v.getX() +
                            " view.y:" + v.getY() + " v.getHeight()=" + v.getHeight() + " x:" +
                            event.getX() + " y:" + event.getY() + " RawX:" + event.getRawX() + " RawY:" + event.getRawY());

                    // Re-reads the centre page's views, because the pager may have swapped pages
                    // since the last gesture.
                    setLayoutGroupPointersCard(1);
                    // Each gesture starts unclassified; moves and the release refine the type.
                    swipeType = SwipeType.SWIPE_NOT_MOVING;

                    // Raw coordinates are used because the touched views move during the drag;
                    // coordinates relative to the view would shift along with it.
                    touchDownPoint.setStartX(event.getRawX());
                    touchDownPoint.setStartY(event.getRawY());
                    cardDownPoint.setStartX(layoutPointers.actionsLayout.getX());
                    cardDownPoint.setStartY(layoutPointers.actionsLayout.getY());
                    lexiconDownPoint.setStartX(layoutPointers.lexiconLayout.getX());
                    lexiconDownPoint.setStartY(layoutPointers.lexiconLayout.getY());
                    // The tracker collects the gesture's points so the fling velocity can be
                    // computed on release.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // No tracker means this handler saw no down for the gesture, so stray moves
                    // are ignored.
                    if (velocityTracker == null) {
                        break;
                    }

                    //============== ADJUST SWIPE TYPE ========================

                    float deltaX = event.getRawX() - touchDownPoint.getStartX();
                    float deltaY = event.getRawY() - touchDownPoint.getStartY();
                    velocityTracker.addMovement(event);

                    Log.v("NLV", "FragmentPractice > onTouch ACTION_MOVE deltaX=" + deltaX + " deltaY=" + deltaY);
                    // Classification runs before the drag so the handler sees the updated swipe
                    // type.
                    setSwipeOnActionMove(deltaX, deltaY);

                    //============== EXECUTE ACTIONS ========================

                    handleTouchOnActionMove(v, deltaY, swipeType);
                    break;

                case MotionEvent.ACTION_UP:
                    if (velocityTracker == null) {
                        break;
                    }

                    //============== ADJUST SWIPE TYPE ========================

                    float deltaXUp = event.getRawX() - touchDownPoint.getStartX();
                    float deltaYUp = event.getRawY() - touchDownPoint.getStartY();
                    velocityTracker.addMovement(event);
                    // A unit of 1000 gives pixels per second, which matches the ViewConfiguration
                    // fling limits.
                    velocityTracker.computeCurrentVelocity(1000); // Velocity is in pixels per second
                    float absVelocityX = Math.abs(velocityTracker.getXVelocity());
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());

                    // Gesture duration, compared with the long-press timeout to tell a long click
                    // from a tap.
                    long timeDifference = event.getEventTime() - event.getDownTime();

                    Log.v("NLV", "FragmentPractice > onTouch ACTION_UP - View " +
                            getResources().getResourceEntryName(v.getId()) + " view.x:" + v.getX() +
                            " view.y:" + v.getY() + " x:" + event.getX() + " y:" + event.getY() +
                            " RawX:" + event.getRawX() + " RawY:" + event.getRawY() +
                            " deltaX=" + deltaXUp + " deltaY=" + deltaYUp + " velocityX=" + absVelocityX +
                            " velocityY=" + absVelocityY);
                    setSwipeOnActionUp(deltaXUp, deltaYUp, absVelocityX, absVelocityY, timeDifference);

                    //============== EXECUTE ACTIONS ========================

                    handleTouchOnActionUp(v, deltaYUp, swipeType);
                    // Reset so the next sequence starts clean; dropping the tracker makes later
                    // moves without a down get ignored.
                    swipeType = SwipeType.SWIPE_NOT_TOUCHING;
                    velocityTracker = null;
                    break;

                default:
                    break;
            }
        } else {
            touchView = false;
            Log.v("NLV", "FragmentPractice > mTouchListener bypassing code.");
            swipeType = SwipeType.SWIPE_TOUCH_THROUGH_ACTIONS;
        }

        // True consumes the event. Events on the card scroll view return false, so the scroll view
        // still scrolls itself after this handler has acted on them; bypassed action-bar touches
        // also return false.
        return touchView;
    }

    //======= HandlerActivity Life Cycle ==========================================

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the shown card's database id, its display mode and the session id, which
        // restoreInstanceState reads back. Nothing is written while no adapter or current card
        // exists.
        if (flashcardAdapter == null) {
            Log.e("NLV", "FragmentPractice > onSaveInstanceState : pagerAdapterFC is NULL");
            return;
        }

        Flashcard flashcard = flashcardAdapter.getCurrentFlashcard();
        if (flashcard == null) {
            Log.e("NLV", "FragmentPractice > onSaveInstanceState : Flashcard is NULL");
            return;
        }

        outState.putInt(flashcardDbIdKey, flashcard.cardId);
        outState.putInt(displayModeKey, flashcard.displayMode);
        outState.putLong("practiceSessionID", practiceSession.getSessionId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("NLV", "FragmentPractice > onActivityResult #" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the text-to-speech data check started in initEnvVariables.
        if (requestCode == 0) {
            try {
                // If voice data is present, the shared engine is created; otherwise the system
                // screen that installs voice data is opened.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    tts = new TextToSpeech(NLV.getAppContext(), new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int errValue) {
                            Log.d("NLV", "FragmentPractice > onActivityResult onInit");
                            // isAdded guards the toasts, which need the fragment's context and
                            // resources; the engine is set to US English.
                            if (errValue == TextToSpeech.SUCCESS && isAdded()) {
                                int result = tts.setLanguage(Locale.US);
                                if (result == TextToSpeech.LANG_MISSING_DATA) {
                                    Toast.makeText(getContext(), getResources().getString(R.string.ttsError01), Toast.LENGTH_LONG).show();
                                } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    Toast.makeText(getContext(), getResources().getString(R.string.ttsError03), Toast.LENGTH_LONG).show();
                                }
                            } else if (errValue == TextToSpeech.ERROR) {
                                Toast.makeText(getContext(), getResources().getString(R.string.ttsError02), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    Intent installTTS = new Intent();
                    installTTS.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installTTS);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }

    //======= HandlerLayout ===========================================================

    private void setRelativeLayoutY(String itemName, RelativeLayout relativeLayout, float yPos) {
        // Moves a layout to yPos and keeps the lexicon panel consistent. When the action bar moves
        // while the panel is attached to it, the panel follows just below the action buttons and
        // its height fills the rest of the screen; when the panel itself moves, its height becomes
        // the screen height minus yPos. Example: screen 1600, bar at 400, buttons 120 tall and
        // margin 16 put the panel at 536 with height 1600 − 400 − 120 = 1080. itemName only labels
        // the log.
        Log.v("NLV", "FragmentPractice > setRelativeLayoutY #" + itemName + " for " + getResources().getResourceEntryName(relativeLayout.getId()) + " Y:" + yPos);
        if (relativeLayout == null) {
            Log.e("NLV", "FragmentPractice > setRelativeLayoutY : RelativeLayout is NULL #" + itemName);
        }

        relativeLayout.setY(yPos);
        if (relativeLayout == layoutPointers.actionsLayout && lexiconAlign == AlignmentMode.ALIGN_LEXICON_ACTIONS) {
            Log.v("NLV", "FragmentPractice > adjusting rlLexicon Y and HEIGHT #" + itemName);
            layoutPointers.lexiconLayout.setY(layoutPointers.actionsLayout.getY() + layoutPointers.actionButtonsLayout.getHeight() + getResources().getDimensionPixelSize(R.dimen.fab_margin_top));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutPointers.lexiconLayout.getWidth(),
                    (int) (layoutPointers.screenHeight - layoutPointers.actionsLayout.getY() - layoutPointers.actionButtonsLayout.getHeight()));
            layoutParams.setMargins(0, 0, 0, 0);
            layoutPointers.lexiconLayout.setLayoutParams(layoutParams);
        }
        if (relativeLayout == layoutPointers.lexiconLayout) {
            Log.v("NLV", "FragmentPractice > adjusting rlLexicon HEIGHT #" + itemName);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutPointers.lexiconLayout.getWidth(),
                    (int) (layoutPointers.screenHeight - yPos));
            layoutParams.setMargins(0, 0, 0, 0);
            layoutPointers.lexiconLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Replaces the layout params with fresh ones that keep the current width, take the given
     * height and have zero margins. Any RelativeLayout rules held by the old params are dropped.
     */
    private void setRelativeLayoutHeight(String itemName, RelativeLayout relativeLayout, float hPos) {
        Log.v("NLV", "FragmentPractice > setRelativeLayoutHeight #" + itemName + " for " + getResources().getResourceEntryName(relativeLayout.getId()) + " setHeight:" + hPos);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(relativeLayout.getWidth(), (int) hPos);
        layoutParams.setMargins(0, 0, 0, 0);
        relativeLayout.setLayoutParams(layoutParams);
    }

    /**
     * Animates only the y property over animDurationMs; the height is left unchanged.
     */
    private void animateObjectY(String itemName, RelativeLayout relativeLayout, float yPos) {
        Log.v("NLV", "FragmentPractice > animateObjectY #" + itemName + " for " + getResources().getResourceEntryName(relativeLayout.getId()) + " Y:" + yPos);

        ObjectAnimator animYpos = ObjectAnimator.ofFloat(relativeLayout, "y", yPos);
        animYpos.setDuration(animDurationMs);
        animYpos.start();
    }

    /**
     * Animates position and height together over the same duration. Height has no animatable
     * property, so a ValueAnimator writes each frame's value into the layout params and requests a
     * new layout.
     */
    private void animateObjectHeightY(String itemName, final View relativeLayout, float yPos, float hPos) {
        Log.v("NLV", "FragmentPractice > animateObjectHeightY #" + itemName + " for " + getResources().getResourceEntryName(relativeLayout.getId()) + " getY=" + relativeLayout.getY() + " setY=" + yPos + " getHeight=" + relativeLayout.getHeight() + " setHeight=" + hPos);
        final ObjectAnimator animYpos = ObjectAnimator.ofFloat(relativeLayout, "y", yPos);
        animYpos.setDuration(animDurationMs);
        ValueAnimator animHeight = ValueAnimator.ofInt(relativeLayout.getHeight(), (int) hPos);
        animHeight.setDuration(animDurationMs);

        final View innerView = relativeLayout;
        animHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int val = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = innerView.getLayoutParams();
                layoutParams.height = val;
                innerView.requestLayout();
            }
        });

        animYpos.start();
        animHeight.start();
    }

    //======= HandlerAnimation =========================================================

    protected void animateFabIn() {
        // Only an invisible fab animates in; the scale-up listener makes it visible when the
        // animation starts, so calls made while it is already visible do nothing.
        if (layoutPointers.fab == null || layoutPointers.fab.getVisibility() != View.INVISIBLE) {
            return;
        }

        layoutPointers.fab.startAnimation(scaleUpAnimation);
    }

    private void animateFabOut() {
        // Skips when the fab is already hidden or a scale-down is still running, so repeated drag
        // events do not restart it; the listener hides the fab when the animation ends.
        if (layoutPointers.fab.getVisibility() != View.VISIBLE) {
            return;
        }

        if (scaleDownAnimation.hasStarted() && !scaleDownAnimation.hasEnded()) {
            return;
        }

        layoutPointers.fab.startAnimation(scaleDownAnimation);
    }

    /**
     * The panel covers the screen: full height, animated to y 0, with the fab hidden.
     */
    private void animateLexiconAlignTopScreen() {
        Log.d("NLV", "FragmentPractice > animateLexiconAlignTopScreen");

        animateFabOut();
        setRelativeLayoutHeight("6a", layoutPointers.lexiconLayout, layoutPointers.screenHeight);
        animateObjectY("6b", layoutPointers.lexiconLayout, 0);

        setWaitForTapVisibility(View.INVISIBLE);
        lexiconAlign = AlignmentMode.ALIGN_LEXICON_TOPSCREEN;
    }

    /**
     * The panel is parked with its header at lexiconBottomY, keeps full screen height and shows
     * the fab.
     */
    protected void animateLexiconAlignBottomScreen() {
        Log.d("NLV", "FragmentPractice > animateLexiconAlignBottomScreen");

        animateFabIn();
        setRelativeLayoutHeight("6c", layoutPointers.lexiconLayout, layoutPointers.screenHeight);
        animateObjectY("6d", layoutPointers.lexiconLayout, layoutPointers.lexiconBottomY);

        lexiconAlign = AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN;
    }

    /**
     * Attaches the panel below the action buttons, using the top that matches actionsAlign, with a
     * height that fills the rest of the screen. In DRAG alignment no animation runs and only the
     * full-height params are applied, so callers set the bar's alignment first.
     */
    private void animateLexiconAlignActions() {
        Log.d("NLV", "FragmentPractice > animateLexiconAlignActions pAlignLexicon:" + lexiconAlign + " alignActions:" + actionsAlign);

        animateFabIn();

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutPointers.lexiconLayout.getWidth(), (int) (layoutPointers.screenHeight));
        layoutParams.setMargins(0, 0, 0, 0);
        layoutPointers.lexiconLayout.setLayoutParams(layoutParams);

        if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_1FC) {
            animateObjectHeightY("20a", layoutPointers.lexiconLayout, layoutPointers.lexiconTop1FC, layoutPointers.screenHeight - layoutPointers.lexiconTop1FC);
        } else if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_2FC) {
            animateObjectHeightY("20b", layoutPointers.lexiconLayout, layoutPointers.lexiconTop2FC, layoutPointers.screenHeight - layoutPointers.lexiconTop2FC);
        }

        lexiconAlign = AlignmentMode.ALIGN_LEXICON_ACTIONS;
    }

    private void animateActionsAlign1FC() {
        Log.v("NLV", "FragmentPractice > animateActionsAlign1FC");
        actionsAlign = AlignmentMode.ALIGN_ACTIONS_1FC;
        animateObjectY("11ia", layoutPointers.actionsLayout, layoutPointers.actionsTop1FC);
    }

    /**
     * When both tops are equal, as after resetAlignTop, the bar is recorded as 1FC, so later
     * checks treat the single position consistently.
     */
    private void animateActionsAlign2FC() {
        Log.v("NLV", "FragmentPractice > animateActionsAlign2FC");
        actionsAlign = (layoutPointers.actionsTop1FC == layoutPointers.actionsTop2FC ? AlignmentMode.ALIGN_ACTIONS_1FC : AlignmentMode.ALIGN_ACTIONS_2FC);
        animateObjectY("11ib", layoutPointers.actionsLayout, layoutPointers.actionsTop2FC);
    }

    //======= HandlerAnimation3D ========================================================

    public class FlipAnimation extends Animation {
        /**
         * Camera that builds the 3D rotation. It is created in initialize, which the animation
         * framework calls before any applyTransformation.
         */
        private Camera camera;

        private View frontView;
        private View backView;

        /**
         * frontIsA chooses the rotation direction; flippedHalf makes the face swap happen only
         * once, at the midpoint.
         */
        private boolean frontIsA = true;
        private boolean flippedHalf;

        private float pivotX;
        private float pivotY;

        /**
         * The pivot is the rotation centre in the animated view's coordinates. Fill-after is off,
         * so the view returns untransformed when the animation ends.
         */
        FlipAnimation(View frontView, View backView, int centerX, int centerY) {
            this.frontView = frontView;
            this.backView = backView;
            this.pivotX = centerX;
            this.pivotY = centerY;
            setDuration(scrollDurationMs);
            setFillAfter(false);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        /**
         * Used when the B face is already showing: it swaps which view hides at the midpoint and
         * turns the rotation the other way.
         */
        public void reverseFlip() {
            frontIsA = false;
            View tempView = backView;
            backView = frontView;
            frontView = tempView;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // degrees equals 180 × interpolatedTime. Past halfway, 180 is subtracted and the faces
            // swap, so the angle runs 0 → 90 and then −90 → 0 and neither face is drawn from
            // behind. Example: t = 0.25 gives 45 and t = 0.75 gives 135 − 180 = −45; with frontIsA
            // both are negated.
            double radians = Math.PI * interpolatedTime;
            float degrees = (float) (180.0 * radians / Math.PI);
            if (interpolatedTime >= 0.5f) {
                degrees -= 180.f;
                if (!flippedHalf) {
                    frontView.setVisibility(View.GONE);
                    backView.setVisibility(View.VISIBLE);
                    flippedHalf = true;
                }
            }

            if (frontIsA) {
                degrees *= -1;
            }

            final Matrix matrix = transformation.getMatrix();

            camera.save();
            // Moves the card away along z by up to 150 units, peaking at the midpoint where
            // sin(π·0.5) = 1, which gives the turn its depth.
            camera.translate(0, 0, (float) (150 * Math.sin(radians)));
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // The camera rotates about the origin, so the matrix first moves the pivot to the
            // origin and then moves it back.
            matrix.preTranslate(-pivotX, -pivotY);
            matrix.postTranslate(pivotX, pivotY);
        }
    }

    protected void animateFlip3D() {
        // Only the centre page (tag 1) flips; without a card there, nothing happens.
        Flashcard thisFlashcard = flashcardAdapter.flashcardForPage(1);
        if (thisFlashcard == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return;
        }

        Log.v("NLV", "FragmentPractice > animateFlip3D : Flip card #1 sideA=" + thisFlashcard.foreignText + " currentCardType=" + thisFlashcard.displayMode + " getWidth:" + layoutPointers.cardLayouts[1].getWidth() + " DEFAULT_WIDTH:" + defaultCardWidth);
        View cardFace = layoutPointers.cardLayouts[1].findViewById(R.id.rlCardA);
        View cardBack = layoutPointers.cardLayouts[1].findViewById(R.id.rlCardB);
        View fl = layoutPointers.cardLayouts[1].findViewById(R.id.flFlip3D);

        // An unmeasured face has width 0, and the fallback then gives a pivot x of 100.
        int centerX = cardFace.getWidth() == 0 ? defaultCardWidth / 2 : cardFace.getWidth() / 2;
        int centerY = cardFace.getHeight() / 2;

        final FlipAnimation flipAnimation = new FlipAnimation(cardFace, cardBack, centerX, centerY);
        flipAnimation.setFillAfter(false);
        layoutPointers.cardLayouts[1].findViewById(R.id.ivAudioOnlyBtn).setVisibility(View.INVISIBLE);

        // Sets visibility and the adapter's card type for the face being revealed. Modes 0 and 1
        // switch to type 6. Mode 2 plays the sound, then switches to type 1 like mode 6. Mode 3
        // shows the audio-only button and switches to type 0. Other modes leave the type
        // unchanged.
        switch (thisFlashcard.displayMode) {
            case 0:
                layoutPointers.cardLayouts[1].findViewById(R.id.tvCardA_Text).setVisibility(View.VISIBLE);
                layoutPointers.cardLayouts[1].findViewById(R.id.tvCardA_Pronunciation).setVisibility(View.VISIBLE);
                flashcardAdapter.setCardType(6);
                break;
            case 1:
                flashcardAdapter.setCardType(6);
                break;
            case 2:
                playCurrentSound();
                // falls through to show the foreign text
            case 6:
                layoutPointers.cardLayouts[1].findViewById(R.id.tvCardA_Text).setVisibility(View.VISIBLE);
                flashcardAdapter.setCardType(1);
                break;
            case 3:
                layoutPointers.cardLayouts[1].findViewById(R.id.ivAudioOnlyBtn).setVisibility(View.VISIBLE);
                flashcardAdapter.setCardType(0);
                break;
        }

        // Cards without a recording get the text-to-speech icon on the audio button.
        if (thisFlashcard.soundFile == null) {
            layoutPointers.cardLayouts[1].findViewById(R.id.ivAudioOnlyBtn).setBackgroundResource(R.drawable.ic_audiotts);
        }

        showActionButtons();
        // A hidden front face means the B face is up, so the flip runs the other way to bring A
        // back.
        if (cardFace.getVisibility() == View.GONE) {
            flipAnimation.reverseFlip();
        }
        fl.startAnimation(flipAnimation);
    }

    //======= HandlerViewPager ========================================================

    protected void handleScrollFlashcardIdle() {
        // Runs when the pager settles. The pager has three pages with the current card on page 1.
        // The scroll offset of the pager's current page is copied to page 1, and the pager jumps
        // back to page 1 without animation. All three pages are then redrawn, and the lexicon
        // pager is moved to the page that was reached.
        Log.v("NLV", "FragmentPractice > handleScrollFlashardSTATE_IDLE vpFC.currentItem=" + flashcardPager.getCurrentItem());

        // Read before setCurrentItem(1) resets it, because the lexicon pager needs the page the
        // user actually reached.
        final int currentPageTag = flashcardPager.getCurrentItem();

        updateProgressBarCircle();
        // Also read before the jump back: it is the card the settle landed on.
        Flashcard thisFlashcard = flashcardAdapter.flashcardForPage(flashcardPager.getCurrentItem());
        flashcardPager.centerFlashcard(false);

        setLayoutGroupPointersAllCards();
        layoutPointers.cardScrollViews[1].scrollTo(0, layoutPointers.cardScrollViews[flashcardPager.getCurrentItem()].getScrollY());
        flashcardPager.setCurrentItem(1, false);
        lexiconFragment.viewPager.setCurrentItem(currentPageTag, false);

        showCard(1);
        showCard(0);
        showCard(2);

        lexiconFragment.handleIdleFlashcard(flashcardAdapter.getLeftFlashcard(), thisFlashcard, flashcardAdapter.getRightFlashcard());

        // A card in mode 3 with the actions bar low shows the action buttons at once; all other
        // cases let the subclass prepare them.
        if (thisFlashcard.displayMode == 3 && actionsAlign == AlignmentMode.ALIGN_ACTIONS_2FC)
        {
            showActionButtons();
        } else
        {
            onScrollPrepare();
        }
    }

    //======= HandlerTouch =============================================================

    private void handleTouchOnActionMove(View v, float deltaY, SwipeType mSwipe) {
        // Applies a move according to which view was touched. The lexicon panel follows the finger
        // but never goes above y 0, and it hides the fab once it covers the action buttons. Drags
        // on the action bar, and on the card when not in 1FC, keep the bar between actionsTop1FC
        // and actionsTop2FC and pin it to either end once the finger passes it. In between, the
        // bar follows the finger in DRAG mode while the card scrolls to keep its foreign face
        // aligned.
        Log.v("NLV", "FragmentPractice > handleTouchOnACTION_MOVE (" + getResources().getResourceEntryName(v.getId()) + ", deltaY:" + deltaY + ", TypeSwipe" + mSwipe + ")");

        // Drag rlLexicon with finger
        switch (v.getId()) {
            case R.id.rlLexicon:
                // Example: a panel that started at 300 with the finger moved up 350 px would land
                // at −50, so it is clamped to 0.
                if ((lexiconDownPoint.getStartY() + deltaY) < 0) {
                    setRelativeLayoutY("1c", layoutPointers.lexiconLayout, 0);
                } else {
                    setRelativeLayoutY("1d", layoutPointers.lexiconLayout, (lexiconDownPoint.getStartY() + deltaY));
                }
                if (layoutPointers.lexiconLayout.getY() < (layoutPointers.actionsLayout.getY() + layoutPointers.actionButtonsLayout.getHeight())) {
                    animateFabOut();
                } else {
                    animateFabIn();
                }
                break;
            case R.id.rlActions:
                // Drag rlActions With finger
                if (deltaY < 0 && (cardDownPoint.getStartY() + deltaY < layoutPointers.actionsTop1FC)) {
                    setRelativeLayoutY("3b", layoutPointers.actionsLayout, layoutPointers.actionsTop1FC);
                    actionsAlign = AlignmentMode.ALIGN_ACTIONS_1FC;
                } else if (deltaY > 0 && (cardDownPoint.getStartY() + deltaY > layoutPointers.actionsTop2FC)) {
                    setRelativeLayoutY("3f", layoutPointers.actionsLayout, layoutPointers.actionsTop2FC);
                    actionsAlign = AlignmentMode.ALIGN_ACTIONS_2FC;
                    showActionButtons();
                    if (layoutPointers.lexiconLayout.getY() < layoutPointers.actionsTop2FC) {
                        setRelativeLayoutY("3g", layoutPointers.lexiconLayout, (layoutPointers.actionsLayout.getY() + layoutPointers.actionButtonsLayout.getHeight() + getResources().getDimensionPixelSize(R.dimen.fab_margin_top)));
                    }
                } else if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_DRAG || actionsAlign == AlignmentMode.ALIGN_ACTIONS_1FC || actionsAlign == AlignmentMode.ALIGN_ACTIONS_2FC && deltaY < (getResources().getDimensionPixelSize(R.dimen.fab_margin_right) * -1)) {
                    setRelativeLayoutY("3h", layoutPointers.actionsLayout, cardDownPoint.getStartY() + deltaY);// move action layout --> TOP
                    actionsAlign = AlignmentMode.ALIGN_ACTIONS_DRAG;
                    scrollToAlignActions(deltaY);
                }
                break;
            case R.id.scrollFlashcard:
                // In 1FC, moves on the card are left to its scroll view.
                if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_1FC) {
                    break;
                }

                // Drag rlActions With finger
                if (deltaY < 0 && (cardDownPoint.getStartY() + deltaY < layoutPointers.actionsTop1FC)) {
                    setRelativeLayoutY("3b", layoutPointers.actionsLayout, layoutPointers.actionsTop1FC);
                    actionsAlign = AlignmentMode.ALIGN_ACTIONS_1FC;
                } else if (deltaY > 0 && (cardDownPoint.getStartY() + deltaY > layoutPointers.actionsTop2FC)) {
                    setRelativeLayoutY("3f", layoutPointers.actionsLayout, layoutPointers.actionsTop2FC);
                    actionsAlign = AlignmentMode.ALIGN_ACTIONS_2FC;
                    showActionButtons();
                    if (layoutPointers.lexiconLayout.getY() < layoutPointers.actionsTop2FC) {
                        setRelativeLayoutY("3g", layoutPointers.lexiconLayout, (layoutPointers.actionsLayout.getY() + layoutPointers.actionButtonsLayout.getHeight() + getResources().getDimensionPixelSize(R.dimen.fab_margin_top)));
                    }
                } else if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_DRAG || actionsAlign == AlignmentMode.ALIGN_ACTIONS_1FC || actionsAlign == AlignmentMode.ALIGN_ACTIONS_2FC && deltaY < (getResources().getDimensionPixelSize(R.dimen.fab_margin_right) * -1)) {
                    setRelativeLayoutY("3h", layoutPointers.actionsLayout, cardDownPoint.getStartY() + deltaY);// move action layout --> TOP
                    actionsAlign = AlignmentMode.ALIGN_ACTIONS_DRAG;
                    scrollToAlignActions(deltaY);
                }
                break;
        }

        // Whatever branch ran, the bar never ends above actionsTop1FC.
        if (layoutPointers.actionsLayout.getY() < layoutPointers.actionsTop1FC) //dont move action layout --> TOP
        {
            setRelativeLayoutY("c2", layoutPointers.actionsLayout, layoutPointers.actionsTop1FC);
            actionsAlign = AlignmentMode.ALIGN_ACTIONS_1FC;
        }
    }

    /**
     * Finishes a gesture. A bar left in DRAG snaps to 2FC or 1FC, and the panel is reattached.
     * Then, on the action bar, any downward movement goes to the lower position with the foreign
     * face and any upward movement goes to 1FC. On the panel, taps and swipes choose top, bottom
     * or attached. On the card, a long press scrolls to the top, a tap reveals, vertical swipes
     * move between faces and other releases snap to the nearest face.
     */
    private void handleTouchOnActionUp(View v, float deltaY, SwipeType mSwipe) {
        Log.v("NLV", "FragmentPractice > handleTouchOnACTION_UP ACTION_UP #" + getResources().getResourceEntryName(v.getId()) + " swipe:" + mSwipe);

        if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_DRAG) {
            // Example: with actionsTop2FC at 900 and fab_margin_top at 16, a bar released below y
            // 884 snaps to 2FC and any higher bar snaps to 1FC.
            if (layoutPointers.actionsLayout.getY() > (layoutPointers.actionsTop2FC - getResources().getDimensionPixelSize(R.dimen.fab_margin_top))) {
                animateActionsAlign2FC();
                showActionButtons();
            } else {
                animateActionsAlign1FC();
            }

            animateLexiconAlignActions();
        }

        switch (v.getId()) {
            case R.id.rlActions:
                if (deltaY > 0) {
                    scrollToForeignCard(1);
                    animateActionsAlign2FC();
                    showActionButtons();
                    animateLexiconAlignActions();
                    flashcardPager.setTimerLayout(1, View.INVISIBLE);
                    showCard(0);
                    showCard(2);
                } else if (deltaY < 0) {
                    animateActionsAlign1FC();
                    animateLexiconAlignActions();
                }
                break;

            case R.id.rlLexicon:
                if (mSwipe == SwipeType.SWIPE_TAP && lexiconAlign == AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN) { // Continue rlAction Lexicon
                    animateLexiconAlignActions();
                } else if (mSwipe == SwipeType.SWIPE_TAP && lexiconAlign == AlignmentMode.ALIGN_LEXICON_TOPSCREEN) {
                    animateLexiconAlignActions();
                } else if (mSwipe == SwipeType.SWIPE_DOWN) {
                    Log.v("NLV", "FragmentPractice > onTouch SWIPE_DOWN");
                    if (layoutPointers.lexiconLayout.getY() > layoutPointers.actionsLayout.getY()) {
                        animateLexiconAlignBottomScreen(); // rlLexicon header at bottom of screen
                    } else {
                        animateLexiconAlignActions(); // rlLexicon header at Verical center of (rlActions -> bottom of rlActionButtons)
                    }
                } else if (mSwipe == SwipeType.SWIPE_UP) {
                    Log.v("NLV", "FragmentPractice > onTouch SWIPE_UP");
                    if (layoutPointers.lexiconLayout.getY() > (layoutPointers.actionsLayout.getY() + layoutPointers.actionButtonsLayout.getHeight())) {
                        lexiconAlign = AlignmentMode.ALIGN_LEXICON_ACTIONS;
                        animateLexiconAlignActions(); // rlLexicon Moves to bottom of rlActionButtons
                    } else {
                        animateLexiconAlignTopScreen(); // rlLexicon Moves bottom of rlLexicon to top of screen
                    }
                } else {
                    // Without a clear swipe, the release position decides. A panel near or above
                    // the action bar goes to the top of the screen, one within two header heights
                    // of lexiconBottomY goes to the bottom, and anything between reattaches below
                    // the buttons.
                    if (layoutPointers.lexiconLayout.getY() < (layoutPointers.actionsLayout.getY() + getResources().getDimensionPixelSize(R.dimen.fab_margin_top))) {
                        animateLexiconAlignTopScreen(); // rlLexicon Moves bottom of rlLexicon to top of screen
                    } else if (layoutPointers.lexiconLayout.getY() >= layoutPointers.lexiconBottomY - (getResources().getDimensionPixelSize(R.dimen.tns_header_height) * 2)) {
                        animateLexiconAlignBottomScreen();
                    } else {
                        lexiconAlign = AlignmentMode.ALIGN_LEXICON_ACTIONS;
                        animateLexiconAlignActions(); // rlLexicon Continue regardless of previous alignment
                    }
                }
                break;

            case R.id.scrollFlashcard:
                if (mSwipe == SwipeType.SWIPE_LONGCLICK) {
                    Log.v("NLV", "FragmentPractice > handleTouchOnACTION_UP LONG CLICK");
                    scrollToTop(1);
                } else if (mSwipe == SwipeType.SWIPE_TAP) {
                    Log.v("NLV", "FragmentPractice > handleTouchOnACTION_UP TAP");
                    handleTap();
                } else if (mSwipe == SwipeType.SWIPE_UP) {
                    scrollToNativeCard(1);
                    animateActionsAlign1FC();
                    animateLexiconAlignActions();
                    showActionButtons();
                } else if (mSwipe == SwipeType.SWIPE_DOWN) {
                    scrollToForeignCard(1);
                    animateActionsAlign2FC();
                    animateLexiconAlignActions();
                    showActionButtons();
                    flashcardPager.setTimerLayout(1, View.INVISIBLE);
                    showCard(0);
                    showCard(2);
                } else if (mSwipe == SwipeType.SWIPE_RIGHT || mSwipe == SwipeType.SWIPE_LEFT || mSwipe == SwipeType.SWIPE_NOT_SWIPING || mSwipe == SwipeType.SWIPE_NOT_MOVING) {
                    scrollToAlignCards();
                }
                break;
        }
    }

    protected void setLayoutGroupPointersCard(int pageTag) {
        Log.d("NLV", "FragmentPractice > setLayoutGroupPointersCard #" + pageTag);
        // Pages are found by tags 0, 1 and 2; a missing page leaves its previous pointers in
        // place.
        RelativeLayout cardLayout = (RelativeLayout) flashcardPager.findViewWithTag(pageTag);
        if (cardLayout == null) {
            Log.e("NLV", "FragmentPractice > setLayoutGroupPointersCard rlFC #" + pageTag + " setLayoutGroupPointersAllCardsIS NULL");
        } else {
            layoutPointers.cardLayouts[pageTag] = cardLayout;
            layoutPointers.cardScrollViews[pageTag] = (ScrollView) cardLayout.findViewById(R.id.scrollFlashcard);
        }
    }

    public void setLayoutGroupPointersAllCards() {
        Log.v("NLV", "FragmentPractice > setLayoutGroupPointersAllCards alignActions=" + actionsAlign);
        setLayoutGroupPointersCard(1);
        setLayoutGroupPointersCard(0);
        setLayoutGroupPointersCard(2);
    }

    //======= HandlerTouchSwipe ==============================================================

    private void setSwipeOnActionUp(float deltaX, float deltaY, float absVelocityX, float absVelocityY, long timeDifference) {
        // Final classification on release. A gesture already cancelled as NOT_SWIPING stays so.
        // Movement within touch slop on both axes becomes a tap, or a long click when held past
        // the long-press timeout. A vertical fling then overrides that, and a horizontal fling
        // overrides both. Each fling needs a speed within the device fling range, more speed on
        // its own axis than on the other, and travel over swipeThresholdPx; failing that, the type
        // from the move phase is kept.
        Log.v("NLV", "FragmentPractice > setmSwipeOnACTION_UP velocityX=" + absVelocityX + " velocityY=" + absVelocityY + " mSwipe=" + swipeType);

        if (swipeType == SwipeType.SWIPE_NOT_SWIPING) {
            return;
        }

        if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop) {
            swipeType = timeDifference > ViewConfiguration.getLongPressTimeout() ? SwipeType.SWIPE_LONGCLICK : SwipeType.SWIPE_TAP;
        }

        // Example: deltaY −200 px at 1500 px/s vertically and 300 px/s horizontally, with 1500
        // inside the fling range, gives SWIPE_UP.
        if (minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity && absVelocityX < absVelocityY && Math.abs(deltaY) > swipeThresholdPx) {
            Log.v("NLV", "FragmentPractice > setmSwipeOnACTION_UP ACTION_UP VERTICAL : Fling velocityY=" + absVelocityY + " getYVelocity=" + velocityTracker.getYVelocity());
            swipeType = deltaY > 0 ? SwipeType.SWIPE_DOWN : SwipeType.SWIPE_UP;
        }

        if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && Math.abs(deltaX) > swipeThresholdPx) {
            Log.v("NLV", "FragmentPractice > setmSwipeOnACTION_UP ACTION_UP HORIZONTAL : Fling velocityY=" + absVelocityY + " getYVelocity=" + velocityTracker.getYVelocity());
            swipeType = deltaX > 0 ? SwipeType.SWIPE_RIGHT : SwipeType.SWIPE_LEFT;
        }
    }

    /**
     * Classifies during the move, only from NOT_MOVING. More than 150 px on one axis with under 50
     * px on the other picks that direction. Example: deltaX −170 and deltaY 20 give SWIPE_LEFT. A
     * classified gesture that later exceeds 150 px on both axes becomes NOT_SWIPING, and neither
     * this method nor the release undoes that.
     */
    private void setSwipeOnActionMove(float deltaX, float deltaY) {
        // Give Horizontal Swipe Priority
        if (swipeType == SwipeType.SWIPE_NOT_MOVING && Math.abs(deltaX) > swipeThresholdPx && Math.abs(deltaY) < verticalSlopPx) {
            Log.v("NLV", "FragmentPractice > setmSwipeOnACTION_MOVE HORIZONTAL");
            swipeType = deltaX > 0 ? SwipeType.SWIPE_RIGHT : SwipeType.SWIPE_LEFT;
        }
        if (swipeType == SwipeType.SWIPE_NOT_MOVING && Math.abs(deltaY) > swipeThresholdPx && Math.abs(deltaX) < verticalSlopPx) {
            Log.v("NLV", "FragmentPractice > setmSwipeOnACTION_MOVE MOVE VERTICAL");
            swipeType = deltaY > 0 ? SwipeType.SWIPE_DOWN : SwipeType.SWIPE_UP;
        }
        // User must mean to swipe both ways (or inaccurate)
        if (swipeType != SwipeType.SWIPE_NOT_MOVING && Math.abs(deltaX) > swipeThresholdPx && Math.abs(deltaY) > swipeThresholdPx) {
            Log.v("NLV", "FragmentPractice > setmSwipeOnACTION_MOVE ACTION_MOVE Cancelling swipe");
            swipeType = SwipeType.SWIPE_NOT_SWIPING;
        }
    }

    //======= HandlerFlashcard =========================================================

    public String selectOneOf(String wordList, String strSplitChar) {
        // Picks one random entry of a semicolon-separated list. A semicolon is appended, a
        // trailing strSplitChar followed by it is removed, each ";;" pair is deleted, and the rest
        // is split on semicolons. Example: "a;b|" with "|" becomes "a;b|;", then "a;b", giving a
        // or b. An empty split character means "|", an empty list returns empty, and a list equal
        // to the split character is returned as is.
        if (strSplitChar.equals("")) {
            strSplitChar = "|";
        }
        if (wordList.equals("")) {
            return "";
        }
        if (wordList.equals(strSplitChar)) {
            return wordList;
        }
        Random rndGenerator = new Random();

        String strList = wordList + ";";
        strList = strList.replace(strSplitChar + ";", "");
        strList = strList.replace(";;", "");
        String[] words = strList.split(";");

        String strReturn = words[rndGenerator.nextInt(words.length)];
        Log.v("NLV", "FragmentPractice > Select one (" + wordList + ") --> " + strReturn);

        return strReturn;
    }

    /**
     * Turns the stored phoneme codes into display text; flashcard.phoneticStyle holds the
     * phonetic style preference. Style 0 shows nothing, style 2 drops the stress digits, styles 3
     * and 4 convert to IPA.
     */
    public String buildPronunciation(Flashcard flashcard) {
        if (flashcard == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return "";
        }
        Log.v("NLV", "FragmentPractice > fcSetCardPronunciation style #" + flashcard.phoneticStyle + " for flashcard ID#" + flashcard.cardId);

        // Non-empty codes are wrapped as "[codes ]". The space before the bracket means the last
        // code is also followed by a space, which the table replacements below need.
        String strPronunciation = flashcard.pronunciation.equals("") ? "" : "[" + flashcard.pronunciation + " ]";

        // Styles other than 0, 2, 3 and 4 keep the bracketed codes as stored.
        switch (flashcard.phoneticStyle) {
            case 0:
                strPronunciation = "";
                break;
            case 2:
                // Example: "[HH AH0 L OW1 ]" becomes "[HH AH L OW ]".
                strPronunciation = strPronunciation.replace("0", "").replace("1", "").replace("2", "");
                break;
            case 3:
                strPronunciation = strPronunciation.replace("AH1 ", "ʌ").replace("AH0 ", "ə");
                Log.v("NLV", "FragmentPractice > fcSetCardPronunciation #1 " + strPronunciation);
                // Primary and secondary stress digits become IPA stress marks preceded by a space,
                // which separates each mark from the code before it; the unstressed digit 0 is
                // dropped.
                strPronunciation = strPronunciation.replace("0", "").replace("1", " ˈ").replace("2", " ˌ");
                Log.v("NLV", "FragmentPractice > fcSetCardPronunciation #2 " + strPronunciation);
                // Each code plus its trailing space becomes its symbol, which also removes the
                // separating space.
                for (int i = 0; i < phoneticTable[0].length; i++) {
                    strPronunciation = strPronunciation.replace(phoneticTable[0][i] + " ", phoneticTable[1][i]);
                }
                Log.v("NLV", "FragmentPractice > fcSetCardPronunciation #3 " + strPronunciation);
                // Each stress mark still carries the space left from the code it followed; these
                // lines join it to what comes next.
                strPronunciation = strPronunciation.replace("ˈ ", "ˈ");
                strPronunciation = strPronunciation.replace("ˌ ", "ˌ");
                Log.v("NLV", "FragmentPractice > fcSetCardPronunciation #4 " + strPronunciation);
                break;
            case 4:
                // Same as style 3, but the stress digits are dropped. Example: "[HH AH0 L OW1 ]" →
                // "[HH əL OW ]" → after the table "[həloʊ]".
                strPronunciation = strPronunciation.replace("AH1 ", "ʌ").replace("AH0 ", "ə").replace("0", "").replace("1", "").replace("2", "");
                for (int i = 0; i < phoneticTable[0].length; i++) {
                    strPronunciation = strPronunciation.replace(phoneticTable[0][i] + " ", phoneticTable[1][i]);
                }
                break;
        }

        return strPronunciation;
    }

    /**
     * Stores the formatted pronunciation on the card at that adapter index.
     */
    public void setCardPronunciation(int countCard) {
        Flashcard flashcard = flashcardAdapter.flashcardAt(countCard);
        flashcard.transcription = this.buildPronunciation(flashcard);
    }

    /**
     * Prepares one card by trimming its native text to wordsPerCard entries and formatting its
     * pronunciation. It is called for the starting card when restoring and, through the loader
     * task, for every other card.
     */
    public void prepareCard(int countCard) {
        Flashcard thisFlashcard = flashcardAdapter.flashcardAt(countCard);
        if (thisFlashcard == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return;
        }
        loadCardWords(countCard, wordsPerCard);
        setCardPronunciation(countCard);
    }

    /**
     * Builds nativeTextMultiline with one native entry per line. With 3 or more words, the whole
     * of nativePrimaryText is used, so "a;b;c" becomes "a\nb\nc". With 2 or 1, the current
     * nativeTextMultiline is cut at the position of the second or first semicolon in
     * nativePrimaryText and left as is when that semicolon is missing. With 0 or less, only the
     * semicolons are converted.
     */
    protected void setWordsPerCard(Flashcard thisFlashcard, int cardWords) {
        if (thisFlashcard == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return;
        }
        Log.v("NLV", "FragmentPractice > fcSetWordsPerFC: " + cardWords + " from " + thisFlashcard.nativePrimaryText);

        int semicolonFirst = thisFlashcard.nativePrimaryText.indexOf(";");
        int semicolonSecond = thisFlashcard.nativePrimaryText.indexOf(";", semicolonFirst + 1);

        if (cardWords > 2) {
            thisFlashcard.nativeTextMultiline = thisFlashcard.nativePrimaryText;
        } else if (cardWords > 1) {
            thisFlashcard.nativeTextMultiline = (semicolonSecond == (-1) ? thisFlashcard.nativeTextMultiline : thisFlashcard.nativeTextMultiline.substring(0, semicolonSecond));
        } else if (cardWords > 0) {
            thisFlashcard.nativeTextMultiline = (semicolonFirst == (-1) ? thisFlashcard.nativeTextMultiline : thisFlashcard.nativeTextMultiline.substring(0, semicolonFirst));
        }

        thisFlashcard.nativeTextMultiline = thisFlashcard.nativeTextMultiline.replace(";", "\n");
    }

    /**
     * Overridable entry point; this version only calls setWordsPerCard for the card at that index.
     */
    protected void loadCardWords(int countCard, int cardWords) {
        setWordsPerCard(flashcardAdapter.flashcardAt(countCard), cardWords);
    }

    //==================================================================================

    private void disableAudio(Flashcard thisFlashcard) {
        // Clears the card's audioDownloaded column and flag, so later playPronunciation calls use
        // text-to-speech for it. The database is closed in finally whether or not the update
        // succeeded.
        if (thisFlashcard == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return;
        }
        Log.d("NLV", "FragmentPractice >  Disabling audio for flashcard ID#" + thisFlashcard.cardId);

        try {
            ContentValues cv = new ContentValues();
            cv.putNull("audioDownloaded");
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.update("dictionary", cv, "_id=" + thisFlashcard.cardId, null);
            thisFlashcard.audioDownloaded = false;
            Toast.makeText(getActivity().getBaseContext(), getResources().getString(R.string.disableAudio), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : FragmentPractice > Could not update audio status for flashcard.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Speaks a card. With no sound file or no downloaded audio, text-to-speech says the foreign
     * text; otherwise the file under the audio directory plays at audioVolume. Nothing plays for a
     * null card or a volume of 0, and no speech happens while no engine exists. An IOException
     * while loading the file disables the card's audio and falls back to speech; other playback
     * errors are only logged.
     */
    protected void playPronunciation(Flashcard thisFlashcard) {
        Boolean fallbackToTTS = false;
        String filePath;

        if (thisFlashcard != null && audioVolume > 0) {
            if (thisFlashcard.soundFile == null || thisFlashcard.audioDownloaded == false) {
                Log.v("NLV", "FragmentPractice > fcPlayPronunciation - Playing TTS sound : " + thisFlashcard.foreignText + " soundStr:" + thisFlashcard.soundFile + " audioDownloaded:" + thisFlashcard.audioDownloaded);

                if (tts != null) {
                    // The four-argument speak exists from Lollipop on; QUEUE_FLUSH cuts off
                    // whatever was being spoken.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tts.speak(thisFlashcard.foreignText, TextToSpeech.QUEUE_FLUSH, null, null);
                    } else {
                        tts.speak(thisFlashcard.foreignText, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            } else {
                filePath = NLV.getAudioDirectory() + thisFlashcard.soundFile;
                Log.v("NLV", "FragmentPractice > fcPlayPronunciation - Playing sound : " + filePath + " volume: " + audioVolume + " MediaPlayer:" + mediaPlayer);
                try {
                    // With no shared player, a one-off player is used and releases itself on
                    // completion.
                    if (mediaPlayer == null) {
                        MediaPlayer player = new MediaPlayer();
                        player.setDataSource(filePath);
                        player.prepare();
                        player.setVolume(audioVolume, audioVolume);
                        player.start();

                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                Log.v("NLV", "FragmentPractice > MediaPlayer release");
                            }
                        });
                    } else {
                        // reset returns the shared player to its idle state from any state, so a
                        // new data source can be set even during playback.
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepare();
                        mediaPlayer.setVolume(audioVolume, audioVolume);
                        mediaPlayer.start();
                    }
                } catch (IOException e) {
                    Log.e("NLV", "FragmentPractice > IOException for card ID#" + thisFlashcard.cardId + " errorMessage: " + e.getMessage());
                    fallbackToTTS = true;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    Log.e("NLV", "FragmentPractice > IllegalStateException: " + e.getMessage());
                } catch (IllegalArgumentException e) {
                    Log.e("NLV", "FragmentPractice > IllegalArgumentException: " + e.getMessage());
                } catch (SecurityException e) {
                    Log.e("NLV", "FragmentPractice > SecurityException: " + e.getMessage());
                } finally {
                    // A missing audio file disables audio for the card and speaks it instead
                    if (fallbackToTTS) {
                        disableAudio(thisFlashcard);
                        if (tts != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tts.speak(thisFlashcard.foreignText, TextToSpeech.QUEUE_FLUSH, null, null);
                            } else {
                                tts.speak(thisFlashcard.foreignText, TextToSpeech.QUEUE_FLUSH, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the card the adapter reports as current; the fab and the pager's audio button both
     * call this.
     */
    protected void playCurrentSound() {
        Flashcard thisFlashcard = flashcardAdapter.getCurrentFlashcard();

        playPronunciation(thisFlashcard);
    }

    /**
     * Automatic playback when a card is shown happens only for display modes 0, 1 and 3.
     */
    private Boolean shouldPlayPronunciation(final Flashcard thisFlashcard) {
        Log.v("NLV", "FragmentPractice > fcShouldPlayPronunciation");

        boolean returnValue = false;
        switch (thisFlashcard.displayMode) {
            case 0:
            case 1:
            case 3:
                returnValue = true;
                break;
        }

        return returnValue;
    }

    /**
     * Posted to the pager's message queue, so the scroll animation starts after the current event
     * has been handled.
     */
    private void scrollToTop(final int pageTag) {
        flashcardPager.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animY = ObjectAnimator.ofInt(layoutPointers.cardScrollViews[pageTag], "scrollY", 0);
                animY.setDuration(scrollDurationMs);
                animY.start();
            }
        });
    }

    /**
     * Keeps the bottom of the foreign face tracking the bar. The target offset is the details
     * height plus the face A height minus deltaY, and the card only scrolls upward, when the
     * target is above the current offset. Example: 200 + 500 − (−100) = 800 scrolls a card at 900
     * back to 800.
     */
    private void scrollToAlignActions(float deltaY) {
        Log.v("NLV", "FragmentPractice > fcScroll2AlignActions");

        int startPoint = (int) (layoutPointers.cardLayouts[1].findViewById(R.id.rlCardDetails).getHeight() + layoutPointers.cardLayouts[1].findViewById(R.id.rlCardA).getHeight() - deltaY);
        if (startPoint < layoutPointers.cardScrollViews[1].getScrollY()) {
            ObjectAnimator animY = ObjectAnimator.ofInt(layoutPointers.cardScrollViews[1], "scrollY", startPoint);
            animY.setDuration(scrollDurationMs);
            animY.start();
        }
    }

    /**
     * Snaps to the nearer face. A scroll above the middle of face A (details height plus half of
     * A) goes to the foreign face; any other scroll goes to the native face. Example: details of
     * 200 and an A face of 500 put the midpoint at 450.
     */
    private void scrollToAlignCards() {
        Log.v("NLV", "FragmentPractice > fcScroll2AlignCards");
        int foreignMidpointY = layoutPointers.cardLayouts[1].findViewById(R.id.rlCardDetails).getHeight() + (layoutPointers.cardLayouts[1].findViewById(R.id.rlCardA).getHeight() / 2);
        if (layoutPointers.cardScrollViews[1].getScrollY() < foreignMidpointY) {
            scrollToForeignCard(1);
        } else {
            scrollToNativeCard(1);
        }
    }

    /**
     * Scrolls the page so the foreign face sits at the top, just past the details block; a
     * duration of 0 jumps there at once. The height is read when the posted runnable runs.
     */
    protected void scrollToForeignCardTimed(final int pageTag, final int timedMS) {
        Log.v("NLV", "FragmentPractice > fcScroll2CardA (ForeignCard) pageTag#" + pageTag + " duration=" + timedMS);
        flashcardPager.post(new Runnable() {
            @Override
            public void run() {
                Log.v("NLV", "FragmentPractice > fcScroll2CardA runnable to y=" + layoutPointers.cardLayouts[pageTag].findViewById(R.id.rlCardDetails).getHeight());
                ObjectAnimator animY = ObjectAnimator.ofInt(layoutPointers.cardScrollViews[pageTag], "scrollY", layoutPointers.cardLayouts[pageTag].findViewById(R.id.rlCardDetails).getHeight());
                animY.setDuration(timedMS);
                animY.start();
            }
        });
    }

    protected void scrollToForeignCard(final int pageTag) {
        Log.v("NLV", "FragmentPractice > fcScroll2CardA (ForeignCard) pageTag#" + pageTag);
        scrollToForeignCardTimed(pageTag, scrollDurationMs);
    }

    /**
     * Scrolls to nativeScrollY, which setScreenLayout measures once from card 1's layout, over 600
     * ms.
     */
    protected void scrollToNativeCard(final int pageTag) {
        Log.v("NLV", "FragmentPractice > fcScroll2CardB (NativeCard) pageTag#" + pageTag);

        flashcardPager.post(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animY = ObjectAnimator.ofInt(layoutPointers.cardScrollViews[pageTag], "scrollY", (int) layoutPointers.nativeScrollY); // scroll to bottom
                animY.setDuration(scrollDurationMs + 100);
                animY.start();
            }
        });
    }

    /**
     * Instant flip by visibility alone; GONE removes the other face from layout, which changes the
     * scroll content height.
     */
    protected void flipToForeignCard(int pageTag) {
        Log.v("NLV", "FragmentPractice > fcFlip2CardA (ForeignCard) pageTag#" + pageTag);
        View rlA = layoutPointers.cardLayouts[pageTag].findViewById(R.id.rlCardA);
        View rlB = layoutPointers.cardLayouts[pageTag].findViewById(R.id.rlCardB);

        rlA.setVisibility(View.VISIBLE);
        rlB.setVisibility(View.GONE);
    }

    protected void flipToNativeCard(int pageTag) {
        Log.v("NLV", "FragmentPractice > fcFlip2CardB (NativeCard) pageTag#" + pageTag);
        View rlA = layoutPointers.cardLayouts[pageTag].findViewById(R.id.rlCardA);
        View rlB = layoutPointers.cardLayouts[pageTag].findViewById(R.id.rlCardB);

        rlA.setVisibility(View.GONE);
        rlB.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a scroll-style card on a page. With the bar in 2FC, the foreign face is scrolled into
     * view with the page timer shown; on the current page the card is then spoken and the fab
     * shown, or the fab is hidden when the mode has no automatic playback. Otherwise modes 0, 2
     * and 6 go to the native face, or jump to the foreign face when the card uses the options
     * layout, and other modes go to the foreign face. In every case the page's scroll view gets
     * this touch listener.
     */
    protected void showScrollCard(final Flashcard thisFlashcard, final int pageTag) {
        Log.v("NLV", "FragmentPractice > fcShowScrollCard : Display pageTag#" + pageTag +
                " currentItem#" + flashcardPager.getCurrentItem() +
                " flashcard //A: " + thisFlashcard.foreignText + "//B: " + thisFlashcard.nativePrimaryText.replace("\n", "; ") + "// sound: " + thisFlashcard.soundFile +
                "// currentCardType: " + thisFlashcard.displayMode + "// initialCardType: " + thisFlashcard.cardType);

        if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_2FC) {
            scrollToForeignCard(pageTag);
            flashcardPager.setTimerLayout(pageTag, View.VISIBLE);
            if (pageTag == flashcardPager.getCurrentItem()) {

                if (shouldPlayPronunciation(thisFlashcard)) {
                    playPronunciation(thisFlashcard);
                    animateFabIn();
                } else {
                    animateFabOut();
                }
            }
        } else {
            if (layoutPointers.cardLayouts[pageTag] == null) {
                Log.e("NLV", "FragmentPractice > fcShowScrollCard : Flashcard NULL. pageTag=" + pageTag);
            } else {
                switch (thisFlashcard.displayMode) {
                    case 0:
                    case 2:
                    case 6:
                        if (thisFlashcard.getLayoutId() == R.id.flashcardScrollOptions) {
                            scrollToForeignCardTimed(pageTag, 0);
                        } else {
                            scrollToNativeCard(pageTag);
                        }
                        break;
                    default:
                        scrollToForeignCard(pageTag);
                        break;
                }

                if (pageTag == flashcardPager.getCurrentItem() && shouldPlayPronunciation(thisFlashcard)) {
                    playPronunciation(thisFlashcard);
                }
            }
        }

        layoutPointers.cardScrollViews[pageTag].setOnTouchListener(this);
    }

    /**
     * Shows a flip-style card by choosing the visible face. Modes 0 and 4 show the foreign text
     * and pronunciation and pick the face from the initial card type, native for types 2 and 6.
     * Modes 1, 3 and 5 show the foreign face, and modes 2 and 6 the native one. The scroll then
     * returns to the foreign position, and the current page may speak the card.
     */
    protected void showFlipCard(final Flashcard thisFlashcard, final int pageTag) {
        Log.v("NLV", "FragmentPractice > fcShowFlipCard : Display pageTag#" + pageTag +
                " currentItem#" + flashcardPager.getCurrentItem() +
                " flashcard //A: " + thisFlashcard.foreignText + "//B: " + thisFlashcard.nativeTextMultiline.replace("\n", "; ") + "// sound: " + thisFlashcard.soundFile +
                "// currentCardType: " + thisFlashcard.displayMode + "// initialCardType: " + thisFlashcard.cardType);

        if (layoutPointers.cardLayouts[pageTag] == null) {
            Log.e("NLV", "FragmentPractice > fcShowFlipCard : Flashcard NULL. pageTag=" + pageTag);
        } else {

            switch (thisFlashcard.displayMode) {
                case 0:
                case 4:
                    layoutPointers.cardLayouts[pageTag].findViewById(R.id.tvCardA_Text).setVisibility(View.VISIBLE);
                    layoutPointers.cardLayouts[pageTag].findViewById(R.id.tvCardA_Pronunciation).setVisibility(View.VISIBLE);
                    if (thisFlashcard.cardType != 2 && thisFlashcard.cardType != 6) {
                        flipToForeignCard(pageTag);
                    } else {
                        flipToNativeCard(pageTag);
                    }
                    break;
                case 1:
                case 3:
                case 5:
                    flipToForeignCard(pageTag);
                    break;
                case 2:
                case 6:
                    flipToNativeCard(pageTag);
                    break;
            }
            scrollToForeignCard(pageTag);

            if (pageTag == flashcardPager.getCurrentItem() && shouldPlayPronunciation(thisFlashcard)) {
                playPronunciation(thisFlashcard);
            }
        }

        layoutPointers.cardScrollViews[pageTag].setOnTouchListener(this);
    }

    /**
     * Dispatches on the page's root layout id: the flip layout uses showFlipCard and any other
     * layout uses the scroll behaviour.
     */
    protected void showCard(final int pageTag) {
        Log.v("NLV", "FragmentPractice > fcShowCard");
        Flashcard thisFlashcard = flashcardAdapter.flashcardForPage(pageTag);

        if (thisFlashcard == null) {
            Log.e("NLV", "FragmentPractice > fcShowScrollCard : Return on null.");
            return;
        }

        if (layoutPointers.cardLayouts[pageTag] == null) {
            Log.e("NLV", "FragmentPractice > fcShowScrollCard : Return on null for rlFC[pageTag]");
        } else if (layoutPointers.cardLayouts[pageTag].getId() == R.id.flashcardFlip) {
            showFlipCard(thisFlashcard, pageTag);
        } else {
            showScrollCard(thisFlashcard, pageTag);
        }
    }

    protected Flashcard currentCard() {
        return flashcardAdapter.getCurrentFlashcard();
    }

    /**
     * Writes three proficiency columns, plus the last review and last learn session ids, for one
     * card. The restore flags write back the session ids held on the card object instead of the
     * current session, which is how the undo puts the row back. Only the database row changes; the
     * card object is not modified.
     */
    private void updateProficiencyLevels(final Flashcard thisFlashcard, int level, int direction1, int direction2, boolean restoreSequence, boolean restorePractice) {
        Log.v("NLV", "FragmentPractice > fcUpdateProficiencyLevels #" + thisFlashcard.cardId + " > " + level + "/" + direction1 + "/" + direction2);

        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            ContentValues values = new ContentValues();
            values.put("proficiencyF2N", level);
            values.put("proficiencyN2F", direction1);
            values.put("proficiencyA2N", direction2);

            if (restoreSequence) {
                values.put("lastReviewSession", thisFlashcard.lastReviewSession);
            } else {
                values.put("lastReviewSession", NLV.database.getSessionId());
            }
            if (restorePractice) {
                values.put("lastLearnSession", thisFlashcard.lastLearnSession);
            } else {
                values.put("lastLearnSession", NLV.database.getSessionId());
            }

            db.update("dictionary", values, "_id=" + thisFlashcard.cardId, null);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Marks the current card as known. It writes 100 to all three proficiencies, stamps the
     * current session, advances to the next card and shows a snackbar whose action undoes the
     * change. The undo removes the card from the adapter and restores the row from the card's own
     * proficiencies and session ids, which updateProficiencyLevels left unchanged.
     */
    protected void iKnowIt() {
        Log.v("NLV", "FragmentPractice > fcIKnowIt");

        try {
            final Flashcard thisFlashcard = flashcardAdapter.getCurrentFlashcard();
            Log.v("NLV", "FragmentPractice > I Know this word # " + thisFlashcard.cardId);

            // The card is captured as a final local, so the undo acts on this card even after the
            // pager has moved on.
            Snackbar snackbar = Snackbar.make(rootView, getResources().getString(R.string.practiceP3S04a, thisFlashcard.foreignText), Snackbar.LENGTH_LONG).setAction(R.string.practiceP3S04b, new View.OnClickListener() {
                                                                                                                                                      @Override
                                                                                                                                                      public void onClick(View v) {
                                                                                                                                                          final Snackbar snackbar = Snackbar.make(rootView, R.string.practiceP3S04c, Snackbar.LENGTH_SHORT);

                                                                                                                                                          View snackbarView = snackbar.getView();
                                                                                                                                                          TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                                                                                                                                                          tv.setTextColor(Color.WHITE);
                                                                                                                                                          snackbar.show();

                                                                                                                                                          flashcardAdapter.removeFlashcard(thisFlashcard);
                                                                                                                                                          flashcardAdapter.notifyChanged();
                                                                                                                                                          updateProficiencyLevels(thisFlashcard, thisFlashcard.proficiencies[1], thisFlashcard.proficiencies[2], thisFlashcard.proficiencies[3], true, true);
                                                                                                                                                          updateProgressBarCircle();
                                                                                                                                                      }
                                                                                                                                                  }
            );

            View snackbarView = snackbar.getView();
            TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.WHITE);
            snackbar.show();

            updateProficiencyLevels(thisFlashcard, 100, 100, 100, false, false);
            advanceCard();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tap on the centre card. At scroll 0 (details showing) or past the details block, the card
     * goes to the foreign face; between those, and only in 1FC, it goes to the native face. The
     * buttons are then shown and the page timer hidden.
     */
    protected void handleTap() {
        if (layoutPointers.cardScrollViews[1].getScrollY() == 0 || layoutPointers.cardScrollViews[1].getScrollY() > layoutPointers.cardLayouts[1].findViewById(R.id.rlCardDetails).getHeight()) {
            scrollToForeignCard(1);
        } else if (actionsAlign == AlignmentMode.ALIGN_ACTIONS_1FC) {
            scrollToNativeCard(1);
        }
        showActionButtons();
        flashcardPager.setTimerLayout(1, View.INVISIBLE);
    }

    protected void showNextCard() {
        Log.v("NLV", "FragmentPractice > fcShowNextCard");
        // Animated move to the right-hand page; the idle handler then recentres the pager.
        flashcardPager.setCurrentItem(2, true);
    }

    protected void showPreviousCard() {
        Log.v("NLV", "FragmentPractice > fcShowPreviousCard");
        flashcardPager.setCurrentItem(0, true);
    }

    protected void advanceCard() {
        // The index advances before the page changes, and the practice ends once the adapter
        // reports that it is finished.
        flashcardAdapter.advanceIndex();

        showNextCard();

        if (flashcardAdapter.isFinished()) {
            concludePractice();
        }
    }

    protected void updateCardStatusInDatabase(Flashcard flashcard) {
        // Writes a card's deleted state. WORD_DELETED sets wordEnabled to 2 and any other status
        // clears it; in both cases remoteQuery holds a JSON object whose action is "delete" or
        // "undelete" and whose value is the card id.
        Log.v("NLV", "FragmentPractice > fcUpdateCardStatusInDatabase " + flashcard.cardId + " : " + flashcard.foreignText);

        if (flashcard == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return;
        }

        try {
            ContentValues cv = new ContentValues();
            JSONObject jAction = new JSONObject();
            if (flashcard.wordStatus == Flashcard.WordStatus.WORD_DELETED) {
                jAction.put("action", "delete");
                jAction.put("value", flashcard.cardId);
                cv.put("wordEnabled", 2);
                cv.put("remoteQuery", jAction.toString());
            } else {
                jAction.put("action", "undelete");
                jAction.put("value", flashcard.cardId);
                cv.putNull("wordEnabled");
                cv.put("remoteQuery", jAction.toString());
            }
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.update("dictionary", cv, "_id=" + flashcard.cardId, null);
        } catch (Exception e) {
            Log.e("DB Error", e.toString());
            e.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    //================= FragmentLexicon ============================================================

    /**
     * Sets the visibility of the lexicon's wait-for-tap notice. This base screen keeps the notice
     * hidden whatever visibility is asked for.
     */
    protected void setWaitForTapVisibility(int visibility) {
        lexiconFragment.setWait4TapVisibility(View.INVISIBLE);
    }

    //======= HandlerPractice/Templates ========================================================

    protected void showActionButtons() {
        animateFabIn();
        setWaitForTapVisibility(View.INVISIBLE);
    }

    protected int initialCardType(Flashcard thisFlashcard) {
        // Card type a card starts with. This version keeps the type read from the query, and
        // loadFlashcards copies it to displayMode.
        return thisFlashcard.cardType;
    }

    //======= HandlerPractice/Animation ========================================================

    protected void showHideCardB() {
        // This empty method is used for derived activities
    }

    protected void switchGame() {
        // This empty method is used for derived activities
    }

    protected void onScrollPrepare() {
        // This empty method is used for derived activities
    }

    //======= HandlerPractice ============================================================

    protected void initEnvVariables() {

        // Reads preferences and arguments before any view exists. When speech is enabled, it
        // checks whether an activity can install voice data: if one can, it starts the voice data
        // check, which onActivityResult answers with request 0; otherwise it shows a toast. It
        // then creates the session and the layout pointers, fills the session from the arguments
        // or, without them, from defaults plus an error report, and loads volume, side reset,
        // words per card and side sequence.
        Log.d("NLV", "FragmentPractice > prctsInitEnvVariables");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (sharedPref.getBoolean("enableTTS", true)) {
            Intent checkIntent = new Intent();
            boolean ttsAvailable = false;
            try {
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);

                PackageManager pm = getActivity().getPackageManager();
                Intent ettsIntent = new Intent();
                ettsIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                // Availability is judged by whether the install action resolves to an activity;
                // the check intent is launched only when it does.
                ttsAvailable = pm.resolveActivity(ettsIntent, PackageManager.MATCH_DEFAULT_ONLY) != null;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
            } finally {
                if (!ttsAvailable)
                    Toast.makeText(getContext(), getResources().getString(R.string.ttsMissing), Toast.LENGTH_LONG).show();
            }
            if (ttsAvailable) {
                startActivityForResult(checkIntent, 0);
            }
        }

        if (practiceSession == null) {
            practiceSession = new PracticeSession2(NLV.getAppContext());
        } else {
            new Exception("NLV_ERROR : sessionPractice is NOT null.");
        }

        layoutPointers = new LayoutPointers();

        Bundle extras = getArguments();
        if (extras != null) {
            // The session id defaults to 1 when the argument is absent; the screen types are read
            // from the same arguments.
            practiceSession.setSessionId(extras.getLong("practiceSessionID", 1));
            practiceSession.practiceScreen = (Screen) extras.get("practiceScreenType");
            practiceSession.lessonScreen = (Screen) extras.get("learnActivity");
            practiceSession.setupMode = NLV.newCardType;
        } else {
            practiceSession.setSessionId(1);
            practiceSession.practiceScreen = Screen.SCR_PRACTICE_SCROLL_N_PEEK;
            practiceSession.lessonScreen = Screen.SCR_LEARNACTIVITY_OTHER;
            practiceSession.setupMode = 1;
            Toast.makeText(NLV.getAppContext(), "Bad activity init", Toast.LENGTH_SHORT).show();
            Exception e = new Exception("NLV_ERROR : Bad activity init");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        }

        // Example: a stored volume of 80 gives 0.8; without a stored value the volume is full.
        audioVolume = sharedPref.getInt("audioVolume", 100) / (float) 100.0;
        resetSides = sharedPref.getBoolean("resetSidesP0", true);
        wordsPerCard = sharedPref.getInt("wordsPFC", 3);
        cardSides = Flashcard.loadSequence(sharedPref);
    }

    protected void updateProgressBarCircle() {
        Log.v("NLV", "FragmentPractice > prctsUpdateProgressBarCircle");

        if (flashcardAdapter == null) {
            Log.e("NLV", "FragmentPractice > Return on null");
            return;
        }

        Log.v("NLV", "FragmentPractice > prctsUpdateProgressBarCircle card #" + flashcardAdapter.currentIndex());

        ProgressBar progressbar = (ProgressBar) rootView.findViewById(R.id.pbAction);
        TextView tvProgress = (TextView) rootView.findViewById(R.id.tvPBprogress);
        TextView tvMax = (TextView) rootView.findViewById(R.id.tvPBmax);

        if (progressbar != null) {
            if (flashcardAdapter.totalCount() == 0) {
                progressbar.setSecondaryProgress(0);
                tvProgress.setText("0");
                tvMax.setText("0");
            } else {
                // Example: 3 completed of 12 gives 3 × 100 / 12 = 25 percent. Integer division
                // rounds down, and a total of 0 is handled above, so there is no division by zero.
                progressbar.setSecondaryProgress(flashcardAdapter.completedCount() * 100 / flashcardAdapter.totalCount());
                tvProgress.setText(Integer.toString(flashcardAdapter.completedCount()));
                tvMax.setText(Integer.toString(flashcardAdapter.totalCount()));
            }
        }
    }

    /**
     * Appends the adapter's results to practiceSession.savedCompletedIds and stores the result as
     * the session's completed ids before saving. When the second character is a comma, the first
     * character is dropped, so ",,12,15" becomes ",12,15".
     */
    protected void updateResults() {
        Log.d("NLV", "FragmentPractice > prctsUpdateResults");

        String strResult = practiceSession.savedCompletedIds + flashcardAdapter.getResults();
        if (strResult.length() > 1 && strResult.charAt(1) == ',') {
            strResult = strResult.substring(1);
        }
        practiceSession.completedIds = strResult;

        practiceSession.saveCompletedPractice();
    }

    protected void concludePractice() {
        // Closes the session for this practice type and tells the host where to go. Recap and
        // lesson lead to their autostart screens, missed and new return to their own screens, and
        // anything else goes to the main screen.
        Log.d("NLV", "FragmentPractice > prctsConclude - PRACTICE OVER > dbPracticeID:" + practiceSession.getSessionId());

        practiceSession.concludePractice(practiceSession.practiceScreen.getCode());
        switch (practiceSession.lessonScreen) {
            case SCR_LEARNACTIVITY_RECAP:
                practiceListener.onPracticeNavigate(Screen.SCR_AUTOSTART_RECAP, null);
                break;
            case SCR_LEARNACTIVITY_MISSED:
                practiceListener.onPracticeNavigate(Screen.SCR_LEARNACTIVITY_MISSED, null);
                break;
            case SCR_LEARNACTIVITY_NEW:
                practiceListener.onPracticeNavigate(Screen.SCR_LEARNACTIVITY_NEW, null);
                break;
            case SCR_LEARNACTIVITY_LESSON:
                practiceListener.onPracticeNavigate(Screen.SCR_AUTOSTART_LESSON, null);
                break;
            default:
                practiceListener.onPracticeNavigate(Screen.SCR_MAIN_CONSTRUCTED, null);
                break;
        }
    }

    protected void setScreenLayout() {
        // Computes every fixed position from measured sizes, so it must run after layout; the
        // global layout listener calls it. actionsTop1FC is the shorter card face height minus
        // fab_margin_top. actionsTop2FC is the lower of the pager height and the screen height
        // minus the button height, each minus that margin. Each lexicon top sits below the buttons
        // at the matching bar position, and nativeScrollY is the details height plus the face A
        // height.
        Log.d("NLV", "FragmentPractice > prctsSetScreenLayout");
        showCard(1); // Needed to assasure the card in memory will draw height property.

        ProgressBar progressbar = (ProgressBar) rootView.findViewById(R.id.pbAction);
        progressbar.setIndeterminate(false);
        progressbar.setMax(100);
        progressbar.setProgress(100);

        RelativeLayout mainContent = (RelativeLayout) rootView.findViewById(R.id.rlMain);

        flashcardPager.setClipChildren(false);
        flashcardPager.setClipToPadding(false);
        flashcardPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        layoutPointers.actionsLayout.setVisibility(View.VISIBLE);
        layoutPointers.lexiconLayout.setVisibility(View.VISIBLE);

        layoutPointers.screenHeight = rootView.getHeight();
        layoutPointers.actionsTop1FC = Math.min(layoutPointers.cardLayouts[1].findViewById(R.id.rlCardA).getMeasuredHeight(), layoutPointers.cardLayouts[1].findViewById(R.id.rlCardB).getMeasuredHeight()) - getResources().getDimensionPixelSize(R.dimen.fab_margin_top);
        // Example: pager 1200, screen 1600, buttons 120 and margin 16 give min(1184, 1464) = 1184.
        layoutPointers.actionsTop2FC = Math.min(flashcardPager.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.fab_margin_top), layoutPointers.screenHeight - layoutPointers.actionButtonsLayout.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.fab_margin_top));
        layoutPointers.lexiconTop1FC = layoutPointers.actionsTop1FC + layoutPointers.actionButtonsLayout.getHeight() + getResources().getDimensionPixelSize(R.dimen.fab_margin_top);
        layoutPointers.lexiconTop2FC = layoutPointers.actionsTop2FC + layoutPointers.actionButtonsLayout.getHeight() + getResources().getDimensionPixelSize(R.dimen.fab_margin_top);
        layoutPointers.lexiconBottomY = mainContent.getY() + mainContent.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.tns_header_height);
        layoutPointers.nativeScrollY = layoutPointers.cardLayouts[1].findViewById(R.id.rlCardDetails).getMeasuredHeight() + layoutPointers.cardLayouts[1].findViewById(R.id.rlCardA).getMeasuredHeight();

        touchDownPoint = new TouchPoint();
        cardDownPoint = new TouchPoint();
        lexiconDownPoint = new TouchPoint();

        // Every layout pass starts with the bar at 1FC; the panel animates to the bottom only when
        // the preference asked for that.
        setRelativeLayoutY("s1b", layoutPointers.actionsLayout, layoutPointers.actionsTop1FC);
        actionsAlign = AlignmentMode.ALIGN_ACTIONS_1FC;
        if (lexiconAlign == AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN) {
            animateLexiconAlignBottomScreen();
        }

        // The lexicon pager gets the same three cards as the flashcard pager, in the same order.
        lexiconFragment.resetAdapterThreePages(flashcardAdapter.getLeftFlashcard(), flashcardAdapter.getCurrentFlashcard(),
                flashcardAdapter.getRightFlashcard());
    }

    protected void inflateButtonLayout() {
        Log.v("NLV", "FragmentPractice > prctsInflateButtonLayout.");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout toInflate = (RelativeLayout) inflater.inflate(R.layout.incl_actionbuttons_review, null, false);
        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.flActionButtonsInflated);

        // Clearing first means repeated calls replace the buttons instead of stacking copies.
        frameLayout.removeAllViews();
        frameLayout.addView(toInflate);
    }

    protected void setScreenContent() {

        Log.d("NLV", "FragmentPractice > prctsSetScreenContent");
        inflateButtonLayout();
    }

    protected void setScreenListeners() {
        // Wires the pager events. Scrolling moves the lexicon pager by pagerScale. Dragging runs
        // onScrollPrepare, shows the wait-for-tap notice, syncs the lexicon and cancels any
        // countdown, ending the practice if the adapter is finished; idle recentres through
        // handleScrollFlashcardIdle. Also loads the fab scale animations.
        Log.v("NLV", "FragmentPractice > prctsSetScreenListeners.");

        flashcardPager.setOnInfinitePageChangeListenerFC(new InfiniteViewPagerFlashcard.InfinitePageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.v("NLV", "FragmentPractice > InfiniteViewPagerFC onPageScrolled position#" + position + " positionOffsetPixels=" + positionOffsetPixels + " getScrollX=" + flashcardPager.getScrollX());
                lexiconFragment.viewPager.scrollTo((int) (flashcardPager.getScrollX() * pagerScale), 0);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("NLV", "FragmentPractice > InfiniteViewPagerFC onPageSelected #" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) { //(SCROLL_STATE_DRAGGING / SETTLING / IDLE)
                Log.d("NLV", "FragmentPractice > InfiniteViewPagerFC onPageScrollStateChanged state " + String.valueOf(state));
                // The settling state is not handled.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {

                    Log.d("NLV", "FragmentPractice > handleScrollFlashcardDRAGGING");
                    onScrollPrepare();
                    setWaitForTapVisibility(View.VISIBLE);
                    lexiconFragment.handleDraggingFlashcard(flashcardAdapter.getLeftFlashcard(), flashcardAdapter.getCurrentFlashcard(),
                            flashcardAdapter.getRightFlashcard());

                    // The finished check on drag only runs when a countdown existed.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        if (flashcardAdapter.isFinished()) {
                            concludePractice();
                        }
                    }
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    handleScrollFlashcardIdle();
                }
            }

            @Override
            public void onTimerFinished() {
                showActionButtons();
            }

            @Override
            public void onAudioButtonClick() {
                playCurrentSound();
            }
        });

        // The fab becomes visible when scaling up starts and invisible when scaling down ends;
        // these are the states animateFabIn and animateFabOut test.
        scaleUpAnimation = AnimationUtils.loadAnimation(NLV.getAppContext(), R.anim.fab_scale_up);
        scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.d("NLV", "FragmentPractice > animationScaleUp onAnimationStart");
                layoutPointers.fab.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        scaleDownAnimation = AnimationUtils.loadAnimation(NLV.getAppContext(), R.anim.fab_scale_down);
        scaleDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation arg0) {
                // called again and again as animation is repeating
                Log.d("NLV", "FragmentPractice > animationScaleDown onAnimationRepeat");
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // called when animation finishes
                Log.d("NLV", "FragmentPractice > animationScaleDown onAnimationEnd");
                layoutPointers.fab.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // called when animation begins
            }
        });
    }

    protected void initLexiconFragment() {
        // Creates the child lexicon fragment only when none was supplied and the layout has its
        // container. It then reads the displayLexicon preference: bottom or hidden (codes 0 and 2)
        // park the panel at the bottom, and other codes keep the current alignment.
        Log.d("NLV", "FragmentPractice > prctsSetFragmentLexicon locally");
        if (lexiconFragment == null && rootView != null && rootView.findViewById(R.id.flLexiconSwipe) != null) {
            FragmentManager lexManager = getChildFragmentManager();
            lexiconFragment = new FragmentLexiconSwipe();
            lexManager.beginTransaction().replace(R.id.flLexiconSwipe, lexiconFragment, NLVDrawer_Lessons.detailTag).commit();
            rootView.findViewById(R.id.flLexiconSwipe).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.ivLogo).setVisibility(View.VISIBLE);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        int code = prefs.getInt("displayLexicon", AlignmentMode.ALIGN_LEXICON_ACTIONS.getCode());
        if (code == AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN.getCode() || code == AlignmentMode.ALIGN_LEXICON_HIDDEN.getCode())
            lexiconAlign = AlignmentMode.ALIGN_LEXICON_BOTTOMSCREEN;
    }

    protected void setLexiconFragment(FragmentLexiconSwipe fragment) {

        // Uses a lexicon fragment supplied by the caller and hides the local container and logo
        // when they exist. When it is set before onCreateView, initLexiconFragment keeps it
        // instead of creating one.
        Log.d("NLV", "FragmentPractice > prctsSetFragmentLexicon " + fragment);
        if (fragment != null) {
            lexiconFragment = fragment;

            if (rootView != null && rootView.findViewById(R.id.flLexiconSwipe) != null) {
                rootView.findViewById(R.id.flLexiconSwipe).setVisibility(View.GONE);
                rootView.findViewById(R.id.ivLogo).setVisibility(View.GONE);
            }
        }
    }

    protected void setScreenConfiguration() {
        // Looks up the layouts and prepares the pager. A card layout is inflated off-screen and
        // measured with an unspecified size (spec 0), so card 1 has heights before the pager
        // attaches its pages.
        Log.d("NLV", "FragmentPractice > prctsSetScreenConfiguration");

        layoutPointers.cardLayouts[1] = (RelativeLayout) getActivity().getLayoutInflater().inflate(flashcardLayoutRes, null, false);
        layoutPointers.actionsLayout = (RelativeLayout) rootView.findViewById(R.id.rlActions);
        layoutPointers.actionButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.rlActionButtons);
        layoutPointers.lexiconLayout = (RelativeLayout) rootView.findViewById(R.id.rlLexicon);

        layoutPointers.cardScrollViews[1] = (ScrollView) layoutPointers.cardLayouts[1].findViewById(R.id.scrollFlashcard);
        layoutPointers.cardLayouts[1].setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        layoutPointers.cardLayouts[1].measure(0, 0);

        flashcardPager = (InfiniteViewPagerFlashcard) rootView.findViewById(R.id.pagerCardFlipper);
        // Swap the pager's scroller through reflection
        try {
            // Swaps ViewPager's private scroller for a FixedDurationScroller with a 1.5 decelerate
            // curve; if the field cannot be found or set, the pager keeps its default scroller.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            DecelerateInterpolator sInterpolator = new DecelerateInterpolator(1.5f);

            FixedDurationScroller scroller = new FixedDurationScroller(flashcardPager.getContext(), sInterpolator);
            scrollerField.set(flashcardPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        int pageMargin = getResources().getDimensionPixelSize(R.dimen.viewpager_margin);
        flashcardPager.setPageMargin(pageMargin);
        // A limit of 2 keeps the pages tagged 0 and 2 attached beside page 1.
        flashcardPager.setOffscreenPageLimit(2);
        flashcardPager.setAdapter(flashcardAdapter);

        // The action bar and the panel route touches to onTouch; card scroll views get the
        // listener as their cards are shown.
        layoutPointers.actionsLayout.setOnTouchListener(this);
        layoutPointers.lexiconLayout.setOnTouchListener(this);

        layoutPointers.fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        if (layoutPointers.fab != null) {
            layoutPointers.fab.setVisibility(View.VISIBLE);
            layoutPointers.fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v("NLV", "FragmentPractice > FAB click");
                    playCurrentSound();
                }
            });
        } else {
            Log.e("NLV", "FragmentPractice > FAB is NULL");
        }
    }

    protected String[] prepareSqlQueries() {
        // Builds the card query and the lexicon cache query for this session. The session row
        // gives the comma list of ids to include, and the practice row for this practice type
        // gives the ids already completed. Each list follows a leading 0, so an empty list still
        // makes valid SQL: ",5,7" gives IN (0,5,7) and "" gives IN (0). The card type column
        // depends on the lesson screen.
        String[] returnStrings = new String[]{"", ""}; // [0] sqlSession -- [1] sqlLexicon

        String strSQL = "", strSQLlexicon = "", sessionID = "", strIN = "", strOUT = "";
        try {
            Log.d("NLV", "FragmentPractice > prctsPreparePracticeSQL " + practiceSession.practiceScreen + " learnActivity:" + practiceSession.lessonScreen);

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            sessionID = Long.toString(practiceSession.getSessionId());
            Cursor curPractice;
            Cursor curSession = db.query("session", new String[]{"practiceIDs"}, "_id=?", new String[]{sessionID}, null, null, null, null);
            curPractice = db.query("practice", new String[]{"practiceCompletedIDs"}, "_id_session=? AND practiceType=?", new String[]{Long.toString(practiceSession.getSessionId()), Integer.toString(practiceSession.practiceScreen.getCode())}, null, null, null, null);
            if (curPractice != null) {
                curPractice.moveToFirst();
            }

            if (curSession != null && curSession.moveToFirst()) {
                // Doubled commas are collapsed so the list stays valid after the leading 0.
                strIN = curSession.getString(0) == null ? "" : curSession.getString(0).replace(",,", ",");
                // The completed ids get a leading comma so they follow the 0; they are also handed
                // to the adapter as exclusions.
                strOUT = curPractice != null && curPractice.getCount() != 0 && curPractice.getString(0) != null ? ("," + curPractice.getString(0)).replace(",,", ",") : "";
                practiceSession.setSavedCompletedIds(strOUT);
                if (flashcardAdapter != null) {
                    flashcardAdapter.setExcludedIds(strOUT);
                }

                switch (practiceSession.lessonScreen) {
                    case SCR_LEARNACTIVITY_NEW:
                        // New words use the session's setup mode as card type. Missed and recap
                        // words reuse their lastReviewCardType, and lesson words use it when set
                        // and the setup mode otherwise.
                        strSQL = "SELECT *," + practiceSession.setupMode + " as cardType FROM dictionary WHERE _id IN (0" + strIN + ") AND _id NOT IN (0" + strOUT + ") " + this.sqlFilter + " ORDER BY _id";
                        break;
                    case SCR_LEARNACTIVITY_RECAP: // Reappearance of missed words in recaps
                    case SCR_LEARNACTIVITY_MISSED: // Reviewing missed words:
                        strSQL = "SELECT *,lastReviewCardType as cardType FROM dictionary WHERE _id IN (0" + strIN + ") AND _id NOT IN (0" + strOUT + ") " + this.sqlFilter + " ORDER BY _id";
                        break;
                    case SCR_LEARNACTIVITY_LESSON:
                        strSQL = "SELECT *, CASE WHEN lastReviewCardType IS NULL THEN " + practiceSession.setupMode + " ELSE lastReviewCardType END AS cardType FROM dictionary WHERE _id IN (0" + strIN + ") AND _id NOT IN (0" + strOUT + ") " + this.sqlFilter + " ORDER BY _id";
                        break;
                }

                curSession.close();
                curPractice.close();
                Log.d("NLV", "FragmentPractice > prctsPreparePracticeSQL for practiceP" + practiceSession.lessonScreen + " : " + strSQL);

                // Selects included, not yet completed words that have no lexicon cache entry, for
                // the cache download.
                strSQLlexicon = "SELECT dictionary._id AS _id_dictionary, dictionary.foreignTXT, dictionary.partOfSpeech, '1' AS source " +
                        "FROM dictionary LEFT JOIN lexiconcache " +
                        "ON (dictionary._id=lexiconcache._id_dictionary) " +
                        "WHERE lexiconcache.dateCreated IS NULL AND dictionary._id IN (0" + strIN + ") AND dictionary._id NOT IN (0" + strOUT + ") " +
                        this.sqlFilter;
                Log.d("NLV", "FragmentPractice > prctsPreparePracticeSQL for strPLexiconcache : " + strSQLlexicon);

            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!strSQL.equals(""))
                Toast.makeText(NLV.getAppContext(), "Bad activity init", Toast.LENGTH_SHORT).show();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // An empty query here means there was no session row, an unhandled lesson screen or a
            // failure before the query was built. The user is told, an error is reported, and a
            // fallback loads up to two words with proficiencyF2N under 100, with no exclusions.
            if (strSQL.equals("")) {
                Toast.makeText(NLV.getAppContext(), R.string.errorPracticeS02, Toast.LENGTH_LONG).show();
                Log.e("NLV", "NLV_ERROR : FragmentPractice > Could not initiate SQL string and reverting to default.");
                Exception e = new Exception("NLV_ERROR : Could not initiate SQL string. learnActivity:" + practiceSession.lessonScreen + " sessionID=" + sessionID + " strIN=" + strIN + " strOUT=" + strOUT);
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(e);
                }
                strSQL = "SELECT *,1 as cardType FROM dictionary WHERE proficiencyF2N<100 ORDER BY _id LIMIT 2";
                if (flashcardAdapter != null) {
                    flashcardAdapter.setExcludedIds("");
                }
            }
            DatabaseManager.getInstance().closeDatabase();
        }

        returnStrings[0] = strSQL;
        returnStrings[1] = strSQLlexicon;

        return returnStrings;
    }

    /**
     * Synchronously fills a new adapter. Each row of the card query becomes a Flashcard with its
     * own inflated layout, the phonetic style preference, and its initial type as display mode.
     * Outside lesson and recap screens, cards with proficiency of 100 or more are kept only when
     * answered more than four times in total. The lexicon cache download then starts. The adapter
     * receives the list in finally in every case, and the list is null if the database could not
     * be opened.
     */
    protected void loadFlashcards() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        this.flashcardAdapter = new FlashcardPagerAdapter(getContext(), rootView, flashcardLayoutRes);
        String strIN = "";

        Log.d("NLV", "FragmentPractice > prctsLoadFlashcardsPROD. Starting loading " + practiceSession.practiceScreen + " for session " + practiceSession.getSessionId());

        SQLiteDatabase db = null;
        Cursor resultSet = null;
        ArrayList<Flashcard> cards = null;
        try {
            db = DatabaseManager.getInstance().openDatabase();
            cards = new ArrayList<Flashcard>();

            String[] strQueries = this.prepareSqlQueries();
            resultSet = db.rawQuery(strQueries[0], null);

            if (resultSet != null) {
                if (resultSet.moveToFirst()) {
                    do {
                        Flashcard card = new Flashcard(getContext());
                        card.inflateLayout((ViewGroup) rootView, flashcardLayoutRes);
                        card.loadFromCursor(resultSet);
                        // The phonetic style preference is stored per card in phoneticStyle and
                        // read by buildPronunciation.
                        card.phoneticStyle = prefs.getInt("phoneticStyle", 0); //used in getString for phonetics type
                        card.cardType = initialCardType(card);
                        card.displayMode = card.cardType;
                        strIN += resultSet.getInt(resultSet.getColumnIndex("_id"));

                        if (card.getProficiency() >= 100 && practiceSession.lessonScreen != Screen.SCR_LEARNACTIVITY_LESSON && practiceSession.lessonScreen != Screen.SCR_LEARNACTIVITY_RECAP) {
                            // Example: 2 known, 1 unsure and 2 unknown answers make 5, so the card
                            // is kept.
                            if ((card.countKnown + card.countUnsure + card.countUnknown) > 4) {
                                cards.add(card);
                            } else if (card.cardType != 4) {
                                Log.d("NLV", "FragmentPractice > Excluded ID#" + card.cardId + ":" + card.foreignText + " [" + card.proficiencies[1] + "," + card.proficiencies[2] + "," + card.proficiencies[3] + "]");
                            }
                        } else {
                            cards.add(card);
                        }
                    }
                    while (resultSet.moveToNext());
                }
                resultSet.close();

                this.downloadLexiconCache(strQueries[1]);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : FragmentPractice > Could not create or Open the database");
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : FragmentPractice > Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            flashcardAdapter.loadCards(cards);
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    protected void reshuffleCards() {
        Log.v("NLV", "FragmentPractice > prctsReshuffleCards");

        // Reshuffles the adapter's cards, then redraws as if the pager had just settled.
        this.flashcardAdapter.reshuffle(false, true);
        handleScrollFlashcardIdle();
    }

    protected void initFlashcards() {
        loadFlashcards();
    }

    protected void initFlashcardsInThread() {
        // Runs after loadFlashcards has filled the adapter, because the task's onPreExecute reads
        // the adapter's current index.
        Log.d("NLV", "FragmentPractice > prctsInitFlashcardsInThread");

        this.loadTask = new FlashcardLoaderTask();
        this.loadTask.execute(flashcardLayoutRes);
    }

    private void downloadLexiconCache(String strSQLlexicon) {
        Log.d("NLV", "FragmentPractice > prctsInitFlashcardsInThread");

        // Hands the lexicon query to the download screen as job type and SQL string extras and
        // starts it as an activity.
        Intent downloadIntent = new Intent(NLV.getAppContext(), NLV_xDownloadManager.class);
        Bundle extras = new Bundle();
        extras.putSerializable("JobType", NLV_xDownloadManager.JobType.DM_DWNLD_LEXICON_CACHE);
        extras.putString("StringSQL", strSQLlexicon);
        downloadIntent.putExtras(extras);
        startActivity(downloadIntent);
    }

    protected void restoreInstanceState(Bundle savedInstanceState) {
        // Selects the starting card. A saved state picks the card by its database id and restores
        // its display mode and the session id; without one, the first card is prepared. An empty
        // adapter ends the practice at once, an index of −1 pages forward, and any other index is
        // prepared.
        Log.v("NLV", "FragmentPractice > prtcsRestoreInstanceState");
        if (savedInstanceState != null) {
            Log.v("NLV", "FragmentPractice > prtcsRestoreInstanceState to currentCardType=" + savedInstanceState.getInt(displayModeKey));
            flashcardAdapter.setCurrentIndex(flashcardAdapter.findIndexByDbId(savedInstanceState.getInt(flashcardDbIdKey)));
            Flashcard thisFlashcard = flashcardAdapter.flashcardAt(flashcardAdapter.currentIndex());
            if (thisFlashcard != null) {
                thisFlashcard.displayMode = savedInstanceState.getInt(displayModeKey);
            }
            practiceSession.setSessionId(savedInstanceState.getLong("practiceSessionID"));
        } else {
            flashcardAdapter.setCurrentIndex(0);
            loadCardWords(flashcardAdapter.currentIndex(), wordsPerCard);
            prepareCard(flashcardAdapter.currentIndex());
        }

        if (flashcardAdapter == null) {
            Log.e("NLV", "FragmentPractice > No cards for Practice Activity #1.");
            Toast.makeText(getActivity().getBaseContext(), "PracticeP" + practiceSession.practiceScreen.getCode() + " was completed. #1", Toast.LENGTH_SHORT).show();
            concludePractice();
        } else if (flashcardAdapter.cardCount() == 0) {
            Log.e("NLV", "FragmentPractice > No cards for Practice Activity #2.");
            Toast.makeText(getActivity().getBaseContext(), "PracticeP" + practiceSession.practiceScreen.getCode() + " was completed. #2", Toast.LENGTH_SHORT).show();
            concludePractice();
            return;
        } else if (flashcardAdapter.currentIndex() == (-1)) {
            showNextCard();
        } else {
            prepareCard(flashcardAdapter.currentIndex());
        }

        updateProgressBarCircle();
        showCard(1); // Measure height

        showActionButtons();
    }

    public synchronized void releaseMediaPlayer() {
        // Releases the shared player; a null player is only logged.
        Log.v("NLV", "FragmentPractice > prctsReleaseMediaPlayer");

        if (mediaPlayer == null) {
            Log.d("NLV", "FragmentPractice >  pMediaPlayer IS NULL !!!");
        } else {
            mediaPlayer.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Redraws the centre card and the progress, then re-runs setScreenConfiguration, which
        // re-inflates the measuring card layout, re-reads the views and re-attaches the adapter
        // and listeners.
        Log.v("NLV", "FragmentPractice > Activity is in the onConfigurationChanged() event");
        super.onConfigurationChanged(config);

        showCard(1); // Update display dimensions
        updateProgressBarCircle();
        setScreenConfiguration();

    }

    //================= Class & Inner Classes ============================================================

    protected class LayoutPointers {
        /**
         * Views and geometry for the three pager pages, indexed by page tag with 1 the centred
         * page. setLayoutGroupPointersCard and setScreenConfiguration fill them.
         */
        ScrollView[] cardScrollViews;
        RelativeLayout[] cardLayouts;
        RelativeLayout actionsLayout;
        RelativeLayout actionButtonsLayout;
        RelativeLayout lexiconLayout;
        public FloatingActionButton fab;
        /**
         * Scroll offset of the native face on card 1: details height plus face A height.
         */
        protected float nativeScrollY;
        /**
         * Positions in pixels computed in setScreenLayout: the bar's top at each alignment, the
         * panel's matching tops, and the panel's parked y at the bottom.
         */
        private float screenHeight;
        private float actionsTop1FC;
        private float actionsTop2FC;
        private float lexiconTop1FC;
        private float lexiconTop2FC;
        private float lexiconBottomY;

        {
            // Three slots for page tags 0, 1 and 2, empty until the pages are looked up.
            cardLayouts = new RelativeLayout[]{null, null, null};
            cardScrollViews = new ScrollView[]{null, null, null};
        }

        /**
         * Makes the lower bar position equal the upper one, so a drag down no longer goes below
         * 1FC and animateActionsAlign2FC records 1FC.
         */
        public void resetAlignTop() {
            this.actionsTop2FC = this.actionsTop1FC;
        }
    }

    private class TouchPoint {
        /**
         * Start coordinates of one tracked point: raw screen coordinates for the finger, view
         * coordinates for the layouts.
         */
        private float startX;
        private float startY;

        public float getStartX() {
            return startX;
        }

        public void setStartX(float startX) {
            this.startX = startX;
        }

        public float getStartY() {
            return startY;
        }

        public void setStartY(float startY) {
            this.startY = startY;
        }
    }

    //======= ClassAsynchTasks ==========================================================

    class FlashcardLoaderTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Adapter index of the card already prepared, captured on the UI thread before the
         * background loop starts.
         */
        int sequenceIndex;

        @Override
        protected Integer doInBackground(Integer... parms) {
            return loadCardsInBackground(parms);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Spinner shown while cards are prepared and hidden in onPostExecute; a layout without
            // it is skipped.
            loadingProgressBar = rootView == null ? null : (ProgressBar) rootView.findViewById(R.id.progressBarLoadingFC);
            if (loadingProgressBar != null)
                loadingProgressBar.setVisibility(View.VISIBLE);

            sequenceIndex = flashcardAdapter.currentIndex();
        }

        /**
         * Background loop that prepares nothing itself. It publishes each index except
         * sequenceIndex, and onProgressUpdate prepares that card on the UI thread. Example: 4
         * cards with index 1 current publish 0, 2 and 3. An empty adapter publishes nothing.
         */
        protected Integer loadCardsInBackground(Integer... parms) {
            Log.d("NLV", "FragmentPractice > Loading flashcards in the background. #1");

            if (flashcardAdapter.cardCount() <= 0) {
                return 1;
            }

            int currentIndex = 0;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());

            // The card currently shown is already prepared
            while (flashcardAdapter.cardCount() > currentIndex) {
                if (currentIndex != this.sequenceIndex) publishProgress(currentIndex, sharedPref.getInt("wordsPFC", 1));
                currentIndex++;
            }

            return 1;
        }

        protected void updateLoadProgress(Integer... progress) { //Integer... progress[0] - completed position, progress[1] words per card
            super.onProgressUpdate();

            Log.v("NLV", "FragmentPractice > onProgressUpdate #" + progress[0]);

            // Runs on the UI thread, so the card can be prepared here.
            prepareCard(progress[0]);
        }

        protected void finishLoading(Integer result) {
            Log.v("NLV", "FragmentPractice > onPostExecute");

            if (loadingProgressBar != null)
                loadingProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateLoadProgress(progress);
        }

        @Override
        protected void onPostExecute(Integer result) {
            finishLoading(result);
        }
    }
}
