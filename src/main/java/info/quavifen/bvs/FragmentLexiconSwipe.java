/*
 * Shows a three-page pager of lexicon views for flashcard words and keeps it in step with swipes
 * made on a separate flashcard pager. It also shows an order banner for a while and then hides it.
 * Callers hand three flashcards to setAdapterThreePagesAndRecenter, resetAdapterThreePages or
 * handleIdleFlashcard, and each of these starts a LexiconLoadTask. The task publishes page indices
 * 1, then 0 and 2, and on the UI thread each index goes to LexiconPagerAdapter.updateFlashcard,
 * which pushes the word into any page fragment already built. pagerScrollStatus is shared by the
 * flashcard-pager handlers and the lexicon-pager listener. onCreateView must run before the other
 * methods, because it sets rootView and viewPager.
 */
package info.quavifen.bvs;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.acra.ACRA;

public class FragmentLexiconSwipe extends Fragment {

    /**
     * Session id threshold: the constructor measures the banner delay from it, and
     * updateOrderButton shows the banner only for session ids above it.
     */
    private static final int BASE_VERSION = 1010;
    // 0 handled, 1 dragging lexicon, 2 idle flashcard, 3 idle lexicon
    private int pagerScrollStatus;
    /**
     * Set in onCreateView; getViewWidth, updateOrderButton and the page listener read it without a
     * null check, while setWait4TapVisibility does check it.
     */
    private View rootView = null;
    /**
     * Null until onCreateView runs; both three-page loaders log and return early while it is null.
     */
    ViewPager viewPager;
    /**
     * The constructor always overwrites this default.
     */
    int postDelayMillis = 10000;
    /**
     * Holds only the most recently started task, which is the one onDestroy cancels.
     */
    LexiconLoadTask loadTask;
    // Hides the order banner; bound to the UI thread the fragment is made on.
    private Handler handler = new Handler();


    /**
     * Packs the flashcard's word and part-of-speech code into the arguments; onCreateView reads
     * them back under the keys "word" and "POS".
     */
    static FragmentLexiconSwipe newInstance(Flashcard flashcard, int displayLayout) {
        Log.d("NLV", "FragmentLexiconSwipe > newInstance from Flashcard");
        FragmentLexiconSwipe fLexiconSwipe = new FragmentLexiconSwipe();
        Bundle args = Lexicon.createArguments(
                flashcard.foreignText, flashcard.posCode, displayLayout);
        fLexiconSwipe.setArguments(args);
        return fLexiconSwipe;
    }

    public FragmentLexiconSwipe() {
        // The database must be opened first, because the next statement reads the session id from
        // it.
        NLV.initDatabase();
        // Delay grows with how far the session id is above BASE_VERSION: session 1015 gives
        // 5*2000 = 10000 ms, and session 1040 gives 60000, which is over 50000 and becomes 300000.
        postDelayMillis = (int) (NLV.database.getSessionId() - BASE_VERSION)*2000;
        // A session id at or below BASE_VERSION yields zero or a negative value, so anything under
        // 2000 ms is clamped to 0 and the order banner hides at once.
        if (postDelayMillis > 50000)
            postDelayMillis *= 5;
        else if (postDelayMillis < 2000)
            postDelayMillis = 0;
    }

    /**
     * In layout 1 this is always source 2's name. Otherwise the page index is shifted by one, so
     * page 0 names source 1 and page 2 names source 3. The idle branch of the page listener calls
     * it once the pager settles.
     */
    public String getHeaderText() {
        // for 3-source layout return names of viewed source
        LexiconPagerAdapter pagerAdapter = (LexiconPagerAdapter) this.viewPager.getAdapter();
        if (pagerAdapter.getDisplayLayout() == 1)
            return Lexicon.sourceName(2);
        else
            return Lexicon.sourceName(viewPager.getCurrentItem() + 1);
    }


    /**
     * View.getWidth gives 0 until the root view has been through a layout pass.
     */
    public int getViewWidth() {
        return rootView.getWidth();
    }

