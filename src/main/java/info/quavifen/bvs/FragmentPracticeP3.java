/*
 * Runs a practice session that shows every loaded flashcard as a row in a RecyclerView, ending
 * with a closing row whose display mode is 15. In each row, card B slides between a right tab and
 * a divider position, and card A is resized to fill the space left of it. Swiping a row deletes
 * the card and offers undo through a Snackbar, and dragging reorders rows. The fragment and its
 * CardAdapter share one card list. onCreateView loads the cards, hides the progress bar and builds
 * the adapter, in that order; the first layout pass after onStart then measures positions and lays
 * out the visible rows. updateResults writes the deleted card ids, zero-padded to seven digits,
 * after the session's saved completed ids.
 */
package info.quavifen.bvs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import info.quavifen.bvs.common.ui.ItemTouchAdapter;
import info.quavifen.bvs.common.ui.ItemTouchHelperCallback;
import info.quavifen.bvs.common.ui.ItemTouchViewHolder;
import info.quavifen.bvs.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;

public class FragmentPracticeP3 extends FragmentPractice {

    public String logTag = "FragmentPracticeP3 > ";


    /**
     * Created in setScreenContent, which runs from onCreateView, so methods that use it must not
     * run before the view is created.
     */
    private CardAdapter cardAdapter;
    /**
     * Filled by initFlashcards and handed to CardAdapter as the same list object, so changes made
     * through the adapter are visible here.
     */
    ArrayList<Flashcard> cards = new ArrayList<>();


    @Override
    protected Flashcard currentCard() {
        return null;
    }

    /**
     * Each call flips the adapter's forceShowCardB, so repeated calls alternate between moving
     * card B onto the divider and moving it back to the right tab.
     */
    @Override
    protected void showHideCardB() {
        cardAdapter.updateLayoutAllViews(true);
    }

    @Override
    protected void setScreenListeners() {
        // Is empty!
    }

    /**
     * Marks the card as deleted and keeps it in deletedCards so updateResults can record its id,
     * then takes it out of the visible list.
     */
    protected void deleteCard(int cardPosition) {
        Flashcard removedCard = cardAdapter.cards.get(cardPosition);
        Log.v("NLV", logTag + "fcDelete :" + removedCard.nativeText);
        removedCard.wordStatus = Flashcard.WordStatus.WORD_DELETED;
        cardAdapter.deletedCards.add(removedCard);
        cardAdapter.cards.remove(cardPosition);
        cardAdapter.notifyItemRemoved(cardPosition);
        // A count of one or less means only the closing row is left, or nothing at all, so the
        // practice is concluded at once.
        if (cardAdapter.getItemCount() <= 1) concludePractice();
    }

    /**
     * Reverses deleteCard for one card, and resets its statuses so the row is shown again with
     * card B at its card type's position.
     */
    protected void undoDeleteCard(Flashcard removedCard, int position) {
        Log.v("NLV", logTag + "fcUndoDelete : " + removedCard.foreignText);
        // Taking the card out of deletedCards keeps its id out of what updateResults saves.
        int removedCardIndex = cardAdapter.deletedCards.indexOf(removedCard);
        if (removedCardIndex >= 0) cardAdapter.deletedCards.remove(removedCardIndex);
        // Setting displayMode back to cardType also changes the view type the adapter reports for
        // this row.
        removedCard.displayMode = removedCard.cardType;
        removedCard.cardStatus = Flashcard.WordStatus.FLASHCARD_NOSTATUS;
        removedCard.wordStatus = Flashcard.WordStatus.WORD_ENABLED;
        // The card is put back at the position it was swiped from. If other rows changed in the
        // meantime, this may be a different place in the list; a position past the real cards
        // puts it just before the closing item.
        position = Math.min(position, cardAdapter.cards.size() - 1);
        // For example, with [a, b, c, close], swiping c at 2 and undoing puts it back at 2; if b
        // was deleted in between, min(2, 1) puts c at 1, before close.
        cardAdapter.cards.add(position, removedCard);
        cardAdapter.notifyItemInserted(position);
    }

