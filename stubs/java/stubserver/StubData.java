/* Stand-in for the app's web service (stubs/: for tests and the start command) - NOT the real service. */
package stubserver;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** In-memory state of the stand-in, loaded fresh from its data folder (stubs/data) at every start. */
final class StubData {
    static final List<String> PARTS_OF_SPEECH = Arrays.asList(
            "noun", "verb", "adjective", "adverb", "pronoun", "preposition", "conjunction", "interjection");

    static class Item {
        int id, userId;
        boolean pub, deleted;
        String name, descr;
    }

    static final class Channel extends Item {
    }

    static final class Lesson extends Item {
        int channelId, level, votes, downloads, version;
        long updated;
        String tags, book;
        final List<Integer> words = new ArrayList<>();
    }

    static final class Word {
        int id, frequency, fcLevel;
        String en, cs, pos, sound;
    }

    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final Map<Integer, Lesson> lessons = new LinkedHashMap<>();
    final Map<Integer, Word> words = new LinkedHashMap<>();
    final Map<String, List<String[]>> definitions = new HashMap<>(); // word -> {pos, sense}
    final Set<String> votes = new HashSet<>();                       // "<userID>:<lessonID>"
    final Set<String> enrolments = new HashSet<>();                  // "<userID>:<lessonID>" (act=dwnldlssn)
    final List<Map<String, String>> edits = new ArrayList<>();        // reported card edits (act=editfc)
    final Map<String, byte[]> backups = new HashMap<>();              // /webbackup/<name>.db
    final File audioDir;

