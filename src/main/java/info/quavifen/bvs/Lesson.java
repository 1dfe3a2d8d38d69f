/*
 * A plain data record for one list entry: a lesson, channel, button or message. The constructor
 * gives every field a default value. The record also has a level-clamping helper and enums for
 * where the data came from and what kind of entry it is.
 */
package info.quavifen.bvs;

public class Lesson {

    long sessionId;
    long webLessonId;
    int webChannelId;
    int ownerUserId;
    String lessonName;
    String lessonDescription;
    int minutesSinceUpdate;
    int webVersion;
    int dbVersion;
    String wordCountText;
    String lessonWords;
    String lessonIdsCsv;
    String practiceIds;
    int downloadCount;
    int votes;
    int level;
    int iconResId;
    String lessonLevelString;
    Screen action;
    String channelName;
    boolean isSelected;
    boolean isDisplayed;
    DataSource dataSource;
    LessonType lessonType;

    /**
     * Defaults are placeholder texts, zero counts, database source and plain lesson type; action
     * is left null.
     */
    public Lesson(){
        sessionId = 0;
        webLessonId = 0;
        webChannelId = 0;
        ownerUserId = 0;
        lessonName = "lesson_name";
        lessonDescription = "lesson_description";
        minutesSinceUpdate = 0;
        webVersion = 0;
        dbVersion = 0;
        wordCountText = "0";
        lessonWords = "lesson_words";
        lessonIdsCsv = "";
        practiceIds = "";
        downloadCount = 0;
        votes = 0;
        level = 0;
        iconResId = 0;
        channelName = "";
        lessonLevelString = "lesson_level_string";
        isSelected = false;
        isDisplayed = false;
        dataSource = DataSource.DB;
        lessonType = LessonType.LESSON;
    };

    /**
     * Halves a level code, rounding up, into the range 1 to 5: 7 gives 4, 10 gives 5, 12 gives 6
     * and is capped at 5, and 0 gives 0 and is raised to 1.
     */
    public int clampLevel(int levelCode){
        int result;
        result = (levelCode+1)/2;
        if (result>5){result =5;}
        if (result<1){result = 1;}
        return result;
    }


    enum DataSource {DB, WEB, OTHER}
    /**
     * Each constant has a distinct code from 1 to 14 and a group: 1 for lessons, 5 for channels
     * and 9 for buttons and messages. Each group number equals the code of the first constant in
     * that group.
     */
    public enum LessonType {
        LESSON(1,1), LESSON_DWNLDD(1,2), LESSON_CHNGD(1,3), LESSON_PRIVATE(1,4), CHANNEL(5,5), CHANNEL_DWLDD(5,6), CHANNEL_CHNGD(5,7), CHANNEL_PRIVATE(5,8), BUTTON(9,9), BUTTON_ACTION(9,10), BUTTON_BACK(9,11), BUTTON_DO_NOTHING(9,12), WARNING(9,13), ERROR(9,14);

        private int group;
        private int code;

        public int getCode(){
            return code;
        }
        public int getGroup(){
            return group;
        }

        LessonType(int group, int code) {
            this.group = group;
            this.code = code;
        }
    }
}