    /**
     * Builds the completed-id string from the ids saved earlier plus every card deleted in this
     * session, then saves it.
     */
    @Override
    protected void updateResults() {
        Log.d("NLV", logTag + "prctsUpdateResults");

        String deletedIds = "";
        for (Flashcard card : cardAdapter.deletedCards) {
            // Each deleted id is padded to seven digits with Locale.US, so the digits do not
            // depend on the device locale; id 42 becomes ",0000042".
            deletedIds += "," + String.format(Locale.US, "%07d", card.cardId);
        }

        // With no saved ids and deleted ids 42 and 7, this gives ",0000042,0000007", and the next
        // step turns it into "0000042,0000007".
        String deletedString = practiceSession.savedCompletedIds + deletedIds;
        // Get rid of a leading comma
        if (deletedString.length() > 0 && deletedString.charAt(0) == ',') deletedString = deletedString.substring(1);
        practiceSession.completedIds = deletedString;
        practiceSession.saveCompletedPractice();
    }

    /**
     * initFlashcards has already loaded the cards on the calling thread, so here the loading
     * progress bar is only hidden, if the root view has one.
     */
    @Override
    protected void initFlashcardsInThread() {
        Log.d("NLV", logTag + "prctsInitFlashcardsInThread");
        loadingProgressBar = (rootView == null) ? null : (ProgressBar) rootView.findViewById(R.id.progressBarLoadingFC);
        if (loadingProgressBar != null) loadingProgressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    /**
     * Reads the practice query's rows, turns each into a Flashcard, and adds the closing row after
     * the last card.
     */
    @Override
    protected void initFlashcards() {
        Log.d("NLV", logTag + "Starting Learning practiceType 03 for session " + practiceSession.getSessionId());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(NLV.getAppContext());
        try {
            // Only the first query from prepareSqlQueries is run here.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(prepareSqlQueries()[0], null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Flashcard card = new Flashcard(getContext());
                        card.inflateLayout((ViewGroup) rootView, flashcardLayoutRes);
                        card.loadFromCursor(cursor);
                        // The phonetic style is read once before the loop and given to each card,
                        // so the default of 0 applies when the preference is unset.
                        card.phoneticStyle = preferences.getInt("phoneticStyle", 0);
                        setWordsPerCard(card, wordsPerCard); card.transcription = buildPronunciation(card);
                        cards.add(card);
                    } while (cursor.moveToNext());
                    // Closing item at the end of the list
                    Flashcard concludeCard = new Flashcard(getContext());
                    // The closing row is added only when the cursor had at least one row, so an
                    // empty result leaves the list empty and the finally block ends the practice.
                    concludeCard.foreignText = getResources().getString(R.string.practiceP3S02);
                    // Display mode 15 marks the closing row: the adapter gives it its own view
                    // type and holder, and the other methods skip it.
                    concludeCard.displayMode = 15;
                    cards.add(concludeCard);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Could not create or Open the database");
            // An error is sent to ACRA only when both flags are true; it is always logged.
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("NLV", "NLV_ERROR : " + logTag + "Catch exception. Creating dump.", e);
            if (PreferenceDefaults.enabledByDefault && NLV.anonymousStatistics) {
                ACRA.getErrorReporter().handleException(e);
            }
        } finally {
            // Runs on success and on failure, so a query error or an empty result both show a
            // toast and conclude the practice.
            if (cards.size() == 0) {
                Log.e("NLV", logTag + "No cards for Practice Activity.");
                Toast.makeText(getActivity().getBaseContext(), R.string.practiceP3S03, Toast.LENGTH_SHORT).show();
                concludePractice();
            }
            // Closing in finally ends the database use started by openDatabase above, also when an
            // exception was caught.
            DatabaseManager.getInstance().closeDatabase();
        }
    }



