package info.quavifen.bvs.database;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Client of the XML web service: fetches a reply and reads values from it.
 */
public class WebClient {

    public WebClient() {
    }

    /**
     * HTTP GET of the given (already quoted) URL.
     * @return the body as text, or null on any failure
     */
    public String fetchUrl(String url) {
        Log.v("NLV", "WebClient > fetchUrl " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 15 s to connect and 30 s for each read, so a stalled
            // server ends in null instead of blocking the caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Integer division by 100 accepts any 2xx code, e.g. 200 or 204 give 2; 301 gives 3
            // and 404 gives 4, which are refused.
            if (connection.getResponseCode() / 100 != 2) {
                Log.e("NLV", "NLV_ERROR : WebClient > fetchUrl HTTP " + connection.getResponseCode());
                return null;
            }
            // the body is kept as sent: callers compare whole answers such as "OK" or "DUPLICATE"
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            // read may fill only part of the buffer, so only the first count chars are appended;
            // the rest still holds the previous read.
            while ((count = reader.read(buffer)) != -1) {
                body.append(buffer, 0, count);
            }
            reader.close();
            return body.toString();
        } catch (Exception e) {
            Log.e("NLV", "NLV_ERROR : WebClient > fetchUrl " + e.toString());
            // A malformed URL, a timeout or a read error all end in the same null as a non-2xx
            // reply.
            return null;
        } finally {
            // Runs on success, on the early return for a bad status and on exceptions alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the parsed document, or null for null input or a parse error
     */
    public Document parseXml(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e("NLV", "NLV_ERROR : WebClient > parseXml " + e.toString());
            return null;
        }
    }

    /**
     * @return the text of the first element named tag below e, "" when there is none
     */
    public String getValue(Element e, String tag) {
        // getElementsByTagName searches every depth below e in document order, not only direct
        // children.
        NodeList nodes = e.getElementsByTagName(tag);
        if (nodes.getLength() == 0 || nodes.item(0).getTextContent() == null) {
            return "";
        }
        return nodes.item(0).getTextContent();
    }

    /**
     * @return the value of getValue as a number, 0 when empty or not numeric
     */
    public int getIntValue(Element e, String tag) {
        try {
            // trim lets " 12\n" from indented XML parse as 12; an absent tag gives "", which also
            // ends in 0, so 0 cannot be told apart from a literal "0".
            return Integer.parseInt(getValue(e, tag).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
