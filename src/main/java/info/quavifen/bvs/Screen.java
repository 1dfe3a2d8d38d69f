/*
 * Maps each app screen, practice mode, lesson flow and help page to a numeric code, a page path
 * and a title string resource. Codes are not unique: navigation, practice and learn-activity
 * constants reuse 0 to 7, and whole groups share 50 or 60, so a code alone cannot identify a
 * constant. getTitle turns the resource into display text. fromPracticeIndex converts a practice
 * index back into one of the practice constants.
 */
package info.quavifen.bvs;

public enum Screen {
    //codes related to navigation Drawer
    SCR_REVIEW(0, "/practice_review.html",R.string.screenTitleS00),
    SCR_LEARN_MISSED(1, "/activity_missed.html",R.string.screenTitleS01),
    SCR_LEARN_NEW(2, "/activity_new.html",R.string.screenTitleS02),
    SCR_RECAP(3, "/activity_recap.html", R.string.screenTitleS03),
    SCR_LESSONS(4, "/mylessons.html", R.string.menuNavigationDrawer04),
    SCR_LESSONS_NEW(5, "/mylessons_t04.html", R.string.menuNavigationDrawer05),
    SCR_SEARCH_DICTIONARY(6,"/my_vocabulary.html", R.string.menuNavigationDrawer06),
    SCR_STATISTICS(7, "/statistics.html", R.string.menuNavigationDrawer07),
    SCR_SETTINGS(8, "/preferences.html", R.string.menuNavigationDrawer08),
    SCR_HELP(9, "/index.html", R.string.menuNavigationDrawer09),
    SCR_ABOUT(10, "/about.html", R.string.menuNavigationDrawer10),
    //codes related to Activity navigation
    SCR_LOADING(11, "", R.string.screenTitleS11),
    SCR_INSTALL_WIZARD(12, "/wizard.html", R.string.screenTitle),
    SCR_CREATE_NEW_LESSON(13, "", R.string.screenTitle),

    SCR_HIDDEN_OPTIONS(14, "", R.string.screenTitle),
    SCR_PRACTICEINTRO(15, "", R.string.screenTitle),
    SCR_MAIN_CONSTRUCTED(16, "", R.string.screenTitle),
    SCR_SETTINGS_LESSON(17, "", R.string.screenTitle),
    SCR_SETTINGS_HIDDEN(18, "", R.string.screenTitle),
    SCR_ERROR(19, "/error_e01.html", R.string.screenTitle),

    //Codes related to practice modes
    SCR_PRACTICE_BROWSE_ONLY(0, "/practice_browse.html", R.string.screenTitleS20),
    SCR_PRACTICE_SPELL_3G(1, "/practice_hangman.html", R.string.screenTitleS21),
    SCR_PRACTICE_SPELL_HANGMAN(1, "/practice_hangman.html", R.string.screenTitle),
    SCR_PRACTICE_SPELL_SPELLOUT(1, "/practice_spellout.html", R.string.screenTitle),
    SCR_PRACTICE_SPELL_SPELLRANDOM(1, "/practice_spellrandom.html", R.string.screenTitle),
    SCR_PRACTICE_PROGRESSIVE(2, "/practice_progressive.html", R.string.screenTitleS22),
    SCR_PRACTICE_SCROLL_N_PEEK(3, "/practice_scroll_n_peek.html", R.string.screenTitleS23),
    SCR_PRACTICE_MULTIPLE_CHOICE(4, "/practice_mchoice.html", R.string.screenTitleS24),
    SCR_PRACTICE_MIX_N_MATCH(5, "/practice_mix_n_match.html", R.string.screenTitleS25),
    /**
     * The sticky variant reuses the plain mix-and-match page and is told apart only by code 6 and
     * its title.
     */
    SCR_PRACTICE_MIX_N_MATCH_STICKY(6, "/practice_mix_n_match.html", R.string.screenTitleS26),
    SCR_PRACTICE_REVIEW(7, "/practice_review.html", R.string.screenTitleS27),