    /**
     * The retained instance keeps the fragment's fields across activity recreation, and the cards
     * list is one of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("NLV", logTag + "Activity is in the onCreate() event.");
        setRetainInstance(true);
        initEnvVariables();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("NLV", logTag + "Activity is in the onCreateView() event" + " savedInstanceState=" + savedInstanceState);
        rootView = inflater.inflate(R.layout.common_recyclerview, container, false);
        restoreInstanceState(savedInstanceState);
        // Cards must be loaded before setScreenContent, which builds the adapter over the cards
        // list.
        initFlashcards();
        initFlashcardsInThread();
        setScreenContent();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("NLV", logTag + "onViewCreated savedInstanceState:" + savedInstanceState + " size=" + cards.size());

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onStart() {
        super.onStart();
        Log.v("NLV", logTag + "Activity is in the onStart() event");
        // Positions such as the divider and the right tab can only be read after layout, so
        // setScreenLayout waits for the first global layout pass.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.v("NLV", logTag + "Activity is in the onGlobalLayout() event");
                FragmentActivity activity = getActivity();
                // When the fragment is detached the listener returns without removing itself, so
                // it runs again on the next layout pass.
                if (!isAdded() || activity == null) {
                    return;
                }
                setScreenLayout();
                ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists from API 16; older versions only have
                // removeGlobalOnLayoutListener, which does the same thing.
                if (Build.VERSION.SDK_INT >= 16) {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("NLV", logTag + "Activity is in the onResume() event");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v("NLV", logTag + "Activity is in the onStop() event");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("NLV", logTag + "Activity is in the onDestroy() event. ");
        // Cancels any pending load task with interruption allowed, so it does not go on after the
        // fragment is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        Log.v("NLV", logTag + "prtcsRestoreInstanceState");
    }

    /**
     * Runs once after the first layout, and puts all rows in their resting layout without
     * animation.
     */
    @Override
    protected void setScreenLayout() {
        Log.d("NLV", logTag + "prctsSetScreenLayout");
        // forceShowCardB is reset before updateLayoutAllViews(false), which does not toggle it, so
        // every card ends with displayMode equal to its cardType.
        cardAdapter.setForceShowCard(false);
        // Reads measured positions from row 0; this must come before the rows are laid out,
        // because unmeasured rows fall back to these values.
        cardAdapter.captureDividerPositions();
        // switch off animation
        cardAdapter.updateLayoutAllViews(false);
    }


