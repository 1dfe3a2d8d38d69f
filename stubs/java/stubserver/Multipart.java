/* Stand-in for the app's web service (stubs/: for tests and the start command) - NOT the real service. */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** multipart/form-data body as database/MultipartUploader writes it (preamble lines, binary parts, extra CRLF at the end). */
final class Multipart {
    static final class Part {
        String name, filename;
        byte[] data;
    }

    final Map<String, Part> parts = new LinkedHashMap<>();

    Multipart(byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0); // whatever stands before the first boundary is a preamble
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break; // closing boundary
            }
            start += 2; // CRLF after the boundary
            int end = indexOf(body, next, start);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (end < 0 || headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attribute(headers, "(?:^|;)\\s*name");
            p.filename = attribute(headers, "filename");
            p.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.put(p.name, p);
            pos = end + 2;
        }
    }

    /** text value of a field, with the trailing CRLF the uploader leaves on the last one trimmed; "" when absent */
    String text(String name) {
        Part p = parts.get(name);
        return p == null ? "" : new String(p.data, StandardCharsets.UTF_8).trim();
    }

    private static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?im)" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : "";
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