    SCR_PRACTICE_EDIT_FLASHCARD(31,"", R.string.screenTitleS31),
    //codes related to Learn Activity Core
    SCR_LEARNACTIVITY_MISSED(1,"", R.string.screenTitleS01),
    SCR_LEARNACTIVITY_NEW(2,"", R.string.screenTitleS02),
    SCR_LEARNACTIVITY_LESSON(4,"", R.string.menuNavigationDrawer04),
    SCR_AUTOSTART_LESSON(4,"", R.string.menuNavigationDrawer04),
    SCR_LEARNACTIVITY_RECAP(3,"", R.string.screenTitleS03),
    SCR_AUTOSTART_RECAP(3,"", R.string.screenTitleS03),
    SCR_LEARNACTIVITY_OTHER(5,"", R.string.screenTitle),


    /**
     * Every fragment and lesson-management constant shares code 50 and an empty path, so only the
     * constant itself tells them apart.
     */
    FSCR_LESSONS_LIST_LSSNnCHNL_DB(50,"", R.string.screenTitle),
    FSCR_LESSONS_LIST_CHANNEL_DB(50,"", R.string.screenTitle),
    FSCR_LESSONS_LIST_LSSNnCHNL_PRVT_WEB(50,"", R.string.screenTitle),
    FSCR_LESSONS_LIST_LSSNnCHNL_PBLC_WEB(50,"", R.string.screenTitle),
    FSCR_LESSONS_LIST_CHANNEL_PRVT_WEB(50,"", R.string.screenTitle),
    FSCR_LESSONS_LIST_CHANNEL_PBLC_WEB(50,"", R.string.screenTitle),
    FSCR_LESSONS_EDIT(50,"", R.string.screenTitle),
    FSCR_LESSONS_DETAIL_DB(50,"", R.string.screenTitle),
    FSCR_LESSONS_DETAIL_WEB(50,"", R.string.screenTitle),

    MYLESSON_DWNLD_ALL(50,"", R.string.screenTitle),
    MYLESSON_DWNLD_LESSON(50,"", R.string.screenTitle),
    MYLESSON_EDITLESSON(50,"", R.string.screenTitle),
    MYLESSON_CREATE_FROM_CLIPBOARD(50,"", R.string.screenTitle),
    MYLESSON_NEW_CREATE(50,"", R.string.screenTitle),
    MYLESSON_NEW_IMPORT_XLS(50,"", R.string.screenTitle),
    MYLESSON_NEW_WEB(50,"", R.string.screenTitle),


    MYLESSON_WEB_REOPEN(50,"", R.string.screenTitle),
    MYLESSON_NEW_IMPORT_XLS_FROM_PHONE(50,"", R.string.screenTitle),
    MYLESSON_NEW_IMPORT_XLS_FROM_COMPUTER(50,"", R.string.screenTitle),
    MYLESSON_NEW_IMPORT_XLS_DWNLD_TEMPLATE(50,"", R.string.screenTitle),

    //codes related to help files

    HELP_ABOUT(60,"/about.html", R.string.screenTitle),
    HELP_BEST_PRACTICES(60,"/best_practices.html", R.string.screenTitle),
    HELP_MY_VOCABULARY(60,"/my_vocabulary.html", R.string.screenTitle),
    HELP_FIRST_LAUNCH(60,"/first_launch.html", R.string.screenTitle),
    HELP_FLASHCARD(60,"/flashcard.html", R.string.screenTitle),
    HELP_MAIN(60,"/help_main.html", R.string.screenTitle),
    HELP_INTRO(60,"/intro.html", R.string.screenTitle),
    HELP_INTRO_PAID(60,"/intro_paid.html", R.string.screenTitle),

