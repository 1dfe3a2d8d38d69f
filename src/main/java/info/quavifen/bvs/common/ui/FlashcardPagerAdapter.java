package info.quavifen.bvs.common.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.quavifen.bvs.Flashcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Three-page window (tags 0, 1, 2) over a card list for InfiniteViewPagerFlashcard. Page 1 shows
 * the current card, pages 0 and 2 the nearest unfinished cards before and after it (wrapping
 * round), so a swipe always lands on the previous or next card still to be done.
 */
public class FlashcardPagerAdapter extends PagerAdapter {
    private Context context;
    private View rootView;
    private int flashcardLayoutRes;
    /**
     * Every loaded card. isFinished and totalCount count this list, not the level subset.
     */
    private ArrayList<Flashcard> allCards = new ArrayList<Flashcard>();
    /**
     * The (sub)set the window runs over; the same list as allCards unless setLevel picked a part.
     */
    private ArrayList<Flashcard> cards = allCards;
    /**
     * Cards done in this run, each listed once. They survive reshuffle and reloadCards, and only
     * loadCards clears them.
     */
    private ArrayList<Flashcard> completedCards = new ArrayList<Flashcard>();
    /**
     * Indexed by page tag. An entry is null while its page is not instantiated.
     */
    private View[] pages = new View[]{null, null, null};
    /**
     * -1 means there is no card. Otherwise this is an index into cards.
     */
    private int currentIndex = -1;
    private int level = 3;
    private int excludedCount = 0;
    private int reviewedCount = 0;

    public FlashcardPagerAdapter(Context context, View rootView, int flashcardLayoutRes) {
        this.context = context;
        this.rootView = rootView;
        this.flashcardLayoutRes = flashcardLayoutRes;
    }

    //======= Pages ==================================================================