    /**
     * INVISIBLE or GONE hides the banner. Any other value wires the order button and may show the
     * banner with a timed hide. onCreateView passes INVISIBLE and onResume passes VISIBLE, so each
     * resume shows the banner again and restarts its timer.
     */
    public void updateOrderButton(int ivStatus) {
        if (ivStatus == View.INVISIBLE
                || ivStatus == View.GONE) {
            RelativeLayout rlOrder = (RelativeLayout) this.rootView.findViewById(R.id.RelativeLayoutOrder);
            rlOrder.setVisibility(View.INVISIBLE);
        } else {
            ImageButton ibOrder = (ImageButton) this.rootView.findViewById(R.id.iButtonOrderApp);
            // The listener is set again on every visible call, replacing the previous one; a tap
            // opens the store details page through an ACTION_VIEW intent.
            ibOrder.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=info.quavifen.bvspaid"));
                    startActivity(intent);
                }
            });
            // Session 1010 fails this test. Session 1011 passes it and gets a 2000 ms delay from
            // the constructor's formula.
            if (NLV.paidPackageName != "info.quavifen.bvspaid"
                    && NLV.database.getSessionId() > BASE_VERSION) {
                if (NLV.paidPackageName != "info.quavifen.bvspaid") {
                    RelativeLayout rlOrder = (RelativeLayout) this.rootView.findViewById(R.id.RelativeLayoutOrder);
                    rlOrder.setVisibility(View.VISIBLE);
                    // A hide still pending from an earlier resume is replaced by this one.
                    handler.removeCallbacksAndMessages(null);
                    /* hide after postDelayMillis */
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            RelativeLayout rlOrder = (RelativeLayout) rootView.findViewById(R.id.RelativeLayoutOrder);
                            rlOrder.setVisibility(View.INVISIBLE);
                        }
                    };
                    // The runnable reads rootView at run time; onDestroy removes it if still pending.
                    handler.postDelayed(runnable, postDelayMillis);
                }
            }
        }
    }

    /**
     * Acts only after an idle state (2 or 3): it reloads the three pages in layout 1, the single
     * direct source, and recenters. The finally block sets the status to 0 even if the reload
     * throws, so later drag callbacks do nothing until handleIdleFlashcard sets 2 again. Errors
     * are sent to ACRA only when both reporting flags are set.
     */
    public void handleDraggingFlashcard(Flashcard leftFlashcard, Flashcard middleFlashcard, Flashcard rightFlashcard) {
        if (pagerScrollStatus == 2
                || pagerScrollStatus == 3) {
            try {
                Log.v("NLV",  "FragmentLexiconSwipe > handlePagerScrollDRAGGING_FLASHCARD [0]"
                                + leftFlashcard.foreignText + " [1]"
                                + middleFlashcard.foreignText + " [2]"
                                + rightFlashcard.foreignText);
                setAdapterThreePagesAndRecenter(leftFlashcard, middleFlashcard, rightFlashcard,
                        1);
            } catch (Exception error) {
                error.printStackTrace();
                if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                    ACRA.getErrorReporter().handleException(error);
                }
            } finally {
                pagerScrollStatus = 0;
            }
        }
    }

    /**
     * Marks the flashcard pager idle and reloads the pages without touching the layout. The new
     * task keeps delayEnabled at its default true, so pages 0 and 2 wait 500 ms after the middle
     * page.
     */
    public void handleIdleFlashcard(Flashcard leftFlashcard, Flashcard middleFlashcard, Flashcard rightFlashcard) {
        try {
            Log.v("NLV", "FragmentLexiconSwipe > handlePagerScrollIDLE_FLASHCARD [0]"
                            + leftFlashcard.foreignText + " [1]"
                            + middleFlashcard.foreignText + " [2]"
                            + rightFlashcard.foreignText);
            pagerScrollStatus = 2;
            loadTask = new LexiconLoadTask();
            // AsyncTask.execute runs onPreExecute synchronously on this thread, so an exception
            // thrown there is caught below.
            loadTask.execute(leftFlashcard,middleFlashcard,rightFlashcard);

        } catch (Exception error) {
            error.printStackTrace();
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(error);
            }
        }

    }

    /**
     * Moves the status from 1 to 3 only after a lexicon drag that started from flashcard idle; any
     * other status stays as it is.
     */
    public void handleIdleLexicon() {
        Log.v("NLV", "FragmentLexiconSwipe > handlePagerScrollIDLE_LEXICON");
        if (pagerScrollStatus == 1)
            pagerScrollStatus = 3;
    }

    /**
     * Only from flashcard idle (2): switches to layout 2 and fills every page with the middle
     * flashcard, so each page shows the same word from a different source. Setting the status to 1
     * stops further drags from reloading. Example sequence: flashcard idle gives 2, a lexicon drag
     * gives 1, settling gives 3, and a flashcard drag then goes back to layout 1 and status 0.
     */
    public void handleDraggingLexicon() {
        Log.v("NLV", "FragmentLexiconSwipe > handlePagerScrollDRAGGING_LEXICON pagerScrollStatus=" + pagerScrollStatus);
        if (pagerScrollStatus == 2) {

            Log.v("NLV",  "FragmentLexiconSwipe > handlePagerScrollDRAGGING_LEXICON for status SCROLL_STATE_IDLE_FLASHCARD");
            LexiconPagerAdapter pagerAdapter = (LexiconPagerAdapter) this.viewPager.getAdapter();
            setAdapterThreePagesAndRecenter(
                    pagerAdapter.getFlashcard(1),
                    pagerAdapter.getFlashcard(1),
                    pagerAdapter.getFlashcard(1), 2);
            pagerScrollStatus = 1;
        }
    }

    /**
     * May be called before onCreateView; the call then does nothing.
     */
    public void setWait4TapVisibility(int visibleStatus) {
        if (rootView != null) {
            View waitForTapNotifier = rootView.findViewById(R.id.tvLexiconWait4Tap);
            waitForTapNotifier.setVisibility(visibleStatus);
        }

    }

    /**
     * A layout change calls notifyDataSetChanged. Because getItemPosition returns POSITION_NONE,
     * the pager asks getItem again for each page. getItem reuses the cached fragment for pages 0
     * and 1, and for page 2 it picks a web or picture fragment by the new layout. The delay is
     * enabled only for layout 1.
     */
    public void setAdapterThreePagesAndRecenter(Flashcard leftFlashcard, Flashcard middleFlashcard, Flashcard rightFlashcard, int displayLayout) {
        Log.v("NLV",  "FragmentLexiconSwipe > setAdapterThreePagesAndRecenter");
        ViewPager vpLexicon = this.viewPager;
        if (vpLexicon == null) {
            Log.e("NLV",  "FragmentLexiconSwipe > vpLexicon is NULL");
            return;
        }
        LexiconPagerAdapter pagerAdapter = (LexiconPagerAdapter) vpLexicon.getAdapter();
        if (pagerAdapter != null && pagerAdapter.getDisplayLayout() != displayLayout) {
            Log.v("NLV",  "FragmentLexiconSwipe > setDisplayLayout and notifyDataSetChanged");
            pagerAdapter.setDisplayLayout(displayLayout);
            // refresh pages
            pagerAdapter.notifyDataSetChanged();
        }
        loadTask = new LexiconLoadTask();
        // enable small delay if Lexicon Source is direct
        loadTask.setDelayEnabled(displayLayout == 1);
        loadTask.execute(leftFlashcard, middleFlashcard, rightFlashcard);
    }

    /**
     * Forces layout 1 without notifyDataSetChanged and loads without the delay; onCreateView calls
     * it right after creating the adapter.
     */
    public void resetAdapterThreePages(Flashcard leftFlashcard, Flashcard middleFlashcard, Flashcard rightFlashcard) {
        Log.v("NLV",  "FragmentLexiconSwipe > setAdapterThreePagesAndRecenter");
        ViewPager vpLexicon = this.viewPager;
        if (vpLexicon == null) {
            Log.e("NLV",  "FragmentLexiconSwipe > vpLexicon is NULL");
            return;
        }
        LexiconPagerAdapter pagerAdapter = (LexiconPagerAdapter) vpLexicon.getAdapter();
        if (pagerAdapter == null) {
            Log.e("NLV",  "FragmentLexiconSwipe > mpaLexicon is NULL");
            return;
        }

        pagerAdapter.setDisplayLayout(1);
        loadTask = new LexiconLoadTask();
        loadTask.setDelayEnabled(false);
        loadTask.execute(leftFlashcard, middleFlashcard, rightFlashcard);

    }

    /**
     * A drag on the lexicon pager goes to handleDraggingLexicon. Reaching idle first refreshes the
     * header text for the page the pager settled on, then goes to handleIdleLexicon.
     */
    private void setScreenListeners() {
        Log.v("NLV",  "FragmentLexiconSwipe > prctsSetScreenListeners");
        ViewPager vpLexicon = this.viewPager;
        vpLexicon.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }
            @Override
            public void onPageSelected(int i) {
                Log.v("NLV",  "FragmentLexiconSwipe > onPageSelected #"+ String.valueOf(i));
            }
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("NLV",  "FragmentLexiconSwipe > onPageScrollStateChanged state "+ String.valueOf(state));
                // Settling, SCROLL_STATE_SETTLING, is ignored.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    Log.v("NLV",  "FragmentLexiconSwipe > handleScrollLexiconDRAGGING");
                    handleDraggingLexicon();
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    Log.v("NLV",  "FragmentLexiconSwipe > handleScrollLexiconIDLE");
                    TextView tvLexiconName = (TextView)rootView.findViewById(R.id.tvLexiconHeader);
                    tvLexiconName.setText(getHeaderText()); // adjust header for embedded fragments
                    handleIdleLexicon();
                }
            }
        });
    }



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
							  ViewGroup container, final Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.v("NLV", "FragmentLexiconSwipe > Activity is in the onCreateView() event");
        // CRITICAL need attachToRoot = false
        rootView = inflater.inflate(R.layout.lexicons_swipe, container, false);

        // Present when the fragment was made through newInstance.
        Bundle arguments = getArguments();
        // Set up the ViewPager with the page fragment adapter
        this.viewPager = (ViewPager) this.rootView.findViewById(R.id.viewPagerLexicon);
        // The child fragment manager is used because the lexicon pages are fragments nested inside
        // this one.
        LexiconPagerAdapter pagerAdapter = new LexiconPagerAdapter(getChildFragmentManager());
        this.viewPager.setAdapter(pagerAdapter);
        // With arguments, the single flashcard fills all three pages. Without them, the pager only
        // moves to the middle page, and the stored flashcards stay null until a caller loads some.
        if (arguments != null) {
            Flashcard flashcard = new Flashcard(this.getContext());
            flashcard.foreignText = arguments.getString("word");
            flashcard.posCode = arguments.getString("POS");
            resetAdapterThreePages(flashcard, flashcard, flashcard);
        } else {
            this.viewPager.setCurrentItem(1);
        }
        // start in the idle flashcard state
        pagerScrollStatus = 2;
        // defines margin between 2 screens
        this.viewPager.setPageMargin(this.getResources()
                .getDimensionPixelSize(R.dimen.viewpager_margin));
        // number of pages kept in memory
        this.viewPager.setOffscreenPageLimit(2);
        // Listeners are attached after the initial setCurrentItem.
        this.setScreenListeners();
        setWait4TapVisibility(View.INVISIBLE);
        // The banner starts hidden; onResume decides whether to show it.
        updateOrderButton(View.INVISIBLE);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", "FragmentLexiconSwipe > Activity is in the onResume() event");
        // Each resume shows the banner again and restarts its hide timer.
        updateOrderButton(View.VISIBLE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", "FragmentLexiconSwipe > Activity is in the onDestroy() event");
        // cancel(true) interrupts the 500 ms sleep. AsyncTask delivers no progress after
        // cancellation, so pages that have not been published yet are never updated.
        if (loadTask != null)
            loadTask.cancel(true);
        // Drops any pending banner hide so that it cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Always three pages. The adapter caches one fragment per index and keeps the latest flashcard
     * for each index. Page 2 is a web fragment in layout 1 and a picture fragment in any other
     * layout.
     */
    private class LexiconPagerAdapter extends FragmentStatePagerAdapter {
        // 1: single direct source, otherwise three sources
        private int displayLayout = 1;
        private Flashcard[] flashcards = {null, null, null};
        private FragmentLexiconWebs[] webFragments = {null, null, null};
        private FragmentLexiconPictures[] pictureFragments = {null, null, null};

        LexiconPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        /**
         * Returns the flashcard that updateFlashcard last stored for a page, or null before any
         * load.
         */
        Flashcard getFlashcard(int position) {
            if (position >= 0 && position <= 3)
                return flashcards[position];
            else
                return null;
        }

        void setDisplayLayout(int layout) {
            Log.v("NLV",  "FragmentLexiconSwipe > setDisplayLayout #" + layout);
            displayLayout = layout;
        }

        int getDisplayLayout() {
            return displayLayout;
        }

        /**
         * A null flashcard is ignored, so the page keeps its old content. Web fragments get source
         * 1 in layout 1 or on the middle page, and source 2 otherwise. In layout 2 this means page
         * 0 gets 2, page 1 gets 1, and page 2 gets 2 on its web fragment and 3 on its picture
         * fragment. Both page 2 fragments are updated if both are cached.
         */
        private void updateFlashcard(int screenPosition, Flashcard flashcard) {
            // update fragment
            if (flashcard == null) {
                Log.e("NLV",  "FragmentLexiconSwipe > Flashcard is NULL");
                return;
            }
            Log.v("NLV",  "FragmentLexiconSwipe > updateArrayFlasdcards #"
                            + screenPosition + " " + flashcard.foreignText);
            if (screenPosition < 0 || screenPosition > 3)
                return;
            flashcards[screenPosition] = flashcard;
            // if webview exists set another flashcard content
            if (webFragments[screenPosition] != null) {
                webFragments[screenPosition].setFlashcardLexicon(flashcards[screenPosition],
                        (displayLayout == 1
                                || screenPosition == 1) ?
                                1 : 2);
            }
            // use last display picture
            if (screenPosition == 2
                    && this.pictureFragments[2] != null)
                this.pictureFragments[2]
                        .setSourceLexicon(flashcards[2],
                                3);
        }


        @Override
        public Fragment getItem(int i) {
            Log.v("NLV", "FragmentLexiconSwipe > getItem #" + i
                    + " displayLayout=" + displayLayout);
            // pages 0 and 1 always show web sources
            if (i != 2) {
                if (this.webFragments[i] == null)
                    this.webFragments[i] = FragmentLexiconWebs
                            .newInstance(
                                    flashcards[i],
                                    (i == 0
                                            && displayLayout != 1) ?
                                            2 : 1);
                return this.webFragments[i];
            }
            if (displayLayout == 1) {
                if (this.webFragments[2] == null)
                    this.webFragments[2] = FragmentLexiconWebs
                            .newInstance(
                                    flashcards[2],
                                    1);
                return this.webFragments[2];
            } else {
                if (this.pictureFragments[2] == null)
                        this.pictureFragments[2] = FragmentLexiconPictures
                                .newInstance(flashcards[2], 3);
                return this.pictureFragments[2];
            }
        }


        @Override
        public int getItemPosition(Object mObject) {
            Log.v("NLV",  "FragmentLexiconSwipe > PagerAdapterLexiconSwipe getItemPosition");
            // POSITION_NONE: pages are recreated on every data change
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Fixed at three, matching the three-slot arrays.
            return 3;
        }
    }

    /**
     * Copies the three flashcards in the background, then publishes page indices in the order 1,
     * 0, 2. onProgressUpdate applies each one on the UI thread, so the middle page updates first
     * and the neighbours follow after the optional delay.
     */
    class LexiconLoadTask extends AsyncTask<Flashcard, Integer, Void>
    {
        Flashcard[] flashcards = {null, null, null };
        LexiconPagerAdapter pagerAdapter;
        /**
         * Stays true unless the caller changes it; handleIdleFlashcard relies on this default.
         */
        boolean delayEnabled = true;

        void setDelayEnabled(boolean enable) {
            delayEnabled = enable;
        }

        @Override
        protected void onPreExecute () {
            Log.v("NLV", "FragmentLexiconSwipe > asyncTaskUpdateLexiconSources onPreExecute. #" + viewPager.getCurrentItem());
            super.onPreExecute();
            // The adapter is captured once, on the UI thread, before the background work begins.
            pagerAdapter = (LexiconPagerAdapter) viewPager.getAdapter();
        }

        @Override
        protected Void doInBackground(Flashcard... flashcardsSources) {
            Log.v("NLV", "FragmentLexiconSwipe > asyncTaskUpdateLexiconSources doInBackground.");
            flashcards[0] = flashcardsSources[0];
            flashcards[1] = flashcardsSources[1];
            flashcards[2] = flashcardsSources[2];
            try {
                this.publishProgress(1);
                if (delayEnabled)
                    Thread.sleep(500);
                this.publishProgress(0);
                this.publishProgress(2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate();
            Log.v("NLV", "FragmentLexiconSwipe > asyncTaskUpdateLexiconSources onProgressUpdate #" + progress[0]);
            // In layout 1, page 0's update first snaps the pager back to the middle page without
            // animation.
            if (progress[0] == 0
                    && pagerAdapter.getDisplayLayout() == 1) {
                // single screen.
                Log.v("NLV", "FragmentLexiconSwipe > asyncTaskUpdateLexiconSources setCurrentItem");
                viewPager.setCurrentItem(1, false);
            }
            // The progress value serves as both the page index and the index into the task's
            // flashcard array.
            pagerAdapter.updateFlashcard(progress[0], flashcards[progress[0]]);
        }
    }

}