    HELP_PREFERENCES(60,"/preferences.html", R.string.screenTitle),
    HELP_PROFICIENCY(60,"/proficiency.html", R.string.screenTitle),
    HELP_STATISTICS(60,"/statistics.html", R.string.screenTitle),
    HELP_WIZARD(60,"/wizard.html", R.string.screenTitle),

    HELP_FLASHCARD_EDIT(60,"/flashcard_edit.html", R.string.screenTitle),
    /**
     * Unlike the other help entries, these two hold a full asset URL rather than a relative path,
     * and both point to the same page.
     */
    HELP_WORDNET(60,"file:///android_asset/help/wordnet.html", R.string.screenTitle),
    HELP_LEXICON(60,"file:///android_asset/help/wordnet.html", R.string.screenTitle),

    HELP_MYLESSON(60,"/mylessons.html", R.string.screenTitle),
    //codes related to mylessons t01-t04
    HELP_ACTIVITY_MYLESSONS_T01(60,"/mylessons_t12.html", R.string.screenTitle),
    HELP_ACTIVITY_MYLESSONS_T02(60,"/mylessons_t12.html", R.string.screenTitle),
    HELP_ACTIVITY_MYLESSONS_T03(60,"/mylessons_t03.html", R.string.screenTitle),
    HELP_ACTIVITY_MYLESSONS_T04(60,"/mylessons_t04.html", R.string.screenTitle),

    HELP_MYLESSONS_INTRO(60,"/mylessons_intro.html", R.string.screenTitle),
    HELP_MYLESSONS_CLEAN_UP(60,"/mylessons_clean_up.html", R.string.screenTitle),
    HELP_PRACTICETYPES(60,"/practicetypes.html", R.string.screenTitle),
    HELP_ACTIVITY_MYLESSONS(60,"/practice_mylessons.html", R.string.screenTitle),

    ERROR_E01(60,"/error_e01.html", R.string.screenTitle),
    HELP_DICTIONARY(60,"/dictionary.html", R.string.screenTitle),


    HELP_INDEX(60,"/index.html", R.string.screenTitle),
    HELP_TEST_LOCALHOST(60,"", R.string.screenTitle);


    /**
     * The three fields are written only by the constructor and have no setters.
     */
    private int code;
    /**
     * Either "", a path starting with "/", or a full file URL.
     */
    private String path;
    /**
     * R.string.screenTitle here serves as a marker for "no own title" and is checked by getTitle.
     */
    private int titleRes;

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        // screens without a dedicated title resource get a generic one
        if (titleRes == R.string.screenTitle) {
            // The enum does not override toString, so this appends the constant name, e.g. "Screen
            // #SCR_LOADING".
            return "Screen #" + this;
        } else {
            // Needs the context returned by NLV.getAppContext() to be available when the title is
            // requested.
            return NLV.getAppContext().getString(titleRes);
        }
    }

    /**
     * Index 1 always yields SCR_PRACTICE_SPELL_3G, never the other spell variants with code 1; for
     * 0 to 6 the returned constant's code equals the index.
     */
    public static Screen fromPracticeIndex(int index) {
        switch (index) {
            case 0: return SCR_PRACTICE_BROWSE_ONLY;
            case 1: return SCR_PRACTICE_SPELL_3G;
            case 2: return SCR_PRACTICE_PROGRESSIVE;
            case 3: return SCR_PRACTICE_SCROLL_N_PEEK;
            case 4: return SCR_PRACTICE_MULTIPLE_CHOICE;
            case 5: return SCR_PRACTICE_MIX_N_MATCH;
            case 6: return SCR_PRACTICE_MIX_N_MATCH_STICKY;
            // Any index outside 0 to 6, including 7, negatives and large values, falls back to
            // SCR_PRACTICE_REVIEW.
            default: return SCR_PRACTICE_REVIEW;
        }
    }

    /**
     * Enum constructors are private in any case; each constant above passes its code, path and
     * title resource in that order.
     */
    private Screen(int code, String path, int titleRes) {
        this.code = code;
        this.path = path;
        this.titleRes = titleRes;
    }
}
