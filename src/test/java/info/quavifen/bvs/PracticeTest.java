/*
 * Drives the practice activity end to end under Robolectric against a real SQLite dictionary. Each
 * test seeds rows and preferences, starts NLVDrawer_Practice with a bundle naming its screen, and
 * taps views or menu items. It then reads the dictionary, session and practice tables to check
 * what the practice wrote. installedApp builds the shared start state: six frequent words already
 * due, learnPD of five new words per run, and a fresh session whose id lives in the session field.
 * Async tasks run inline, and settle pumps the main looper and the card pager's scroll, so each
 * step has finished before the next assertion reads anything.
 */
package info.quavifen.bvs;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PracticeTest extends AppTestBase {
    /**
     * Id of the session created last in installedApp. practiceDate and completedIds look up
     * practice rows by this id together with a slot number from 0 to 6.
     */
    long session;

    /** The state the install wizard and the first start leave: dictionary, default settings, today's session. */
    @Before
    public void installedApp() {
        // AsyncTask bodies then run on the submitting thread, so their results are in place once
        // the main looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        installDictionary();
        FragmentSettings.setDefaultPreferences(false);
        // learnPD=5 sets the size of a new-word run; the counts of 5 asserted in the tests below
        // come from it, and the mix & match test raises it to 12.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("installFinished", true).putInt("learnPD", 5).commit();
        NLV.initDatabase();
        NLV.database.createDefaultSessions();
        SQLiteDatabase db = db(); // six words learned in an earlier session, due for review today
        // Ordering by frequency makes the chosen six rows fixed;
        // reviewStartedFromTheMainScreenScoresEachAnswer expects exactly _id 149 to 154 back as
        // these due words.
        db.execSQL("UPDATE dictionary SET proficiencyF2N=5, lastReviewCardType=1, lastLearnSession=1000 WHERE _id IN (SELECT _id FROM dictionary ORDER BY frequency DESC LIMIT 6)");
        closeDb();
        // The session is created only after the seeding, so anything it gathers at creation
        // already sees the six due words; its id is read once the new-word ids have been prepared.
        NLV.database.createSession();
        NLV.database.prepareAnyNewIds(100);
        session = NLV.database.getSessionId();
    }

    /**
     * setup() takes the activity through create, start and resume, and the idle then runs the
     * fragment work posted on the way. Only the activity is returned, so progressIsSavedOnPause
     * builds its own controller to call pause.
     */
    NLVDrawer_Practice start(Bundle extras) {
        Intent intent = new Intent(app, NLVDrawer_Practice.class).putExtras(extras);
        ActivityController<NLVDrawer_Practice> c = Robolectric.buildActivity(NLVDrawer_Practice.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    /**
     * Every start bundle in these tests carries the screen to show under the serializable
     * "screenType" extra.
     */
    static Bundle screen(Screen s) {
        Bundle b = new Bundle();
        b.putSerializable("screenType", s);
        return b;
    }

    FragmentPractice fragment(NLVDrawer_Practice a) {
        // The stage lives in content_frame. Once the activity has swapped in a non-practice
        // fragment, the cast below throws ClassCastException, so tests that expect such a swap
        // call findFragmentById themselves.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (FragmentPractice) f;
    }

    /** Enables only the given slots of the practice sequence (Settings > practice sequence). */
    void onlySlots(int... slots) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // All seven flags, 00 to 06, are cleared first, so slots switched on by the defaults or by
        // an earlier call do not stay on.
        for (int i = 0; i <= 6; i++) e.putBoolean("practiceSequence0" + i + "Enabled", false);
        // Keys are built from one digit, so slot 4 gives practiceSequence04Enabled; only
        // single-digit slots reach the seven keys cleared above.
        for (int i : slots) e.putBoolean("practiceSequence0" + i + "Enabled", true);
        e.commit();
    }

    @Test
    public void newWordsRunBrowseThenMultipleChoiceThenTheRecapScreen() {
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        assertTrue(f instanceof FragmentPracticeP0);
        // The browse stage takes exactly learnPD words.
        assertEquals(5, f.flashcardAdapter.cardCount()); // learnPD
        String first = f.flashcardAdapter.getCurrentFlashcard().foreignText;
        // settle after each skip lets the pager's swipe finish, so the next skip acts on the next
        // card; five skips run through the whole deck.
        for (int i = 0; i < 5; i++) { a.findViewById(R.id.btnSkip).performClick(); settle(f); }
        // Slot 0 is the browse stage; its practice row gets a date once all cards are done.
        assertNotNull(practiceDate(session, 0));
        f = fragment(a);
        assertTrue(f instanceof FragmentPracticeP4);
        // The second stage starts again from the first word the browse stage showed.
        assertEquals(first, f.flashcardAdapter.getCurrentFlashcard().foreignText);
        // Each answer picks the card's correctAnswerIndex, so all five answers are right.
        for (int i = 0; i < 5; i++) { answer(f, f.flashcardAdapter.getCurrentFlashcard().correctAnswerIndex); settle(f); }
        assertNotNull(practiceDate(session, 4));
        assertNotNull(sessionColumn("newDate", session));
        // fragment(a) would throw here, since content_frame now holds the generic screen instead
        // of a practice stage.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NLVDrawer_ActivityGeneric.FragmentContentGenericMain);
        assertEquals(Screen.SCR_RECAP, a.displayedScreen);
        // The column argument is a whole subquery, and id 2 only picks one row to evaluate it on,
        // so the result is the number of words at proficiencyF2N=5 learned in this session. If row
        // 2 were missing, the helper would return null and the int cast would throw.
        assertEquals(5, (int) dictionaryInt("(SELECT COUNT(*) FROM dictionary WHERE proficiencyF2N=5 AND lastLearnSession=" + session + ")", 2));
    }

    @Test
    public void reviewStartedFromTheMainScreenScoresEachAnswer() {
        NLVDrawer_Main main = Robolectric.buildActivity(NLVDrawer_Main.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.buttonMainNext).performClick();
        // The tap on buttonMainNext starts the next activity, and its intent extras are passed
        // unchanged to the practice, just as the main screen built them.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        NLVDrawer_Practice a = start(next.getExtras());
        FragmentPractice f = fragment(a);
        assertTrue(f instanceof FragmentPracticeReview);
        int cards = f.flashcardAdapter.cardCount();
        // The deck size must equal the limit the main screen put into the extras.
        assertEquals(next.getExtras().getInt("session_reviewLimitCount"), cards);
        // The three buttons are used in turn, i % 3, so every outcome is hit twice over the six
        // due words.
        int[] buttons = {R.id.btnZnam, R.id.btnNevim, R.id.btnNeznam};
        java.util.Set<Integer> shown = new java.util.TreeSet<>();
        for (int i = 0; i < cards; i++) {
            Flashcard c = f.flashcardAdapter.getCurrentFlashcard();
            shown.add(c.cardId);
            // proficiencies[1] is the level as the card was loaded. btnZnam adds 20, btnNevim adds
            // 5 and btnNeznam drops the level to 0, so a word seeded at 5 ends at 25, 10 or 0.
            int[] expected = {c.proficiencies[1] + 20, c.proficiencies[1] + 5, 0};
            a.findViewById(buttons[i % 3]).performClick();
            settle(f);
            assertEquals(expected[i % 3], (int) dictionaryInt("proficiencyF2N", c.cardId));
            // lastReviewResult stores the answer's own score, 20, 5 or -20, whatever the level
            // was.
            assertEquals(new int[]{20, 5, -20}[i % 3], (int) dictionaryInt("lastReviewResult", c.cardId));
        }
        // The TreeSet sorts the ids, so the check does not depend on the order the cards came in.
        assertEquals("[149, 150, 151, 152, 153, 154]", shown.toString()); // every due word; the list's placeholder 00001 is no word
        assertNotNull(sessionColumn("reviewDate", session));
        // Once the deck is done, the activity returns to the main screen.
        assertEquals(NLVDrawer_Main.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Review levels: a full card opens the next card type, a missed negative card floors at -30; the missed-words limit stops the review. */
    @Test
    public void reviewLevelRulesAndTheMissedWordsDialog() {
        SQLiteDatabase db = db();
        // At 90, a +20 would reach 110; the assertions below expect a cap at 100 and
        // proficiencyN2F moving to -2.
        db.execSQL("UPDATE dictionary SET proficiencyF2N=90 WHERE _id=149");
        // Starting from -20, a -20 would give -40; the check below expects -30.
        db.execSQL("UPDATE dictionary SET proficiencyF2N=-20 WHERE _id=150");
        closeDb();
        // With missedPD at 1, the single btnNeznam below is enough to raise the missed-words
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("missedPD", 1).commit();
        // The bundle is built from the session's own reviewIDs, as a start from the main screen
        // would provide, with the screen type added by hand.
        Bundle b = NLV.database.buildReviewBundle(sessionColumn("reviewIDs", session));
        b.putSerializable("screenType", Screen.SCR_PRACTICE_REVIEW);
        NLVDrawer_Practice a = start(b);
        FragmentPractice f = fragment(a);
        a.findViewById(R.id.btnZnam).performClick(); // card 149: 90 + 20
        settle(f);
        assertEquals(100, (int) dictionaryInt("proficiencyF2N", 149));
        assertEquals(-2, (int) dictionaryInt("proficiencyN2F", 149));
        assertEquals(1, (int) dictionaryInt("countZNAM", 149));
        a.findViewById(R.id.btnNeznam).performClick(); // card 150: -20 - 20
        settle(f);
        assertEquals(-30, (int) dictionaryInt("proficiencyF2N", 150));
        assertEquals(1, (int) dictionaryInt("countNEZNAM", 150));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // While the dialog is open, the stage is not yet finished, so the session has no
        // reviewDate.
        assertNull(sessionColumn("reviewDate", session));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button ends the stage; the idle lets the date be written before it is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(sessionColumn("reviewDate", session));
    }

    @Test
    public void missedWordsArePractisedThenTheNewWordsFollow() {
        SQLiteDatabase db = db(); // two words answered "don't know" in today's review
        // Both words count as answered btnNeznam in today's session, so the missed-words screen
        // picks them up.
        db.execSQL("UPDATE dictionary SET lastReviewSession=" + session + ", lastReviewCardType=1, lastReviewResult=-20 WHERE _id IN (149,150)");
        db.execSQL("UPDATE dictionary SET lastReviewCardType=3 WHERE _id=149"); // missed when heard: an audio-only card
        closeDb();
        onlySlots(0);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_MISSED));
        FragmentPractice f = fragment(a);
        // Only the two marked words are practised, and 149 comes first.
        assertEquals(2, f.flashcardAdapter.cardCount());
        assertEquals(149, f.flashcardAdapter.getCurrentFlashcard().cardId);
        // Pages are tagged 0 to 2, and tag 1 holds the view of the card getCurrentFlashcard
        // returns.
        android.view.View card = f.flashcardPager.findViewWithTag(1);
        // Card type 3 hides the card's text and leaves only the audio button.
        assertEquals(android.view.View.INVISIBLE, card.findViewById(R.id.tvCardA_Text).getVisibility());
        // The shadow player must know the data source before play is tapped, or it will not accept
        // it.
        audioFileReady(f.flashcardAdapter.getCurrentFlashcard());
        card.findViewById(R.id.ivAudioOnlyBtn).performClick();
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(FragmentPractice.mediaPlayer).getState());
        for (int i = 0; i < 2; i++) { a.findViewById(R.id.btnSkip).performClick(); settle(f); }
        // Missed-word practice rows are keyed by the screen's code as _id_session, not by today's
        // session id.
        assertNotNull(practiceDate(Screen.SCR_LEARNACTIVITY_MISSED.getCode(), 0));
        assertNotNull(sessionColumn("missedDate", session));
        // After the missed words, the activity moves on to the new-word screen.
        assertEquals(Screen.SCR_LEARN_NEW, a.displayedScreen);
    }

    @Test
    public void recapOfTodaysWordsStartsTheChosenPractices() {
        SQLiteDatabase db = db();
        // Three words count as answered in today's session with result 5, the btnNevim score,
        // which makes checkBoxNEVIM start checked.
        db.execSQL("UPDATE dictionary SET lastReviewSession=" + session + ", lastReviewResult=5 WHERE _id IN (149,150,151)");
        closeDb();
        NLVDrawer_Practice a = start(screen(Screen.SCR_RECAP));
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.checkBoxNEVIM)).isChecked());
        a.findViewById(R.id.buttonRecapNext).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(((android.widget.CheckBox) a.findViewById(R.id.CheckBoxA)).isChecked()); // recap defaults: browse and multiple choice
        a.findViewById(R.id.buttonPracticeNext).performClick();
        ShadowLooper.idleMainLooper();
        FragmentPractice f = fragment(a);
        assertTrue(f instanceof FragmentPracticeP0);
        // The browse stage gets exactly the three words answered today.
        assertEquals(3, f.flashcardAdapter.cardCount());
    }

    @Test
    public void lessonPractisesItsWords() {
        SQLiteDatabase db = db();
        // A lesson is a session row holding its words as seven-digit, zero-padded ids joined by
        // commas.
        db.execSQL("INSERT INTO session (_id, lesson_name, practiceIDs) VALUES (20, 'Colours', '0000010,0000011,0000012')");
        closeDb();
        Bundle b = screen(Screen.SCR_LEARNACTIVITY_LESSON);
        // practiceSessionID selects the lesson, and its id then keys the practice rows, as the
        // check for session 20 below shows.
        b.putLong("practiceSessionID", 20);
        NLVDrawer_Practice a = start(b);
        a.findViewById(R.id.buttonPracticeNext).performClick();
        ShadowLooper.idleMainLooper();
        FragmentPractice f = fragment(a);
        assertTrue(f instanceof FragmentPracticeP0);
        assertEquals(3, f.flashcardAdapter.cardCount());
        for (int i = 0; i < 3; i++) { a.findViewById(R.id.btnSkip).performClick(); settle(f); }
        assertNotNull(practiceDate(20, 0));
        assertTrue(fragment(a) instanceof FragmentPracticeP4);
    }

    @Test
    public void spellingInItsThreeKinds() {
        onlySlots(1);
        // The hangman line before any right letter, by kind: kind 0 shows one dash per letter of
        // "and", kinds 1 and 2 show nothing.
        String[] before = {"---", "", ""};
        NLVDrawer_Practice a = null;
        for (int kind = 0; kind < 3; kind++) {
            // P1practiceType picks the spelling kind before each start.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("P1practiceType", kind).commit();
            // Reset between passes, so each kind again opens on "and".
            NLV.database.resetPracticeDetails(session);
            a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
            FragmentPractice f = fragment(a);
            assertTrue(f instanceof FragmentPracticeP1);
            Flashcard c = f.flashcardAdapter.getCurrentFlashcard();
            android.widget.EditText input = (android.widget.EditText) a.findViewById(R.id.editTextHangman);
            android.widget.TextView shown = (android.widget.TextView) a.findViewById(R.id.textViewHangman);
            assertEquals("and", c.foreignText);
            assertEquals(before[kind], shown.getText().toString());
            input.append("x");
            // A letter that is not in the word leaves the line unchanged.
            assertEquals(before[kind], shown.getText().toString());
            input.append("n");
            input.append("a");
            if (kind == 1) input.append("n"); // spelling out goes letter by letter
            input.append("d");
            assertEquals("and", shown.getText().toString());
            // Solving the word also counts it as completed.
            assertEquals(4, c.displayMode); // solved
            assertEquals(1, f.flashcardAdapter.completedCount());
        }
        for (int kind : new int[]{1, 0}) { // "switch game" steps back through the kinds; a solved word gives way to the next
            a.onOptionsItemSelected(new RoboMenuItem(R.id.menuSwitchGame));
            settle(fragment(a));
            assertEquals(kind, PreferenceManager.getDefaultSharedPreferences(app).getInt("P1practiceType", -1));
        }
        // The next word, "in", is shown in kind 0 with one dash per letter.
        assertEquals("in", fragment(a).flashcardAdapter.getCurrentFlashcard().foreignText);
        assertEquals("--", ((android.widget.TextView) a.findViewById(R.id.textViewHangman)).getText().toString());
    }

    @Test
    public void progressiveLevelsGrowTheSet() {
        onlySlots(2);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        assertTrue(f instanceof FragmentPracticeP2);
        java.util.List<Integer> sizes = new java.util.ArrayList<>();
        // Twelve taps on btnNext; a count is recorded only when it differs from the last one
        // recorded, so sizes traces how the deck grew.
        for (int i = 0; i < 12; i++) {
            int n = f.flashcardAdapter.cardCount();
            if (sizes.isEmpty() || sizes.get(sizes.size() - 1) != n) sizes.add(n);
            a.findViewById(R.id.btnNext).performClick();
            settle(f);
        }
        // The set grows from 2 to 4 cards, then to all five words.
        assertEquals(java.util.Arrays.asList(2, 4, 5), sizes);
        // Skips stop as soon as the activity swaps the fragment, with at most five taps.
        for (int i = 0; i < 5 && fragment(a) == f; i++) { a.findViewById(R.id.btnSkip).performClick(); settle(f); }
        assertNotNull(practiceDate(session, 2));
    }

    @Test
    public void scrollAndPeekSwipeUndoAndReorder() {
        onlySlots(3);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler_view);
        FragmentPracticeP3.CardAdapter cards = (FragmentPracticeP3.CardAdapter) list.getAdapter();
        // The list's adapter holds one row per word plus the closing row.
        assertEquals(6, cards.getItemCount()); // five words and the closing row
        // menuIs also taps Help, which starts the help activity without leaving this screen.
        menuIs(a, "Show or hide translations;Finish practice;Help;");
        a.onOptionsItemSelected(a.menu.findItem(R.id.menuShowHideCardB));
        ShadowLooper.idleMainLooper();
        // displayMode 0 on the first card is what the menu toggle sets here.
        assertEquals(0, cards.cards.get(0).displayMode); // the translations shown
        String first = text(list, 0), second = text(list, 1);
        // Moving row 0 to 1 swaps the first two rows, as the text checks show.
        cards.onItemMove(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(second, text(list, 0));
        assertEquals(first, text(list, 1));
        // Dismissing a row removes it from the adapter and offers an undo in a snackbar.
        cards.onItemDismiss(0); // swipe: "I know it"
        ShadowLooper.idleMainLooper();
        assertEquals(5, cards.getItemCount());
        // The undo puts the row back, bringing the count to six again.
        a.findViewById(R.id.snackbar_action).performClick(); // undo
        ShadowLooper.idleMainLooper();
        assertEquals(6, cards.getItemCount());
        cards.onItemDismiss(0);
        ShadowLooper.idleMainLooper();
        // Tapping the closing row, the last adapter position, concludes the stage.
        list.findViewHolderForAdapterPosition(cards.getItemCount() - 1).itemView.findViewById(R.id.flashcardCustomLineItem).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(practiceDate(session, 3));
        assertEquals(Screen.SCR_RECAP, a.displayedScreen); // no other practice enabled: the new words are concluded
        // The practice is run again and ended from the menu instead of the closing row.
        finishFromTheMenu(3);
    }

    /** The stage's menu holds just these items; Help opens the help screen. */
    static void menuIs(NLVDrawer_Practice a, String titles) {
        String shown = "";
        // Every title is followed by ";", so titles has to end with one as well and list the items
        // in menu order.
        for (int i = 0; i < a.menu.size(); i++) shown += a.menu.getItem(i).getTitle() + ";";
        assertEquals(titles, shown);
        a.onOptionsItemSelected(a.menu.findItem(R.id.menuHelp));
        assertEquals(NLVABar_Help.class.getName(), Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The practice run again, ended from its menu's "Finish practice". */
    void finishFromTheMenu(int slot) {
        NLV.database.resetPracticeDetails(session);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        // Concluding from the menu, with no card answered, still dates the slot and moves on to
        // the recap screen. Both callers enable this slot alone.
        a.onOptionsItemSelected(a.menu.findItem(R.id.menuConcludePractice));
        ShadowLooper.idleMainLooper();
        assertNotNull(practiceDate(session, slot));
        assertEquals(Screen.SCR_RECAP, a.displayedScreen);
    }

    @Test
    public void multipleChoicePausesAfterAWrongAnswer() {
        onlySlots(4);
        // Sound effects are switched on so that the wrong answer runs with them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("soundEffects", true).commit();
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        Flashcard c = f.flashcardAdapter.getCurrentFlashcard();
        {
            // The four answer fields follow answer order, so correctAnswerIndex picks the field
            // showing the right answer.
            android.widget.TextView correct = (android.widget.TextView) f.flashcardPager.findViewWithTag(1).findViewById(new int[]{R.id.answerTXT0, R.id.answerTXT1, R.id.answerTXT2, R.id.answerTXT3}[c.correctAnswerIndex]);
            // contains, not equals: the option shows text found within the card's native text.
            assertTrue(c.nativePrimaryText.contains(correct.getText()));
        }
        // The next option round the four is always wrong; a right answer at 3 gives 0.
        answer(f, (c.correctAnswerIndex + 1) % 4);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.rlSwipe2Next).getVisibility()); // paused
        // While paused, the same card stays current.
        assertEquals(c, f.flashcardAdapter.getCurrentFlashcard());
        // Five seconds of looper time let the pause run out.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        settle(f);
        assertTrue(c != f.flashcardAdapter.getCurrentFlashcard());
        // A wrongly answered card still counts as completed once the pause has passed.
        assertEquals(1, f.flashcardAdapter.completedCount());
    }

    /** Tap a foreign card, then the native card of its row-to-be; plain mix & match checks the full board, the sticky kind each pair. */
    @Test
    public void mixAndMatchPairsTheWordsAndConcludes() {
        int[] foreign = new int[10], natives = new int[10];
        for (int i = 0; i < 10; i++) {
            // The ten buttons of each column are resolved by name, so rows can be addressed by
            // index.
            foreign[i] = app.getResources().getIdentifier("btnF0" + i, "id", app.getPackageName());
            natives[i] = app.getResources().getIdentifier("btnN0" + i, "id", app.getPackageName());
        }
        for (int slot : new int[]{5, 6}) {
            onlySlots(slot);
            NLV.database.resetPracticeDetails(session);
            // The flag and learnPD are changed before prepareNewIds, so the new ids are drawn with
            // the larger count.
            if (slot == 6) { // twelve words: more than the screen's eight rows, so two rounds
                PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("learnPD", 12).commit();
                NLV.database.prepareNewIds();
            }
            NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
            menuIs(a, "Finish practice;Help;");
            // Rounds go on while a mix & match stage is shown, with at most three.
            for (int round = 0; round < 3 && a.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPracticeP56; round++) {
                int n = 0;
                while (n < 10 && a.findViewById(foreign[n]).getVisibility() == android.view.View.VISIBLE) n++;
                // Slot 5 shows the five words; slot 6 splits its twelve into rounds of 8 and 4.
                assertEquals(slot == 5 ? 5 : round == 0 ? 8 : 4, n);
                String[] words = new String[n];
                // home[i] is the native row whose text is one of word i's translations. Both sides
                // are wrapped in ";" so that only a whole translation matches, not a piece of a
                // longer one; with no match, home[i] stays 0.
                int[] home = new int[n]; // the row of each word's translation
                for (int i = 0; i < n; i++) {
                    words[i] = ((android.widget.Button) a.findViewById(foreign[i])).getText().toString();
                    for (int j = 0; j < n; j++)
                        if ((";" + translations(words[i]) + ";").contains(";" + ((android.widget.Button) a.findViewById(natives[j])).getText() + ";")) home[i] = j;
                }
                // Word 0 is paired with word 1's translation.
                match(a, foreign, words[0], natives[home[1]]); // a wrong pair
                if (slot == 5) { // the pairs are checked once the board is full: the wrong ones turn back
                    // The other words are paired correctly, so that the board is full after the
                    // last wrong pair below.
                    for (int i = 2; i < n; i++) match(a, foreign, words[i], natives[home[i]]);
                    // The last pair is also wrong; with the board full, the pairs are checked and
                    // the S01 toast is shown.
                    match(a, foreign, words[1], natives[home[0]]);
                    assertEquals(app.getString(R.string.practiceP56S01), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                }
                // A right pair moves the foreign word into its translation's row, so row home[i]
                // turns green; each word whose row is not green yet is paired again.
                for (int i = 0; i < n; i++)
                    if (Shadows.shadowOf(a.findViewById(foreign[home[i]]).getBackground()).getCreatedFromResId() != R.drawable.flashcard_green_right)
                        match(a, foreign, words[i], natives[home[i]]);
                // Each word ends up in its translation's row.
                for (int i = 0; i < n; i++) assertEquals(words[i], ((android.widget.Button) a.findViewById(foreign[home[i]])).getText().toString());
                assertEquals(app.getString(R.string.practiceP56S02), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                // No date is written before the last round ends; with slot 5, that happens on the
                // tap below.
                if (round == 0) assertNull(practiceDate(session, slot));
                a.findViewById(R.id.RelativeLayoutP56).performClick(); // the next tap ends the round
                ShadowLooper.idleMainLooper();
                // Completed ids are written as a comma before each seven-digit id. After round one
                // of slot 6, these are the eight words of the first board.
                if (slot == 6 && round == 0) assertEquals(",0000002,0000003,0000004,0000005,0000006,0000007,0000008,0000009", completedIds(session, slot)); // by _id: "be" (155) comes last
            }
            assertNotNull(practiceDate(session, slot));
            assertEquals(Screen.SCR_RECAP, a.displayedScreen);
        }
        // The run is repeated for slot 6 and ended from the menu.
        finishFromTheMenu(6);
    }

    @Test
    public void menuActionsReshuffleIKnowItWithUndoAndConclude() {
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuReshuffleCards));
        settle(f);
        // Reshuffling keeps all five cards.
        assertEquals(5, f.flashcardAdapter.cardCount());
        Flashcard known = f.flashcardAdapter.getCurrentFlashcard();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuIKnowIt));
        settle(f);
        assertEquals(100, (int) dictionaryInt("proficiencyN2F", known.cardId));
        assertEquals(1, f.flashcardAdapter.completedCount());
        a.findViewById(R.id.snackbar_action).performClick(); // undo
        ShadowLooper.idleMainLooper();
        // The undo restores the level the card was loaded with, proficiencies[2]; the deck then
        // holds four cards.
        assertEquals(known.proficiencies[2], (int) dictionaryInt("proficiencyN2F", known.cardId));
        assertEquals(4, f.flashcardAdapter.cardCount());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menuConcludePractice));
        ShadowLooper.idleMainLooper();
        // Concluding from the menu dates the browse stage and moves on to multiple choice.
        assertNotNull(practiceDate(session, 0));
        assertTrue(fragment(a) instanceof FragmentPracticeP4);
    }

    /** The lexicon pane under the card shows the card's word: a cached page, else the lexicon's web page; the menu opens the word's lexicons. */
    @Test
    public void lexiconPaneAndMenuShowTheCurrentWord() {
        NLV.maxSessionMinutes = 20; // the free version's lexicon page allowance, as a fresh app process starts with it
        SQLiteDatabase db = db();
        // Only "in", dictionary id 3, has a cached lexicon page, for source 1.
        db.execSQL("INSERT INTO lexiconcache (_id_dictionary, foreignTXT, source, partOfSpeech, lexiconHTML, dateCreated) VALUES (3, 'in', 1, 'preposition', '<p>in: cached</p>', '2024-01-01')");
        closeDb();
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        assertEquals("and", f.flashcardAdapter.getCurrentFlashcard().foreignText);
        // With no cached page, the pane loads the lexicon's URL, built from the word and its part
        // of speech.
        assertEquals("https://" + NLV.serverHost + "/wordnet/define_html.php?word=and&pos=conjunction", Shadows.shadowOf(lexiconPage(f)).getLastLoadedUrl());
        a.findViewById(R.id.btnSkip).performClick();
        settle(f);
        assertEquals("in", f.flashcardAdapter.getCurrentFlashcard().foreignText);
        // With a cached page, the pane shows the stored HTML through loadDataWithBaseURL, not
        // through a URL.
        assertTrue(Shadows.shadowOf(lexiconPage(f)).getLastLoadDataWithBaseURL().data.contains("<p>in: cached</p>"));
        for (int source : new int[]{1, 2}) {
            // Each lexicon menu item starts the lexicon activity with the current word and its
            // source number, 1 or 2.
            a.onOptionsItemSelected(new RoboMenuItem(source == 1 ? R.id.menuWordNet : R.id.menuSeznamCZ));
            Intent lexicon = Shadows.shadowOf(a).getNextStartedActivity();
            assertEquals(NLVABar_Lexicon.class.getName(), lexicon.getComponent().getClassName());
            assertEquals("in", lexicon.getStringExtra("word"));
            assertEquals(source, lexicon.getIntExtra("source", 0));
        }
    }

    /** The web view of the lexicon pager's shown page. */
    static android.webkit.WebView lexiconPage(FragmentPractice f) {
        android.support.v4.view.ViewPager pager = f.lexiconFragment.viewPager;
        // The adapter is asked for the page fragment at the current item; the cast assumes the
        // pages are fragments.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return (android.webkit.WebView) page.getView().findViewById(R.id.webViewLexicon);
    }

    @Test
    public void progressIsSavedOnPause() {
        Intent intent = new Intent(app, NLVDrawer_Practice.class).putExtras(screen(Screen.SCR_LEARNACTIVITY_NEW));
        // The controller is kept, since the test must drive pause itself.
        ActivityController<NLVDrawer_Practice> c = Robolectric.buildActivity(NLVDrawer_Practice.class, intent).setup();
        ShadowLooper.idleMainLooper();
        FragmentPractice f = fragment(c.get());
        int id = f.flashcardAdapter.getCurrentFlashcard().cardId;
        c.get().findViewById(R.id.btnSkip).performClick();
        settle(f);
        // Pausing writes the progress so far to the practice row.
        c.pause();
        // One skipped card gives a single entry: a comma, then the id padded to seven digits, so
        // id 12 gives ",0000012".
        assertEquals("," + String.format("%07d", id), completedIds(session, 0));
    }

    @Test
    public void reviewCardCountsDownAndPlaysItsAudio() {
        Bundle b = NLV.database.buildReviewBundle(sessionColumn("reviewIDs", session));
        b.putSerializable("screenType", Screen.SCR_PRACTICE_REVIEW);
        NLVDrawer_Practice a = start(b);
        FragmentPractice f = fragment(a);
        // The card pager holds three pages, and each one carries its index as a tag.
        assertEquals(3, ((android.support.v4.view.PagerAdapter) f.flashcardPager.getAdapter()).getCount());
        for (int page = 0; page < 3; page++) assertNotNull(f.flashcardPager.findViewWithTag(page));
        // The counter is started on page 1, the current card.
        f.flashcardPager.setTimerLayout(1, android.view.View.VISIBLE);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Flashcard c = f.flashcardAdapter.getCurrentFlashcard();
        // After 100 ms of looper time the card's counter shows "2".
        assertEquals("2", c.counterText.getText().toString());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        // Once the count has run out, the action buttons are shown.
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.flActionButtonsInflated).getVisibility());
        audioFileReady(c);
        // The fab plays the current card's audio, so its file has to be registered first.
        a.findViewById(R.id.fab).performClick();
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, Shadows.shadowOf(FragmentPractice.mediaPlayer).getState());
    }

    /** Words completed in an earlier, unfinished run of the practice are left out but count as done. */
    @Test
    public void wordsDoneInAnEarlierRunCountAsDone() {
        // prepareNewIds refills the session's practiceIDs, which are read below.
        NLV.database.prepareNewIds();
        String ids = sessionColumn("practiceIDs", session);
        SQLiteDatabase db = db();
        // practiceIDs joins seven-digit ids with commas and has no leading comma, so 15 characters
        // (7 + 1 + 7) are exactly the first two ids. The NULL date marks that earlier run as
        // unfinished.
        db.execSQL("INSERT INTO practice (_id_session, practiceType, practiceDate, practiceCompletedIDs) VALUES (" + session + ", 0, NULL, '" + ids.substring(0, 15) + "')");
        closeDb();
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        // Five words less the two already done leave three cards.
        assertEquals(3, f.flashcardAdapter.cardCount());
        // The progress bar counts the earlier two as done, out of five.
        assertEquals("2", ((android.widget.TextView) a.findViewById(R.id.tvPBprogress)).getText().toString());
        assertEquals("5", ((android.widget.TextView) a.findViewById(R.id.tvPBmax)).getText().toString());
        a.findViewById(R.id.btnSkip).performClick();
        settle(f);
        // A skip adds one to the carried-over count.
        assertEquals("3", ((android.widget.TextView) a.findViewById(R.id.tvPBprogress)).getText().toString());
    }

    /**
     * Multiple choice: a tap on a right-answered card as it slides away shows the swipe bar, whose
     * progress bar skips ahead with no pause running; a second wrong answer in a pause restarts it,
     * so the pause passes on one card only.
     */
    @Test
    public void multipleChoiceProgressBarAndASecondAnswerInThePause() {
        onlySlots(4);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPractice f = fragment(a);
        Flashcard first = f.flashcardAdapter.getCurrentFlashcard();
        answer(f, first.correctAnswerIndex);
        // The tap lands on the card while it slides away after the right answer.
        tap(f.flashcardPager.findViewWithTag(1).findViewById(R.id.scrollFlashcard));
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.rlSwipe2Next).getVisibility());
        // A tap on the progress bar moves on at once when no pause is running.
        a.findViewById(R.id.progressBarP4).performClick();
        settle(f);
        // third is the card to the right of the new current one, which the single-card move should
        // reach.
        Flashcard second = f.flashcardAdapter.getCurrentFlashcard(), third = f.flashcardAdapter.getRightFlashcard();
        assertTrue(second != first);
        // The next option round the four is wrong; the image view is tapped here, not the answer
        // button.
        android.view.View wrong = f.flashcardPager.findViewWithTag(1).findViewById(new int[]{R.id.ivAnswer0, R.id.ivAnswer1, R.id.ivAnswer2, R.id.ivAnswer3}[(second.correctAnswerIndex + 1) % 4]);
        wrong.performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // A second wrong answer two seconds into the pause starts it over.
        wrong.performClick(); // again, while the pause runs
        ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle(f);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        settle(f);
        // After both waits, the pager has moved on by exactly one card.
        assertEquals(third, f.flashcardAdapter.getCurrentFlashcard());
    }

    /** Scroll & peek: the undo of a card swiped before two others (its bar not yet gone) puts it back before the closing row. */
    @Test
    public void scrollAndPeekUndoAfterLaterSwipes() {
        onlySlots(3);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        FragmentPracticeP3.CardAdapter cards = (FragmentPracticeP3.CardAdapter) ((android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter();
        // Five words sit at positions 0 to 4, and the closing row at 5.
        Flashcard last = cards.cards.get(4);
        cards.onItemDismiss(4);
        ShadowLooper.idleMainLooper();
        // The undo view is taken while the first dismissal's snackbar is shown, before two more
        // dismissals follow.
        android.view.View undo = a.findViewById(R.id.snackbar_action);
        cards.onItemDismiss(3);
        cards.onItemDismiss(2);
        undo.performClick();
        ShadowLooper.idleMainLooper();
        // Two words and the closing row remain, plus the restored card.
        assertEquals(4, cards.getItemCount());
        assertEquals(last, cards.cards.get(2));
        // displayMode 15 marks the closing row, which stays last.
        assertEquals(15, cards.cards.get(3).displayMode); // the closing row
    }

    /** Mix & match: a tap on a card already paired leaves it shown. */
    @Test
    public void mixAndMatchATapOnAPairedCardLeavesItShown() {
        onlySlots(5);
        NLVDrawer_Practice a = start(screen(Screen.SCR_LEARNACTIVITY_NEW));
        tap(a.findViewById(R.id.btnF00));
        tap(a.findViewById(R.id.btnN00)); // paired: blue until the board is full
        for (int id : new int[]{R.id.btnF00, R.id.btnN00}) {
            tap(a.findViewById(id));
            // The tap must not hide a card that has already been paired.
            assertEquals(android.view.View.VISIBLE, a.findViewById(id).getVisibility());
        }
    }

    /** The card's audio file, downloaded into the audio folder. */
    static void audioFileReady(Flashcard c) {
        // MediaInfo(500, 0) gives a 500 ms clip that is ready at once. The data source is the
        // audio folder plus the card's sound file, so the path must match the one the player is
        // given.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(NLV.getAudioDirectory() + c.soundFile), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        // The card is flagged as downloaded as well as registered with the shadow player.
        c.audioDownloaded = true;
    }

    void answer(FragmentPractice f, int option) {
        // option must be 0 to 3, the four answer buttons in order; anything else throws
        // ArrayIndexOutOfBoundsException.
        f.rootView.findViewById(new int[]{R.id.buttonAnswer0, R.id.buttonAnswer1, R.id.buttonAnswer2, R.id.buttonAnswer3}[option]).performClick();
    }

    /** Taps (touch down and up) the foreign card showing the word, then the given native card. */
    static void match(NLVDrawer_Practice a, int[] foreign, String word, int nativeCard) {
        // Only the first foreign button with exactly this text is tapped. If none shows the word,
        // just the native card is tapped.
        for (int id : foreign)
            if (((android.widget.Button) a.findViewById(id)).getText().toString().equals(word)) { tap(a.findViewById(id)); break; }
        tap(a.findViewById(nativeCard));
    }

    static void tap(android.view.View v) {
        // A down and an up at (5, 5) go through dispatchTouchEvent, so touch listeners see the
        // gesture; performClick would skip them.
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 5, 5, 0));
        // The idle lets whatever the touch posted finish before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    String translations(String word) {
        SQLiteDatabase db = db();
        // All native texts of the foreign word are joined with ";". With no matching word,
        // group_concat still gives one row holding NULL, so null is returned.
        try (Cursor c = db.rawQuery("SELECT group_concat(nativePrimaryTXT, ';') FROM dictionary WHERE foreignTXT=?", new String[]{word})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            closeDb();
        }
    }

    static String text(android.support.v7.widget.RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
        // position has to be on screen.
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvCardA_Text)).getText().toString();
    }

    String practiceDate(long sessionId, int type) {
        return practiceColumn("practiceDate", sessionId, type);
    }

    String completedIds(long sessionId, int type) {
        return practiceColumn("practiceCompletedIDs", sessionId, type);
    }

    String practiceColumn(String column, long sessionId, int type) {
        SQLiteDatabase db = db();
        // The column name is concatenated into the SQL, while the ids are bound. The first row's
        // value is returned; null means no row or a NULL column.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM practice WHERE _id_session=? AND practiceType=?", new String[]{"" + sessionId, "" + type})) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            closeDb();
        }
    }

    Integer dictionaryInt(String column, int id) {
        SQLiteDatabase db = db();
        // Returns null when there is no such row or its value is NULL; callers that cast to int
        // then throw NullPointerException.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM dictionary WHERE _id=" + id, null)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : null;
        } finally {
            closeDb();
        }
    }

    String sessionColumn(String column, long id) {
        SQLiteDatabase db = db();
        // Same pattern for the session table: null covers both a missing row and a NULL column,
        // such as a stage not finished yet.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM session WHERE _id=" + id, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            closeDb();
        }
    }

    /** Lets the card pager's swipe run to its end, as the screen's drawing would. */
    static void settle(FragmentPractice f) {
        // Thirty steps of 50 ms give 1.5 s of looper time. Nothing is drawn under Robolectric, so
        // computeScroll is called by hand to advance the pager's scroll; fragments without a pager
        // are skipped.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (f.flashcardPager != null) f.flashcardPager.computeScroll();
        }
        // A last idle runs whatever the final scroll step posted.
        ShadowLooper.idleMainLooper();
    }
}