    StubData(File dir) throws IOException {
        audioDir = new File(dir, "audio");
        for (String[] r : rows(new File(dir, "channels.tsv"))) {
            Channel c = new Channel();
            c.id = num(r[0]);
            c.userId = num(r[1]);
            c.pub = "1".equals(r[2]);
            c.name = r[3];
            c.descr = r[4];
            channels.put(c.id, c);
        }
        for (String[] r : rows(new File(dir, "lessons.tsv"))) {
            Lesson l = new Lesson();
            l.id = num(r[0]);
            l.channelId = num(r[1]);
            l.userId = num(r[2]);
            l.pub = "1".equals(r[3]);
            l.level = num(r[4]);
            l.votes = num(r[5]);
            l.downloads = num(r[6]);
            l.version = num(r[7]);
            l.updated = System.currentTimeMillis() - num(r[8]) * 60000L;
            l.name = r[9];
            l.descr = r[10];
            l.tags = r[11];
            l.book = r[12];
            for (String w : r[13].split(",")) {
                if (!w.trim().isEmpty()) {
                    l.words.add(num(w));
                }
            }
            lessons.put(l.id, l);
        }
        for (String[] r : rows(new File(dir, "words.tsv"))) {
            addWord(num(r[0]), r[1], r[2], r[3], num(r[4]), num(r[5]), r[6]);
        }
        for (String[] r : rows(new File(dir, "definitions.tsv"))) {
            definitions.computeIfAbsent(r[0].toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(new String[]{r[1], r[2]});
        }
    }

    private static List<String[]> rows(File f) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                out.add(line.split("\t", -1));
            }
        }
        return out;
    }

    static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Word addWord(int id, String en, String cs, String pos, int frequency, int fcLevel, String sound) {
        Word w = new Word();
        w.id = id;
        w.en = en;
        w.cs = cs;
        w.pos = pos;
        w.frequency = frequency;
        w.fcLevel = fcLevel;
        w.sound = sound;
        words.put(id, w);
        return w;
    }

    // ---- catalogue (act=ctlg) and lessons (act=lssn)

    private boolean visible(Item i, boolean prvt, int user) {
        return !i.deleted && (prvt ? i.userId == user : i.pub);
    }

    private boolean visible(Lesson l, boolean prvt, int user) {
        Channel c = channels.get(l.channelId);
        return visible((Item) l, prvt, user) && (c == null || !c.deleted);
    }

    String catalogue(Map<String, String> q) {
        int user = num(q.get("userID"));
        int chnl = num(q.get("chnl"));
        boolean prvt = "prvt".equals(q.get("scp"));
        String keyword = q.getOrDefault("kwrd", "").trim().toLowerCase(Locale.ROOT);
        Set<String> onDevice = new HashSet<>(Arrays.asList(q.getOrDefault("dwldLssnIDs", "").split(",")));
        List<Lesson> found = new ArrayList<>();
        for (Lesson l : lessons.values()) {
            boolean place = chnl != 0 ? l.channelId == chnl : (!keyword.isEmpty() || l.channelId == 0);
            if (place && visible(l, prvt, user) && (keyword.isEmpty() || matches(l, keyword, q))
                    && inRange(l.words.size(), q, "words") && inRange(l.level, q, "level")) {
                found.add(l);
            }
        }
        Comparator<Lesson> order;
        switch (num(q.get("lessons_filter_sortby"))) {
            case 1: order = Comparator.comparingInt((Lesson l) -> -l.downloads); break;
            case 2: order = Comparator.comparingInt((Lesson l) -> -l.level); break;
            case 3: order = Comparator.comparingInt((Lesson l) -> -l.votes); break;
            default: order = Comparator.comparing((Lesson l) -> l.name, String.CASE_INSENSITIVE_ORDER);
        }
        found.sort(order);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalogue>\n");
        if (chnl == 0 && keyword.isEmpty()) {
            for (Channel c : channels.values()) {
                if (visible(c, prvt, user)) {
                    List<Lesson> in = lessons.values().stream()
                            .filter(l -> l.channelId == c.id && visible(l, prvt, user)).collect(Collectors.toList());
                    boolean all = !in.isEmpty() && in.stream().allMatch(l -> onDevice.contains(String.valueOf(l.id)));
                    x.append("<channel>");
                    el(x, "channelID", c.id);
                    el(x, "lesson_name", c.name);
                    el(x, "lesson_description", c.descr);
                    el(x, "lesson_word_count", in.stream().mapToInt(l -> l.words.size()).sum());
                    el(x, "userID", c.userId);
                    el(x, "isDownloadedToDevice", all ? 1 : 0);
                    x.append("</channel>\n");
                }
            }
        }
        for (Lesson l : found) {
            lessonElement(x, l, onDevice.contains(String.valueOf(l.id)), false);
        }
        return x.append("</catalogue>\n").toString();
    }

    private boolean matches(Lesson l, String keyword, Map<String, String> q) {
        Channel c = channels.get(l.channelId);
        StringBuilder text = new StringBuilder();
        if (!"false".equals(q.get("in_lssn_nm"))) text.append(l.name).append('\n');
        if (!"false".equals(q.get("in_lssn_dscr"))) text.append(l.descr).append('\n');
        if (!"false".equals(q.get("in_chnnl_nm")) && c != null) text.append(c.name).append('\n');
        if (!"false".equals(q.get("in_tgs"))) text.append(l.tags).append('\n');
        if (!"false".equals(q.get("in_bk"))) text.append(l.book).append('\n');
        if (!"false".equals(q.get("in_lssn_cntnt"))) {
            for (int id : l.words) {
                Word w = words.get(id);
                if (w != null) text.append(w.en).append('\n').append(w.cs).append('\n');
            }
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static boolean inRange(int value, Map<String, String> q, String what) {
        int from = num(q.get("lessons_filter_" + what + "_from"));
        int to = num(q.get("lessons_filter_" + what + "_to"));
        return value >= from && (to == 0 || value <= to); // 0 = no upper limit
    }

    private void lessonElement(StringBuilder x, Lesson l, boolean onDevice, boolean withIds) {
        Channel c = channels.get(l.channelId);
        x.append("<lesson>");
        el(x, "lessonID", l.id);
        el(x, "channelID", l.channelId);
        el(x, "lesson_name", l.name);
        el(x, "lesson_channel_name", c == null ? "" : c.name);
        el(x, "lesson_description", l.descr);
        el(x, "lesson_word_count", l.words.size());
        el(x, "lesson_votes", l.votes);
        el(x, "lesson_downloads", l.downloads);
        el(x, "lesson_level", l.level);
        el(x, "lesson_version", l.version);
        el(x, "lastUpdateMinsAgo", (System.currentTimeMillis() - l.updated) / 60000);
        el(x, "userID", l.userId);
        el(x, "isDownloadedToDevice", onDevice ? 1 : 0);
        if (withIds) {
            el(x, "lesson_wordIDs", l.words.stream().map(id -> "," + id).collect(Collectors.joining()));
            el(x, "lesson_lexiconIDs", "");
        }
        x.append("</lesson>\n");
    }

    /** act=lssn: the words as fc elements and the lesson; an unknown or deleted lesson gives an empty reply */
    String lesson(int id, boolean countDownload) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lssn>\n");
        Lesson l = lessons.get(id);
        if (l != null && !l.deleted) {
            if (countDownload) {
                l.downloads++;
            }
            for (int wordId : l.words) {
                Word w = words.get(wordId);
                if (w == null) continue;
                x.append("<fc>");
                el(x, "wordID", w.id);
                el(x, "fTXT", w.en);
                el(x, "nTXT", w.cs);
                el(x, "frequency", w.frequency);
                el(x, "fcLevel", w.fcLevel);
                el(x, "POS", w.pos);
                el(x, "soundFile", w.sound);
                x.append("</fc>\n");
            }
            lessonElement(x, l, false, true);
        }
        return x.append("</lssn>\n").toString();
    }

    String vote(int user, int lessonId) {
        Lesson l = lessons.get(lessonId);
        if (l == null || l.deleted) return "ERROR";
        if (!votes.add(user + ":" + lessonId)) return "DUPLICATE";
        l.votes++;
        return "OK";
    }

    /** dltlsn/udltlsn/dltchnl/udltchnl: only the owner */
    String setDeleted(Item item, int user, boolean deleted) {
        if (item == null || item.userId != user) return "ERROR";
        item.deleted = deleted;
        return "OK";
    }

    // ---- new lessons (XLS upload, text page)

    /** rows {English, Czech, part of speech} of the first sheet; a first row "English ..." is a header */
    static List<String[]> sheetRows(byte[] xls) throws IOException {
        List<String[]> out = new ArrayList<>();
        try (HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(xls))) {
            DataFormatter f = new DataFormatter();
            Sheet sheet = wb.getSheetAt(0);
            for (Row r : sheet) {
                String en = f.formatCellValue(r.getCell(0)).trim();
                if (en.isEmpty() || (out.isEmpty() && en.equalsIgnoreCase("english"))) continue;
                out.add(new String[]{en, f.formatCellValue(r.getCell(1)).trim(), f.formatCellValue(r.getCell(2)).trim()});
            }
        }
        return out;
    }

    static byte[] template() throws IOException {
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet("lesson");
            String[][] rows = {{"English", "Czech", "Part of speech"}, {"apple", "jablko", "noun"}, {"run", "běžet;utíkat", "verb"}};
            for (int i = 0; i < rows.length; i++) {
                Row r = s.createRow(i);
                for (int j = 0; j < 3; j++) r.createCell(j).setCellValue(rows[i][j]);
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** a new private lesson (no channel) of new words made of rows {English, Czech, part of speech} */
    Lesson addLesson(String name, int user, List<String[]> rows) {
        Lesson l = new Lesson();
        l.id = Collections.max(lessons.keySet()) + 1;
        l.userId = user;
        l.version = 1;
        l.updated = System.currentTimeMillis();
        l.name = name;
        l.descr = "";
        l.tags = "";
        l.book = "";
        for (String[] r : rows) {
            String pos = r.length > 2 ? r[2].toLowerCase(Locale.ROOT) : "";
            Word w = addWord(Collections.max(words.keySet()) + 1, r[0], r.length > 1 ? r[1] : "",
                    PARTS_OF_SPEECH.contains(pos) ? pos : "TBC", 10000, 0, "");
            l.words.add(w.id);
        }
        lessons.put(l.id, l);
        return l;
    }

    // ---- wordnet and audio

    /** HTML body fragment with the senses of a word (of the given part of speech if it has such) */
    String define(String word, String pos) {
        List<String[]> senses = definitions.getOrDefault(word.toLowerCase(Locale.ROOT), Collections.emptyList());
        List<String[]> ofPos = senses.stream().filter(s -> s[0].equalsIgnoreCase(pos)).collect(Collectors.toList());
        if (senses.isEmpty()) {
            return "<p class=\"noentry\">No entry for <b>" + esc(word) + "</b>.</p>";
        }
        StringBuilder h = new StringBuilder("<h3>").append(esc(word)).append("</h3>\n<ol>\n");
        for (String[] s : ofPos.isEmpty() ? senses : ofPos) {
            h.append("<li><i>").append(esc(s[0])).append("</i> ").append(esc(s[1])).append("</li>\n");
        }
        return h.append("</ol>\n").toString();
    }

    /** zip of the audio folder as zip tools write it: a folder entry "<c>/" before its entries "<c>/<file>" */
    byte[] audioZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(audioDir.toPath())) {
            for (Path p : files.filter(f -> !f.equals(audioDir.toPath())).sorted().collect(Collectors.toList())) {
                String name = audioDir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(p) ? name + "/" : name));
                if (Files.isRegularFile(p)) zip.write(Files.readAllBytes(p));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- helpers

    static void el(StringBuilder x, String tag, Object value) {
        x.append('<').append(tag).append('>').append(esc(String.valueOf(value))).append("</").append(tag).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