    @Override
    public int getCount() {
        // Always three pages. Instead of the pager moving through the cards, the window of cards
        // moves.
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.v("NLV", "FlashcardPagerAdapter > instantiateItem #" + position);
        View page = LayoutInflater.from(context).inflate(flashcardLayoutRes, container, false);
        // The pages are found again by this tag (findViewWithTag(0/1/2)).
        page.setTag(position);
        // Null when there are no cards. The page then stays as it was inflated.
        Flashcard flashcard = flashcardForPage(position);
        if (flashcard != null) {
            flashcard.applyLayoutProperties(page);
        }
        container.addView(page);
        pages[position] = page;
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The slot is cleared only if it still holds this view, since a newer page for the same
        // position may already be stored.
        if (pages[position] == object) {
            pages[position] = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Refreshes the three pages from the current window.
     */
    public void notifyChanged() {
        // notifyDataSetChanged alone does not rebind pages that are kept, so their cards are
        // applied again here.
        notifyDataSetChanged();
        for (int pageTag = 0; pageTag < 3; pageTag++) {
            Flashcard flashcard = flashcardForPage(pageTag);
            if (pages[pageTag] != null && flashcard != null) {
                flashcard.applyLayoutProperties(pages[pageTag]);
            }
        }
    }

    //======= Cards ==================================================================

    /**
     * A null list counts as empty.
     */
    public void loadCards(ArrayList<Flashcard> flashcards) {
        // The caller's list is used, not copied. Shuffling and removing cards change that list.
        allCards = flashcards == null ? new ArrayList<Flashcard>() : flashcards;
        cards = allCards;
        completedCards.clear();
        // Pages are not refreshed here. Call notifyChanged afterwards.
        currentIndex = cards.isEmpty() ? -1 : 0;
        Log.d("NLV", "FlashcardPagerAdapter > loadCards count=" + cards.size());
    }

    /**
     * Comma-led ids completed in earlier runs; they are not loaded, but count as done.
     */
    public void setExcludedIds(String completedIds) {
        excludedCount = 0;
        // ",0000042,0000043" counts 2, because the empty part before the first comma is skipped. A
        // null string throws.
        for (String id : completedIds.split(",")) {
            if (!id.trim().isEmpty()) {
                excludedCount++;
            }
        }
    }

    public void setReviewedCount(int count) {
        reviewedCount = count;
    }

    /**
     * keepCurrentCard puts the shown card first; restartAtFirst starts the window at the first
     * card, otherwise the window stays on the shown card.
     */
    public void reshuffle(boolean keepCurrentCard, boolean restartAtFirst) {
        Flashcard current = getCurrentFlashcard();
        // Shuffles only the (sub)set. While a level subset is active, allCards keeps its order.
        Collections.shuffle(cards);
        if (keepCurrentCard && current != null) {
            cards.remove(current);
            cards.add(0, current);
        }
        // The current card is still in the list after shuffling, so indexOf finds it.
        currentIndex = (restartAtFirst || current == null) ? (cards.isEmpty() ? -1 : 0) : cards.indexOf(current);
        notifyChanged();
    }

    /**
     * Level 1 and 2 take the first third and the first two thirds of the cards; level 3 and above
     * all of them. reloadCards applies it.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public void reloadCards() {
        // With 10 cards, level 1 gives ceil(10/3) = 4 cards and level 2 gives ceil(20/3) = 7.
        // Levels of 0 or below count as 1.
        int count = level >= 3 ? allCards.size() : (int) Math.ceil(allCards.size() * Math.max(level, 1) / 3.0);
        // The subset is a copy of the leading cards, so shuffling it leaves allCards alone.
        cards = count == allCards.size() ? allCards : new ArrayList<Flashcard>(allCards.subList(0, count));
        // Restarts at the first card. Completed cards stay completed.
        currentIndex = cards.isEmpty() ? -1 : 0;
        Log.d("NLV", "FlashcardPagerAdapter > reloadCards level=" + level + " count=" + cards.size());
        notifyChanged();
    }

    public void removeFlashcard(Flashcard flashcard) {
        // The index is taken before the removal, so the current index can move down when an
        // earlier card goes.
        int index = cards.indexOf(flashcard);
        cards.remove(flashcard);
        allCards.remove(flashcard);
        completedCards.remove(flashcard);
        if (index >= 0 && index < currentIndex) {
            currentIndex--;
        }
        // When the list becomes empty this sets -1.
        if (currentIndex >= cards.size()) {
            currentIndex = cards.size() - 1;
        }
    }

    public int cardCount() {
        return cards.size();
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int findIndexByDbId(int dbId) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).cardId == dbId) {
                return i;
            }
        }
        return -1;
    }

    public Flashcard flashcardAt(int index) {
        // An index out of range, including -1, gives null instead of throwing.
        return (index < 0 || index >= cards.size()) ? null : cards.get(index);
    }

    public Flashcard getCurrentFlashcard() {
        return flashcardAt(currentIndex);
    }

    public Flashcard getLeftFlashcard() {
        return flashcardAt(neighbourIndex(-1));
    }

    public Flashcard getRightFlashcard() {
        return flashcardAt(neighbourIndex(1));
    }

    /**
     * 0 is the previous, 1 the current and 2 the next card.
     */
    public Flashcard flashcardForPage(int pageTag) {
        switch (pageTag) {
            case 0:
                return getLeftFlashcard();
            case 1:
                return getCurrentFlashcard();
            case 2:
                return getRightFlashcard();
            default:
                return null;
        }
    }

    /**
     * Index of the nearest unfinished card after (step 1) or before (step -1) the current one,
     * wrapping round; the current index when no other card is left.
     */
    private int neighbourIndex(int step) {
        int size = cards.size();
        // With no current card the search starts at an end. Step 1 then reaches index 0 first, and
        // step -1 reaches the last index first.
        int from = currentIndex >= 0 ? currentIndex : (step > 0 ? size - 1 : 0);
        for (int k = 1; k <= size; k++) {
            // The second modulo brings negative sums back into range: from 0 with step -1 and size
            // 5, (-1 % 5 + 5) % 5 = 4. When the list is empty the loop does not run, so there is
            // no division by zero.
            int index = ((from + step * k) % size + size) % size;
            if (index != currentIndex && !completedCards.contains(cards.get(index))) {
                return index;
            }
        }
        // No other unfinished card is left, so pages 0 and 2 show the current card again. With an
        // empty list this is -1.
        return currentIndex;
    }

    //======= Window ==================================================================

    public void initInfinite() {
        // Brings an index that no longer fits back into range, for example after cards were
        // removed.
        if (currentIndex < 0 || currentIndex >= cards.size()) {
            currentIndex = cards.isEmpty() ? -1 : 0;
        }
    }

    /**
     * After landing on page 2: the next card becomes the current one on page 1.
     */
    public void jumpToFirstPage() {
        currentIndex = neighbourIndex(1);
    }

    /**
     * After landing on page 0: the previous card becomes the current one on page 1.
     */
    public void jumpToLastPage() {
        currentIndex = neighbourIndex(-1);
    }

    //======= Progress ==================================================================

    private void completeCurrentCard() {
        Flashcard current = getCurrentFlashcard();
        // A card is added once only, so answering it again does not raise completedCount.
        if (current != null && !completedCards.contains(current)) {
            completedCards.add(current);
        }
    }

    /**
     * Marks the current card done; the next unfinished card is already on page 2, so the swipe
     * that follows moves there.
     */
    public void advanceIndex() {
        completeCurrentCard();
    }

    /**
     * A solved card is shown as answered (display mode 4), as P1 reads it.
     */
    public void concludeCurrentCard() {
        onAnswerSelected();
    }

    /**
     * Display mode 4 marks the card as answered.
     */
    public void onAnswerSelected() {
        Flashcard current = getCurrentFlashcard();
        if (current != null) {
            current.displayMode = 4;
        }
        completeCurrentCard();
    }

    public void setCardType(int displayMode) {
        Flashcard current = getCurrentFlashcard();
        if (current != null) {
            current.displayMode = displayMode;
        }
    }

    public boolean isFinished() {
        // With a level subset, finishing the subset alone is not enough. An empty list counts as
        // finished.
        return completedCards.containsAll(allCards);
    }

    /**
     * True when no unfinished card follows the current one in the (sub)set.
     */
    public boolean isLastCard() {
        // Unlike neighbourIndex this does not wrap round. Unfinished cards before the current one
        // are ignored.
        for (int i = currentIndex + 1; i < cards.size(); i++) {
            if (!completedCards.contains(cards.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int totalCount() {
        // Excluded and reviewed counts are added to both totals. With 10 loaded, 5 excluded and 3
        // done, progress reads 8 of 15.
        return allCards.size() + excludedCount + reviewedCount;
    }

    public int completedCount() {
        return completedCards.size() + excludedCount + reviewedCount;
    }

    /**
     * Comma-led ids of the cards completed in this run, e.g. ",0000042,0000043".
     */
    public String getResults() {
        // Ids appear in the order the cards were completed.
        StringBuilder results = new StringBuilder();
        for (Flashcard card : completedCards) {
            // Zero-padded to seven digits. A longer id is written in full.
            results.append(',').append(String.format(Locale.US, "%07d", card.cardId));
        }
        return results.toString();
    }
}