    @Override
    protected void setScreenContent() {
        Log.d("NLV", logTag + "prctsSetScreenContent");
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        cardAdapter = new CardAdapter(recyclerView, cards);

        // Returning false lets RecyclerView carry out its normal fling; the listener only logs.
        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                Log.d("NLV", logTag + "onFling");
                return false;
            }
        });
        // Fixed size means adapter changes do not make RecyclerView measure its own size again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(cardAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The spacing and the drawn divider are separate decorations: one reserves room below each
        // row and the other paints the divider.
        recyclerView.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelSize(R.dimen.list_divider_vertical_space)));
        recyclerView.addItemDecoration(new DrawableDividerDecoration(getActivity(), R.drawable.divider));
        // The adapter implements ItemTouchAdapter, whose onItemMove and onItemDismiss handle drag
        // and swipe in this class.
        ItemTouchHelperCallback touchCallback = new ItemTouchHelperCallback(cardAdapter);
        new ItemTouchHelper(touchCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Leaves the given number of pixels below every row, which is where DrawableDividerDecoration
     * draws its line.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;
        }
    }

    /**
     * Draws the divider drawable below every child row, across the RecyclerView's width minus its
     * horizontal padding.
     */
    public class DrawableDividerDecoration extends RecyclerView.ItemDecoration {

        private final int[] ATTRS = new int[]{android.R.attr.listDivider};
        private Drawable divider;

        public DrawableDividerDecoration(Context context, int divider) {
            this.divider = ContextCompat.getDrawable(context, divider);
        }

        /**
         * onDrawOver paints after the children, so the divider stays on top of the row content.
         */
        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                        .getLayoutParams();

                // The divider starts at the child's bottom edge plus its bottom margin and is as
                // tall as the drawable's intrinsic height.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Binds cards to rows, keeps the state shared by all rows (deleted cards, the show-card-B
     * toggle, fallback positions), and handles drag and swipe.
     */
    public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchAdapter {
        /**
         * The same list object as the fragment's cards field, with the closing row as its last
         * entry.
         */
        ArrayList<Flashcard> cards;
        /**
         * Cards swiped away in this session; undoDeleteCard takes a card back out.
         */
        ArrayList<Flashcard> deletedCards = new ArrayList<Flashcard>();
        /**
         * When true, card B of every card sits on the divider (display mode 0); when false, each
         * card uses its own cardType.
         */
        boolean forceShowCardB = false;
        private RecyclerView recyclerView;
// Coordinates of divider and TabView

        private float defaultRightX = 600;
        /**
         * These pixel values are used only until captureDividerPositions reads real positions from
         * a laid-out row.
         */
        private float defaultDividerX = 900;

        CardAdapter(RecyclerView recyclerView, ArrayList<Flashcard> cards) {
            Log.v("NLV", logTag + "constructor RecyclerListAdapterP3");
            this.cards = cards;
            this.recyclerView = recyclerView;
            forceShowCardB = false;
        }


        /**
         * With animateChanges true, the toggle flips and the visible rows animate; with false, the
         * toggle stays as it is and visible rows are laid out directly from their cardType.
         */
        void updateLayoutAllViews(boolean animateChanges) {
            Log.v("NLV", logTag + "updateLayoutAllViews animateChanges=" + animateChanges + " p3ForceShowCardB=" + forceShowCardB);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            // Only the animated path flips the toggle, so setScreenLayout can reset it and lay out
            // the rows without flipping it again.
            forceShowCardB = animateChanges ? !forceShowCardB : forceShowCardB;
            for (int position = firstVisible; position <= lastVisible; position++) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(position);
                if (vh == null || vh.getItemViewType() == 15) continue;
                CardViewHolder viewHolder = (CardViewHolder) vh;
                if (animateChanges) {
                    // Rows start one after another, 20 ms apart; the third visible row waits 40
                    // ms.
                    long delay = (position >= firstVisible && position <= lastVisible) ? 20 * (position - firstVisible) : 0;
                    if (forceShowCardB) {
                        viewHolder.animateAlignCenter(delay);
                    } else {
                        viewHolder.animateAlignRight();
                    }
                    viewHolder.card.displayMode = 0;
                } else {
                    viewHolder.card.displayMode = viewHolder.card.cardType;
                    viewHolder.setViewLayout();
                }
            }
            // Rows that are not on screen have no holder, so their displayMode is set here and
            // takes effect when they are next bound; the closing row keeps mode 15.
            for (Flashcard card : FragmentPracticeP3.this.cardAdapter.cards) {
                if (card.displayMode == 15) continue;
                card.displayMode = (forceShowCardB) ? 0 : card.cardType;
            }
        }

        /**
         * Asks RecyclerView to bind the row at this position again from its card.
         */
        public void restoreViewHolder(int position) {
            Log.v("NLV", logTag + "restoreViewHolder");
            notifyItemChanged(position);
        }


        /**
         * If row 0 has no holder yet, the earlier fallback values stay in place.
         */
        void captureDividerPositions() {
            CardViewHolder viewHolder = (CardViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
            if (viewHolder != null) {
                View view = viewHolder.itemView;
                defaultDividerX = view.findViewById(R.id.cvDivider).getX();
                defaultRightX = viewHolder.cardRTabView.getX();
            }
        }

        public void setForceShowCard(boolean forceShowCard) {
            forceShowCardB = forceShowCard;
        }

        /**
         * Sound plays only in display modes 1, 2, 3 and 14; mode 0, with card B on the divider,
         * plays nothing.
         */
        private void playPronunciation(Flashcard currentCard) {
            Log.v("NLV", logTag + "playPronunciation");
            switch (currentCard.displayMode) {
                case 1:
                case 2:
                case 3:
                case 14:
                    FragmentPracticeP3.this.playPronunciation(currentCard);
            }
        }

        /**
         * The view type is the card's current displayMode, so it changes whenever a card switches
         * between mode 0 and its cardType.
         */
        @Override
        public int getItemViewType(int position) {
            return cards.get(position).displayMode;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            // Every type except 15 uses the same flashcard layout, so a change between card modes
            // still gives a CardViewHolder.
            if (viewType != 15) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.flashcard_practice_p3, parent, false);
                return new CardViewHolder(itemView);
            }
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic_w_icon_1line, parent, false);
            return new ConcludeViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            Log.v("NLV", logTag +  "onBindViewHolder @A #" + position + " holder:" +vh);
            final Flashcard card = cards.get(position);
            Log.v("NLV", logTag + "onBindViewHolder @B #" + position + " (type " + card.displayMode + ") " + card.foreignText + ">" + card.nativePrimaryText);
            // Only modes 0, 1, 2, 3 and 9 get a bound card and listeners here; the closing row is
            // handled under case 15.
            switch (card.displayMode) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 9:
                    final CardViewHolder viewHolder = (CardViewHolder) vh;
                    Log.v("NLV", logTag + "onBindViewHolder @C #" + position + " | " + viewHolder.itemView.findViewById(R.id.frameLayoutItemForeground).getMeasuredWidth());

                    // The card's properties are applied and the card is bound before
                    // setViewLayout, which reads card.displayMode.
                    card.applyLayoutProperties(viewHolder.itemView);
                    viewHolder.itemView.findViewById(R.id.cvProficiencyB).setBackgroundColor(ContextCompat.getColor(NLV.getAppContext(), R.color.superLightGrey));
                    viewHolder.bindCard(card);
                    viewHolder.setViewLayout();

                    // Start Tab View

                    viewHolder.cardRTabView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View tabView) {
                            Log.v("NLV", logTag + "onClick viRTab #" + viewHolder.getAdapterPosition());
                            viewHolder.reverseAlign();
                        }
                    });
                    // End Tab View


                    // Start Card View. Set event listeners for the Card Foreground viewForeground
                    viewHolder.foregroundView.setVisibility(View.VISIBLE);
                    // A holder may be reused, so the foreground is shown again and put back at x 0
                    // on each bind.
                    viewHolder.foregroundView.setX(0);

                    // Every branch returns false, so the view keeps getting its events, including
                    // the long click and the ItemTouchHelper gestures.
                    viewHolder.foregroundView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {

                            Log.v("NLV", logTag + "onTouch #" + viewHolder.getAdapterPosition() + " motionEvent=" + motionEvent.getActionMasked());

                            // A holder being removed or rebound has no adapter position, and such
                            // touches are ignored.
                            if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                                return false;
                            }

                            // Pressing down lets card B peek in; lifting or cancelling snaps it to
                            // the divider or the right tab.
                            switch (MotionEventCompat.getActionMasked(motionEvent)) {
                                case MotionEvent.ACTION_DOWN:
                                    Log.v("NLV", logTag + "ACTION_DOWN");
                                    viewHolder.peekCard();
                                    return false;
                                case MotionEvent.ACTION_UP:
                                    Log.v("NLV", logTag + "ACTION_UP");
                                    // A release in the right 20% reverses the alignment: on a
                                    // 1000-pixel-wide view, a release at x 850 is past 800 and
                                    // flips it, while one at x 500 snaps it with alignCard.
                                    if (view.getWidth() * 0.8 < motionEvent.getX()) {
                                        Log.v("NLV", logTag + "mTouchListener ACTION_UP - View " + getResources().getResourceEntryName(view.getId()) + " view.x:" + view.getX() + " view.y:" + view.getY() + " v.getHeight()=" + view.getHeight() + " event.getX():" + motionEvent.getX() + " y:" + motionEvent.getY() + " RawX:" + motionEvent.getRawX() + " RawY:" + motionEvent.getRawY());
                                        viewHolder.reverseAlign();
                                    } else {
                                        viewHolder.alignCard();
                                    }
                                    return false;
                                case MotionEvent.ACTION_CANCEL:
                                    Log.v("NLV", logTag + "ACTION_DOWN");
                                    viewHolder.alignCard();
                                    return false;
                            }
                            return false;
                        }
                    });

                    viewHolder.foregroundView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.v("NLV", logTag + "onLongClick #" + viewHolder.getAdapterPosition());
                            playPronunciation(viewHolder.card);
                            // If a lexicon fragment is set, it is given this card as all three of
                            // its arguments, together with the value 2.
                            if (lexiconFragment != null) {
                                lexiconFragment.setAdapterThreePagesAndRecenter(viewHolder.card, viewHolder.card, viewHolder.card, 2);
                            }
                            return false;
                        }
                    });

                    // End Card View. Set event listeners for the Card Foreground viewForeground

                    viewHolder.audioBtnView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.v("NLV", logTag + "viAudioBtn onClick #" + viewHolder.getAdapterPosition());
                            playPronunciation(viewHolder.card);
                        }
                    });
                    // Tapping card B sends it back to the right tab, whatever position it is in.
                    viewHolder.cardBView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.v("NLV", logTag + "viCardB onClick #" + viewHolder.getAdapterPosition());
                            viewHolder.animateAlignRight();
                        }
                    });
                    break;

                // The closing row only gets its icon and a click that concludes the practice.
                case 15:
                    Log.v("NLV", logTag + "onBindViewHolder P3_CONCLUDE #" + position);
                    final ConcludeViewHolder concludeViewHolder = (ConcludeViewHolder) vh;
                    ((ImageView) concludeViewHolder.itemView.findViewById(R.id.imageViewCustomLineItem)).setImageResource(R.drawable.ic_done_all_grey_700_24dp);
                    concludeViewHolder.itemView.findViewById(R.id.flashcardCustomLineItem).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.v("NLV", logTag + "Click prctsConclude");
                            concludePractice();
                        }
                    });

            }
        }


        /**
         * Swiping the closing row deletes nothing; any other card is removed and an undo Snackbar
         * is shown.
         */
        @Override
        public void onItemDismiss(final int position) {
            Log.v("NLV", logTag + "onSwiped #" + position);
            final Flashcard card = cards.get(position);

            if (card.displayMode != 15) {
                Snackbar snackbar = Snackbar.make(rootView, getResources().getString(R.string.practiceP3S04a,card.foreignText), Snackbar.LENGTH_LONG)
                        .setAction(R.string.practiceP3S04b, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Snackbar snackbar1 = Snackbar.make(rootView, R.string.practiceP3S04c, Snackbar.LENGTH_SHORT);
                        ((TextView) snackbar1.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                        snackbar1.show();
                        // Undo uses the card and position captured at the swipe, not a position
                        // looked up again.
                        undoDeleteCard(card, position);
                    }
                });
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                snackbar.show();
                // deleteCard runs after the Snackbar is shown, and may conclude the practice at
                // once if only the closing row is left.
                deleteCard(position);
            }
        }

        /**
         * Moves the card in the shared list, so the order the user drags into is the order kept in
         * cards.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            Log.v("NLV", logTag + "onItemMove");
            Flashcard fromCard = cards.remove(fromPosition);
            // After the removal above, toPosition is already the right index for the card, also
            // when moving down. For example, moving 2 to 5 inserts the card at index 5, as the
            // view shows it.
            cards.add(toPosition, fromCard);
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        /**
         * Holds the row views one card uses, and moves card B between the right tab and the
         * divider, resizing card A to match.
         */
        public class CardViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

            public final View foregroundView;
            private final View cardRTabView;
            public final View cardBView;
            private final View audioBtnView;
            public Flashcard card;
            /**
             * The x position card B was last given by peekCard.
             */
            public float peekOffset;


            CardViewHolder(final View view) {
                super(view);
                foregroundView = view.findViewById(R.id.frameLayoutItemForeground);
                cardRTabView = view.findViewById(R.id.cardRTab);
                cardBView = view.findViewById(R.id.cardB);
                audioBtnView = view.findViewById(R.id.ivAudioOnlyBtn);
                card = null;
            }

            @Override
            public void onItemSelected() {
                Log.v("NLV", logTag + "onItemSelected #" + getAdapterPosition());
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                Log.v("NLV", logTag + "onItemClear currentCardType=" + card.displayMode);
                itemView.setBackgroundColor(Color.TRANSPARENT);
                alignCard();
            }

            /**
             * Before the row is measured its width is 0, and the position captured from row 0 (or
             * the fallback) is used instead.
             */
            float getRightTabX() {
                return (itemView.getWidth() == 0) ? defaultRightX : cardRTabView.getX();
            }

            public float getDividerX() {
                return (itemView.getWidth() == 0) ? defaultDividerX : itemView.findViewById(R.id.cvDivider).getX();
            }

            /**
             * An unmeasured card B is taken to be at the divider position.
             */
            float getCardBX() {
                return (itemView.getWidth() == 0) ? defaultDividerX : cardBView.getX();
            }

            public void bindCard(Flashcard card) {
                this.card = card;
            }

            /**
             * Card A's width is the divider x in mode 0; in other modes it is the right tab x if
             * card A is not measured, else the smaller of card B x and right tab x.
             */
            private void adjustCardAWidth() {
                Log.v("NLV", logTag + "vhAdjustWidthCardA height=" + itemView.getHeight());
                RelativeLayout frameA = (RelativeLayout) itemView.findViewById(R.id.cardA);
                // For example, with card B at 1000 and the right tab at 950, card A gets 950
                // pixels.
                float newWidth = (card.displayMode == 0) ? getDividerX() : (frameA.getWidth() == 0) ? getRightTabX() : Math.min(getCardBX(), getRightTabX());
                // A floor of 50 pixels keeps card A visible when a position reads as 0 or
                // negative.
                newWidth = Math.max(newWidth, 50);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) newWidth, FragmentPracticeP3.this.getResources().getDimensionPixelSize(R.dimen.practiceP3_ItemHeight));
                if (frameA != null) frameA.setLayoutParams(params);
            }

            /**
             * Moves card B partly into view, but only when it is not in mode 0 and is at or past
             * the right tab.
             */
            private void peekCard() {
                Log.v("NLV", logTag + " vhPeekCard");
                // Setting displayMode to cardType here keeps a peeked card out of mode 0 until a
                // snap moves it.
                if ((card.displayMode != 0) && (getCardBX() >= getRightTabX())) {
                    card.displayMode = card.cardType;
                    // Let card B peek in, 2.5 tab widths from the right edge
                    peekOffset = itemView.getWidth() - cardRTabView.getWidth() * 2.5f;
                    cardBView.setX(peekOffset);
                }
            }

            /**
             * Slides card B onto the divider and sets mode 0; delay staggers rows in
             * updateLayoutAllViews.
             */
            void animateAlignCenter(long delay) {
                Log.v("NLV", logTag + " vhAnimationAlignCenter :" + getCardBX() + " > " + getDividerX());
                // Card B already on the divider needs no animation, and its mode is left
                // unchanged.
                if (getCardBX() == getDividerX()) return;
                card.displayMode = 0;
                // The animated property is translationX while the end values come from getX; once
                // the animation ends, setX places card B exactly on the divider.
                ObjectAnimator oa = ObjectAnimator.ofFloat(cardBView, "translationX", getCardBX(), getDividerX());
                oa.setInterpolator(new DecelerateInterpolator(1.5f));
                oa.setDuration(300);
                if (delay > 0) oa.setStartDelay(delay);
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.v("NLV", logTag + " vhAnimationAlignCenter onAnimationEnd :" + getCardBX() + " > " + getDividerX());
                        cardBView.setX(getDividerX());
                        adjustCardAWidth();
                    }
                });
                oa.start();
            }

            // Move card B to the right tab
            void animateAlignRight() {
                Log.v("NLV", logTag + " vhAnimationAlignRight");
                // Unlike animateAlignCenter, this always animates, even when card B is already at
                // the right tab.
                ObjectAnimator oa = ObjectAnimator.ofFloat(cardBView, "translationX", getCardBX(), getRightTabX());
                oa.setInterpolator(new DecelerateInterpolator(1.5f));
                oa.setDuration(300);
                // The mode changes when the animation starts, so a rebind during the slide already
                // lays out the row at the right tab.
                card.displayMode = card.cardType;
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.v("NLV", logTag + " vhAnimationAlignRight onAnimationEnd :" + getCardBX() + " > " + getDividerX());
                        // adjustCardAWidth reads the fragment's resources, which need the fragment
                        // to be attached, so it is skipped if the fragment was removed during the
                        // animation.
                        if (FragmentPracticeP3.this.isAdded()) {
                            adjustCardAWidth();
                        }
                    }
                });
                oa.start();
            }

            /**
             * Snaps card B to whichever side it is nearer, judged against 1.5 times the divider x.
             */
            void alignCard() {
                Log.v("NLV", logTag + " vhAnimationAlign divider_x=" + getDividerX() + " viCardB_x=" + getCardBX());
                // With the divider at 400, card B at 550 is below 600 and snaps to the divider,
                // while card B at 700 goes to the right tab; mode 0 always snaps to the divider.
                if (card.displayMode == 0 || getCardBX() < 1.5 * getDividerX()) {
                    animateAlignCenter(0);
                } else {
                    animateAlignRight();
                }
            }

            void reverseAlign() {
                Log.v("NLV", logTag + " vhAnimationReverseAlign divider_x=" + getDividerX() + " viCardB_x=" + getCardBX());
                // Card B at or left of the divider goes to the right tab; anywhere else it goes to
                // the divider.
                if (getCardBX() <= getDividerX()) {
                    animateAlignRight();
                } else {
                    animateAlignCenter(0);
                }
            }

            /**
             * Places card B and card A for the current mode without animation, and is used on bind
             * and by updateLayoutAllViews.
             */
            private void setViewLayout() {
                Log.v("NLV", logTag + "vhSetViewLayout currentCardType=" + card.displayMode);

                switch (card.displayMode) {
                    case 1:
                    case 2:
                    case 3:
                        itemView.findViewById(R.id.cardRTab).setVisibility(View.VISIBLE);
                        cardBView.setX(getRightTabX());
                        itemView.findViewById(R.id.cardA).setX(0);
                        adjustCardAWidth();
                        break;
                    // Modes 14 and 15 keep whatever positions the views already have.
                    case 14:
                    case 15:
                        break;
                    // Mode 0, mode 9 and any other mode not listed put card B on the divider.
                    default: {
                        Log.v("NLV", logTag + "vhSetViewLayout CARDFLIPPED");
                        cardBView.setX(getDividerX());
                        itemView.findViewById(R.id.cardA).setX(0);
                        adjustCardAWidth();
                    }
                }
            }
        }

        /**
         * Holder for the closing row; it only changes its background while ItemTouchHelper has it
         * selected.
         */
        class ConcludeViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {

            ConcludeViewHolder(View view) {
                super(view);
            }

            @Override
            public void onItemSelected() {
                Log.v("NLV", logTag + "onItemSelected #" + getAdapterPosition());
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
