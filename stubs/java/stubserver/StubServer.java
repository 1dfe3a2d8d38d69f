/* Stand-in for the app's web service (stubs/: for tests and the start command) - NOT the real service. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's web service (NLV.serverHost): catalogue, lessons, votes, deletes, card edits, lesson pages,
 * XLS import, web backup, audio, wordnet pages. Activation always refuses. Binds to 127.0.0.1 only and speaks HTTPS
 * only, with a self-signed certificate for localhost and 127.0.0.1 that the JDK's keytool makes once per run; state
 * lives in memory, loaded from stubs/data (system property {@code stubserver.data} overrides the folder) at every start.
 */
public final class StubServer {
    static final String REFUSED = "REFUSED: activation is not available";

    private static SSLContext tls;

    private final HttpServer http;
    final StubData data;

    private StubServer(HttpServer http, StubData data) {
        this.http = http;
        this.data = data;
        http.createContext("/", this::handle);
        // exchanges run off the dispatcher: a TLS connection that is opened and left idle must not hold up the next
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** starts on the given port of 127.0.0.1 (0 = a free port) */
    public static StubServer start(int port) {
        if (System.getProperty("log4j2.loggerContextFactory") == null) { // POI logs through log4j-api; no "no logging" warning
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
        try {
            StubData data = new StubData(new File(System.getProperty("stubserver.data", "stubs/data")));
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            return new StubServer(https, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server's TLS context; a client that uses it (its socket factory) trusts the server's certificate. */
    public static synchronized SSLContext tls() {
        if (tls != null) return tls;
        try {
            File store = File.createTempFile("stubserver", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stubserver", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stubserver")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            char[] password = "stubserver".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls = context;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String hostPort() {
        return http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    /** card edits reported through act=editfc, oldest first */
    public List<Map<String, String>> edits() {
        return data.edits;
    }

    public void stop() {
        http.stop(0);
        ((ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).hostPort());
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(int code, String s) {
        return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String s) {
        return new Reply(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            synchronized (data) {
                r = route(ex);
            }
        } catch (Exception e) {
            r = text(500, "ERROR: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Multipart parts = null;
        if (type != null && type.startsWith("multipart/form-data")) {
            parts = new Multipart(body, type);
        } else if (body.length > 0) {
            q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        switch (path) {
            case "/bvsc_webservice.php":
                return webservice(q);
            case "/mylessons_json.php":
                return xlsLesson(parts, q, true);
            case "/webbackup.php":
                return backup(parts);
            case "/nlvaudio_full210712.zip":
                return new Reply(200, "application/zip", data.audioZip());
            case "/wordnet/define_body.php":
                return html(data.define(q.getOrDefault("word", ""), q.getOrDefault("pos", "")));
            case "/wordnet/define_html.php":
                return html(page("Wordnet definition", data.define(q.getOrDefault("word", ""), q.getOrDefault("pos", ""))));
            case "/mylessons_dwnldxls.php":
                return new Reply(200, "application/vnd.ms-excel", StubData.template());
            case "/mylessons.php":
            case "/mylessons_text.php":
                return html(lessonPage(path, q));
            case "/mylessons_file.php":
            case "/mylessons_comp.php":
                return parts != null ? xlsLesson(parts, q, false) : html(page("New lesson from an .xls sheet",
                        "<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + path + "\">"
                                + "<input type=\"hidden\" name=\"userID\" value=\"" + StubData.num(q.get("userID")) + "\">"
                                + "<p>Sheet (.xls; columns: English, Czech, part of speech): <input type=\"file\" name=\"xlsfile\"></p>"
                                + "<p><button type=\"submit\">Upload</button> <a href=\"/mylessons_dwnldxls.php\">template</a></p></form>"));
            default:
        }
        if (path.startsWith("/audio/")) {
            File f = new File(data.audioDir, path.substring(7)).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(data.audioDir.getCanonicalPath() + File.separator)) {
                return new Reply(200, "audio/mpeg", Files.readAllBytes(f.toPath()));
            }
        } else if (path.startsWith("/webbackup/") && path.endsWith(".db")) {
            byte[] db = data.backups.get(path.substring(11, path.length() - 3));
            if (db != null) {
                return new Reply(200, "application/octet-stream", db);
            }
        }
        return text(404, "not found");
    }

    // ---- /bvsc_webservice.php

    private Reply webservice(Map<String, String> q) {
        int user = StubData.num(q.get("userID"));
        int id = StubData.num(q.containsKey("recordID") ? q.get("recordID") : q.get("lessonID"));
        String act = q.getOrDefault("act", "");
        switch (act) {
            case "ctlg":
                return new Reply(200, "text/xml; charset=UTF-8", data.catalogue(q).getBytes(StandardCharsets.UTF_8));
            case "lssn":
                return new Reply(200, "text/xml; charset=UTF-8",
                        data.lesson(id, "1".equals(q.get("dwnldIncrease"))).getBytes(StandardCharsets.UTF_8));
            case "dwnldlssn":
                StubData.Lesson l = data.lessons.get(id);
                if (l == null) return text(200, "ERROR");
                data.enrolments.add(user + ":" + id);
                return text(200, "OK");
            case "vt":
                return text(200, data.vote(user, id));
            case "dltlsn":
            case "udltlsn":
                return text(200, data.setDeleted(data.lessons.get(id), user, act.startsWith("d")));
            case "dltchnl":
            case "udltchnl":
                return text(200, data.setDeleted(data.channels.get(id), user, act.startsWith("d")));
            case "editfc":
                data.edits.add(q);
                return text(200, "OK");
            case "vldt":
            case "ctvt":
            case "rctvt":
                return text(200, REFUSED);
            default:
                return text(400, "ERROR: unknown act");
        }
    }

    // ---- uploads

    /** /mylessons_json.php?act=lessonFromXLS (JSON reply) and the upload pages (HTML reply) */
    private Reply xlsLesson(Multipart parts, Map<String, String> q, boolean json) {
        Multipart.Part file = parts == null ? null : parts.parts.get("xlsfile");
        List<String[]> rows = Collections.emptyList();
        String error = "The sheet has no rows with words.";
        try {
            if (file != null) rows = StubData.sheetRows(file.data);
        } catch (Exception e) {
            error = "The file is not a readable .xls sheet: " + e.getMessage();
        }
        StubData.Lesson l = null;
        if (!rows.isEmpty()) {
            String name = file.filename.replaceAll("\\.[^.]*$", "");
            l = data.addLesson(name.isEmpty() ? "New lesson" : name, StubData.num(json ? null : parts.text("userID")), rows);
        }
        if (!json) {
            return html(l == null ? page("Error", "<p>" + StubData.esc(error) + "</p>") : created(l));
        }
        String reply = "{\"lessonID\": \"" + (l == null ? "" : l.id) + "\", \"lesson_name\": \"" + jsonEsc(l == null ? "" : l.name)
                + "\", \"lesson_word_count\": \"" + rows.size() + "\"" + (l == null ? ", \"error\": \"" + jsonEsc(error) + "\"" : "") + "}";
        return new Reply(200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** /webbackup.php: keeps dbfile under the given userGID or a new one */
    private Reply backup(Multipart parts) {
        Multipart.Part db = parts == null ? null : parts.parts.get("dbfile");
        if (db == null) {
            return text(400, "ERROR: no dbfile");
        }
        String gid = parts.text("userGID");
        if (!gid.matches("GID[0-9A-Za-z]{1,40}")) {
            gid = "GID" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
        data.backups.put(gid, db.data);
        return text(200, "Backup saved (" + db.data.length + " bytes). Your backup ID:" + gid);
    }

    // ---- lesson pages (shown in the app's WebView, which offers JS "bvs.rmtLesson(id)")

    private String lessonPage(String path, Map<String, String> q) {
        int user = StubData.num(q.get("userID"));
        if ("saveText".equals(q.get("act"))) {
            List<String[]> rows = new ArrayList<>();
            for (String line : q.getOrDefault("words", "").split("\r?\n")) {
                String[] r = line.split("\t| - |=", 2);
                if (!r[0].trim().isEmpty()) rows.add(new String[]{r[0].trim(), r.length > 1 ? r[1].trim() : ""});
            }
            String name = q.getOrDefault("name", "").trim();
            return rows.isEmpty() ? page("Error", "<p>No words given.</p>")
                    : created(data.addLesson(name.isEmpty() ? "New lesson" : name, user, rows));
        }
        StubData.Lesson edit = data.lessons.get(StubData.num(q.get("editLesson")));
        if (edit != null && !edit.deleted) {
            StringBuilder b = new StringBuilder("<table>");
            for (int id : edit.words) {
                StubData.Word w = data.words.get(id);
                if (w != null) b.append("<tr><td>").append(StubData.esc(w.en)).append("</td><td>").append(StubData.esc(w.cs)).append("</td></tr>");
            }
            return page(edit.name, b.append("</table>").append(openButton(edit)).toString());
        }
        if (path.equals("/mylessons_text.php") || q.containsKey("txt4json") || "createSession".equals(q.get("act"))) {
            String text = q.containsKey("txt4json") ? q.get("txt4json") : q.getOrDefault("copytext", "");
            return page("New lesson from text", "<form method=\"post\" action=\"/mylessons.php?act=saveText\">"
                    + "<input type=\"hidden\" name=\"userID\" value=\"" + user + "\">"
                    + "<p>Name: <input name=\"name\" value=\"New lesson\"></p>"
                    + "<p>One word a line: English = Czech</p><textarea name=\"words\" rows=\"10\">" + StubData.esc(text) + "</textarea>"
                    + "<p><button type=\"submit\">Create lesson</button></p></form>");
        }
        StringBuilder b = new StringBuilder("<ul>");
        for (StubData.Lesson l : data.lessons.values()) {
            if (l.userId == user && !l.deleted) {
                b.append("<li>").append(StubData.esc(l.name)).append(" (").append(l.words.size()).append(" words) ").append(openButton(l)).append("</li>");
            }
        }
        return page("My lessons", b.append("</ul><p><a href=\"/mylessons_text.php?userID=").append(user)
                .append("\">New lesson from text</a> | <a href=\"/mylessons_comp.php?userID=").append(user)
                .append("\">New lesson from an .xls sheet</a></p>").toString());
    }

    private static String created(StubData.Lesson l) {
        return page("Lesson created", "<p>Lesson <b>" + StubData.esc(l.name) + "</b> with " + l.words.size() + " words was created.</p>" + openButton(l));
    }

    private static String openButton(StubData.Lesson l) {
        return "<button onclick=\"bvs.rmtLesson(" + l.id + ")\">Open in the app</button>";
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<!-- Stand-in for the app's web service, not the real service. -->\n<html><head><meta charset=\"UTF-8\"><title>"
                + StubData.esc(title) + "</title></head>\n<body>\n<h2>" + StubData.esc(title) + "</h2>\n" + body + "\n</body></html>\n";
    }

    // ---- helpers

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String jsonEsc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
