/* Tests of the stand-in for the app's web service (stubs/: for tests and the start command) - NOT the real service. */
package stubserver;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts a StubServer before each test and stops it afterwards; the tests talk to it over HTTPS
 * with HttpURLConnection and check the XML, text or bytes it returns. status and contentLength
 * hold what the latest fetch saw, so each assertion on them refers to the request made just before
 * it.
 */
public class StubServerTest {
    private StubServer server;
    private int status;
    private String contentLength;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        // Installed as the process-wide default, so every HttpsURLConnection the helpers open uses
        // the TLS context from StubServer.tls().
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.tls().getSocketFactory());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void catalogueFiltersSortsAndMarksDownloadedLessons() throws Exception {
        // dwldLssnIDs lists downloaded lessons with a leading comma; with 103 in the list, the
        // Travel channel, which holds lesson 103, is marked 1 and Everyday English 0.
        Document top = xml("act=ctlg&scp=pblc&userID=0&dwldLssnIDs=,103,104&lessons_filter_words_from=0&lessons_filter_words_to=0"
                + "&lessons_filter_level_from=0&lessons_filter_level_to=0&lessons_filter_sortby=0");
        assertEquals("[Everyday English, Travel]", values(top, "channel", "lesson_name").toString()); // private channel 3 hidden
        assertEquals("[0, 1]", values(top, "channel", "isDownloadedToDevice").toString());
        // With sort order 1, At the airport (4 words) comes before Hotel (3), and only lesson 103
        // is marked downloaded.
        Document travel = xml("act=ctlg&chnl=2&scp=pblc&userID=0&dwldLssnIDs=,103&lessons_filter_sortby=1");
        assertEquals("[At the airport, Hotel]", values(travel, "lesson", "lesson_name").toString());
        assertEquals("[1, 0]", values(travel, "lesson", "isDownloadedToDevice").toString());
        assertEquals("[4, 3]", values(travel, "lesson", "lesson_word_count").toString());
        // The keyword is written here unencoded; xml() quotes it once through URI, so the space
        // and the accented letters reach the server as percent escapes.
        Document search = xml("act=ctlg&kwrd=cestovní pas&in_lssn_nm=false&scp=pblc&userID=0&lessons_filter_sortby=3");
        assertEquals("[103]", values(search, "lesson", "lessonID").toString());
        // Of the lessons matching "travel", only Hotel lies within levels 5 to 10.
        Document byLevel = xml("act=ctlg&kwrd=travel&scp=pblc&userID=0&lessons_filter_level_from=5&lessons_filter_level_to=10");
        assertEquals("[Hotel]", values(byLevel, "lesson", "lesson_name").toString());
        Document own = xml("act=ctlg&scp=prvt&userID=7&lessons_filter_sortby=0");
        assertEquals("[My words]", values(own, "channel", "lesson_name").toString());
        assertEquals("[7]", values(own, "channel", "userID").toString());
    }

    @Test
    public void lessonGivesItsWordsAndCountsDownloads() throws Exception {
        // dwnldIncrease=1 counts a download, so the counter reads 41, and it stays at 41 on the
        // next request with 0.
        Document lesson = xml("act=lssn&userID=0&lessonID=101&dwnldIncrease=1");
        assertEquals("[hello, goodbye, please, thank]", values(lesson, "fc", "fTXT").toString());
        assertEquals("h/hello.mp3", values(lesson, "fc", "soundFile").get(0));
        assertEquals("ahoj;dobrý den", values(lesson, "fc", "nTXT").get(0));
        // lesson_wordIDs has a comma before the first id, the same leading-comma form as
        // dwldLssnIDs.
        assertEquals("[,9001,9002,9003,9004]", values(lesson, "lesson", "lesson_wordIDs").toString());
        assertEquals("[41]", values(lesson, "lesson", "lesson_downloads").toString());
        assertEquals("[41]", values(xml("act=lssn&userID=0&lessonID=101&dwnldIncrease=0"), "lesson", "lesson_downloads").toString());
        assertEquals("OK", get("/bvsc_webservice.php?act=dwnldlssn&userID=0&lessonID=101"));
        assertEquals("[41]", values(xml("act=lssn&userID=0&lessonID=101&dwnldIncrease=0"), "lesson", "lesson_downloads").toString());
        assertTrue(server.data.enrolments.contains("0:101")); // the enrolment is the user's record, not a second download
        // An unknown lesson id returns a document with no lesson element rather than an error
        // status.
        assertEquals(0, xml("act=lssn&userID=0&lessonID=999&dwnldIncrease=0").getElementsByTagName("lesson").getLength());
    }

    @Test
    public void voteCountsOncePerUser() throws Exception {
        // Only the first vote by user 5 counts: the repeat answers DUPLICATE, an unknown lesson
        // answers ERROR, and the votes counter reads 6 afterwards.
        assertEquals("OK", get("/bvsc_webservice.php?act=vt&userID=5&lessonID=102"));
        assertEquals("DUPLICATE", get("/bvsc_webservice.php?act=vt&userID=5&lessonID=102"));
        assertEquals("ERROR", get("/bvsc_webservice.php?act=vt&userID=5&lessonID=999"));
        assertEquals("[6]", values(xml("act=lssn&userID=5&lessonID=102&dwnldIncrease=0"), "lesson", "lesson_votes").toString());
    }

    @Test
    public void onlyTheOwnerDeletesAndDeletedItemsLeaveTheCatalogueUntilUndeleted() throws Exception {
        // User 1 cannot delete lesson 105, which belongs to user 7; after the owner deletes it the
        // channel listing loses it and undelete brings it back. Deleting channel 3 hides its
        // lessons too, and undeleting the channel brings the channel back.
        String ownList = "act=ctlg&chnl=3&scp=prvt&userID=7";
        assertEquals("ERROR", get("/bvsc_webservice.php?act=dltlsn&userID=1&recordID=105"));
        assertEquals("OK", get("/bvsc_webservice.php?act=dltlsn&userID=7&recordID=105"));
        assertEquals("[]", values(xml(ownList), "lesson", "lessonID").toString());
        assertEquals("OK", get("/bvsc_webservice.php?act=udltlsn&userID=7&recordID=105"));
        assertEquals("[105]", values(xml(ownList), "lesson", "lessonID").toString());
        assertEquals("OK", get("/bvsc_webservice.php?act=dltchnl&userID=7&recordID=3"));
        assertEquals("[]", values(xml("act=ctlg&scp=prvt&userID=7"), "channel", "channelID").toString());
        assertEquals("[]", values(xml(ownList), "lesson", "lessonID").toString());
        assertEquals("OK", get("/bvsc_webservice.php?act=udltchnl&userID=7&recordID=3"));
        assertEquals("[3]", values(xml("act=ctlg&scp=prvt&userID=7"), "channel", "channelID").toString());
    }

    @Test
    public void cardEditIsStored() throws Exception {
        // The new translations are form-encoded, with %3B for the semicolon, and the server stores
        // the decoded value, which the last assertion reads from server.data.edits.
        String body = "_idBVS=9001&locale=cs&foreignTXT=hello&oldNativeCSV=ahoj&newNativeCSV=ahoj%3Bnazdar&newPOS=interjection&email=unregistered";
        assertEquals("OK", send("POST", "/bvsc_webservice.php?act=editfc", "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, status);
        assertEquals("ahoj;nazdar", server.data.edits.get(0).get("newNativeCSV"));
    }

    @Test
    public void xlsUploadBecomesALesson() throws Exception {
        String reply = upload("/mylessons_json.php?act=lessonFromXLS", "xlsfile", "kitchen 2.xls", sheet("English", "apple", "knife"),
                "email", "a@b.c", "userSID", "null");
        // The file name without ".xls" becomes the lesson name, and the reply is matched whole as
        // literal JSON text, including the space after each colon.
        assertTrue(reply, reply.matches("\\{\"lessonID\": \"106\", \"lesson_name\": \"kitchen 2\", \"lesson_word_count\": \"2\"}"));
        Document lesson = xml("act=lssn&userID=0&lessonID=106&dwnldIncrease=1");
        assertEquals("[apple, knife]", values(lesson, "fc", "fTXT").toString());
        // Translations come from column 1 and the part of speech from column 2, lower-cased; a row
        // without one gets TBC.
        assertEquals("[jablko, nůž]", values(lesson, "fc", "nTXT").toString());
        assertEquals("[noun, TBC]", values(lesson, "fc", "POS").toString());
        // sheet() with no arguments yields a workbook with no rows; the upload still answers 200
        // with an empty lessonID and a "no rows" message.
        String empty = upload("/mylessons_json.php?act=lessonFromXLS", "xlsfile", "empty.xls", sheet(), "email", "a@b.c", "userSID", "");
        assertTrue(empty, empty.startsWith("{\"lessonID\": \"\"") && empty.contains("no rows"));
        assertTrue(get("/mylessons.php?userID=0").contains("bvs.rmtLesson(106)"));
        // The template download must be a readable .xls whose first cell is the same "English"
        // header that sheet() writes.
        HSSFWorkbook template = new HSSFWorkbook(new ByteArrayInputStream(getBytes("/mylessons_dwnldxls.php")));
        assertEquals("English", template.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    public void backupIsServedBack() throws Exception {
        // The bytes hold a NUL, a CRLF line that resembles a multipart boundary and a byte above
        // 0x7F, so the file only comes back equal if the upload carries it byte for byte.
        byte[] db = "SQLite format 3\0\r\n--===1===\r\n\u00ff binary".getBytes(StandardCharsets.ISO_8859_1);
        String reply = upload("/webbackup.php", "dbfile", "dctnr.db", db, "prefsfile", "x_preferences.xml", "<map/>".getBytes(StandardCharsets.UTF_8),
                "email", "a@b.c");
        // The reply carries the backup's id after "ID:"; at + 3 skips those three characters, so
        // gid starts with "GID".
        int at = reply.indexOf("ID:GID");
        assertTrue(reply, at > 0);
        String gid = reply.substring(at + 3);
        assertArrayEquals(db, getBytes("/webbackup/" + gid + ".db"));
        // Uploading again with the same userGID replaces the stored file under the same id instead
        // of creating a new one.
        String again = upload("/webbackup.php", "dbfile", "dctnr.db", new byte[]{1, 2}, "email", "a@b.c", "userGID", gid);
        assertTrue(again, again.endsWith("ID:" + gid));
        assertArrayEquals(new byte[]{1, 2}, getBytes("/webbackup/" + gid + ".db"));
        // An unknown id is answered with 404; the returned body is ignored.
        getBytes("/webbackup/GIDnone.db");
        assertEquals(404, status);
    }

    @Test
    public void audioZipAndWordnetPages() throws Exception {
        byte[] mp3 = getBytes("/audio/h/hello.mp3");
        assertEquals(200, status);
        assertEquals('I', mp3[0]);
        List<String> entries = new ArrayList<>();
        byte[] zip = getBytes("/nlvaudio_full210712.zip");
        // Content-Length must equal the number of bytes read, so the archive has to be sent with a
        // length header rather than chunked.
        assertEquals(String.valueOf(zip.length), contentLength);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("h/hello.mp3") && entries.contains("p/passport.mp3"));
        // java.net.URL sends the ".." segment as written, and the server must answer 404 instead
        // of serving a file outside the audio folder.
        getBytes("/audio/../lessons.tsv");
        assertEquals(404, status);
        // Built with the URI constructor so the query is quoted like the app's own requests; the
        // body must contain "reserve", not contain "published" and carry no html wrapper, while
        // define_html returns a whole page.
        String query = new URI("https", server.hostPort(), "/wordnet/define_body.php", "word=book&pos=verb", null).toASCIIString();
        String body = new String(fetch(new URL(query), "GET", null, null), StandardCharsets.UTF_8);
        assertTrue(body, body.contains("reserve") && !body.contains("published") && !body.contains("<html"));
        assertTrue(get("/wordnet/define_body.php?word=xyzzy&pos=noun").contains("No entry"));
        String page = get("/wordnet/define_html.php?word=mother&pos=noun");
        assertTrue(page, page.contains("<html") && page.contains("given birth"));
    }

    @Test
    public void activationAlwaysRefuses() throws Exception {
        // Each of the three activation actions must answer with text starting with REFUSED,
        // whatever key is sent.
        for (String act : new String[]{"vldt", "ctvt", "rctvt"}) {
            String reply = get("/bvsc_webservice.php?act=" + act + "&email=a@b.c&password=&key=ACTIVATION_KEY&device=a@b.c-x-y");
            assertTrue(reply, reply.startsWith("REFUSED"));
            assertNotEquals("OK", reply);
        }
    }

    // ---- helpers

    /** GET /bvsc_webservice.php with the query URI-quoted once, as FragmentLessons does */
    private Document xml(String query) throws Exception {
        // The five-argument URI constructor quotes characters that are illegal in a query, such as
        // spaces, and toASCIIString then escapes non-ASCII letters, so the query is encoded
        // exactly once before the URL is opened.
        URI uri = new URI("https", server.hostPort(), "/bvsc_webservice.php", query, null);
        byte[] body = fetch(new URL(uri.toASCIIString()), "GET", null, null);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
    }

    /**
     * Takes the text of the first descendant with the child tag inside each element with the given
     * tag; an element without that child throws NullPointerException.
     */
    private static List<String> values(Document doc, String element, String child) {
        List<String> out = new ArrayList<>();
        NodeList list = doc.getElementsByTagName(element);
        for (int i = 0; i < list.getLength(); i++) {
            out.add(((Element) list.item(i)).getElementsByTagName(child).item(0).getTextContent());
        }
        return out;
    }

    private String get(String path) throws IOException {
        return new String(getBytes(path), StandardCharsets.UTF_8);
    }

    private byte[] getBytes(String path) throws IOException {
        return fetch(new URL("https://" + server.hostPort() + path), "GET", null, null);
    }

    private String send(String method, String path, String type, byte[] body) throws IOException {
        return new String(fetch(new URL("https://" + server.hostPort() + path), method, type, body), StandardCharsets.UTF_8);
    }

    /**
     * The body is written only when one is given, so GET requests send no Content-Type. The status
     * and Content-Length are stored before reading; a status of 400 or more reads the error
     * stream, since getInputStream throws for such codes, and a null stream gives an empty array.
     */
    private byte[] fetch(URL url, String method, String type, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        status = c.getResponseCode();
        contentLength = c.getHeaderField("Content-Length");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** multipart body written the way database/MultipartUploader does: header lines before the first boundary,
     *  file parts as binary, text fields, an extra CRLF before the closing boundary. Args: name, filename, bytes for
     *  files (while the next-but-one arg is byte[]), else name, value. */
    private String upload(String path, Object... fields) throws IOException {
        // The time-based boundary differs from the "--===1===" line inside the backup test's
        // bytes, so that line stays part of the file.
        String boundary = "===" + System.currentTimeMillis() + "===";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("User-Agent: NLV-application\r\nTest-Header: Header-Value\r\n".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < fields.length; ) {
            if (i + 2 < fields.length && fields[i + 2] instanceof byte[]) {
                b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"; filename=\"" + fields[i + 1]
                        + "\"\r\nContent-Type: null\r\nContent-Transfer-Encoding: binary\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                b.write((byte[]) fields[i + 2]);
                b.write("\r\n".getBytes(StandardCharsets.UTF_8));
                i += 3;
            } else {
                b.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                        + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
                i += 2;
            }
        }
        b.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String reply = send("POST", path, "multipart/form-data; boundary=" + boundary, b.toByteArray());
        // Every upload must get 200, including the empty workbook that produces no lesson.
        assertEquals(200, status);
        return reply;
    }

    /** an .xls sheet: a header row (when given "English") then rows word/translation, the first row with a part of speech */
    private static byte[] sheet(String... english) throws IOException {
        // Row n, counting the header as row 0, takes czech[n - 1], so at most two words can follow
        // the header and the words must come after it; only row 1 gets the Noun cell.
        String[] czech = {"jablko", "nůž"};
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet();
            int n = 0;
            for (String en : english) {
                Row r = s.createRow(n);
                r.createCell(0).setCellValue(en);
                if (!en.equals("English")) {
                    r.createCell(1).setCellValue(czech[n - 1]);
                    if (n == 1) r.createCell(2).setCellValue("Noun");
                }
                n++;
            }
            wb.write(out);
            return out.toByteArray();
        }
    }
}
