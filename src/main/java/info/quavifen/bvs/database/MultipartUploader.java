/*
 * Builds a multipart/form-data POST body in memory and sends it in one write when finish is
 * called. The constructor opens the connection and sets its headers; addFormField, addFilePart and
 * addUriPart each append one boundary-delimited part, text through writer and file bytes straight
 * into outputStream. addHeader must be called before finish, because request properties cannot be
 * changed once the output stream has been requested. finish writes the closing delimiter, sends
 * the buffer and returns the response body on HTTP 200, throwing otherwise; whole files stay in
 * memory until then.
 */
package info.quavifen.bvs.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import info.quavifen.bvs.NLV;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class MultipartUploader {
    /**
     * Built from the current time in milliseconds: a value N gives "===N===". Every part starts
     * with "--" plus this string.
     */
    private final String boundary;
    private ByteArrayOutputStream outputStream;
    /**
     * Autoflush only works for println, printf and format, not for append, so each method flushes
     * explicitly to keep text in order with the bytes written directly to outputStream.
     */
    private PrintWriter writer;
    private HttpURLConnection connection;
    private String charset;

    public MultipartUploader(String requestURL, String charset) throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true); // indicates POST method
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "NLV-application");
        connection.setRequestProperty("Test", "Bonjour");
        outputStream = new ByteArrayOutputStream(); // the body goes out in finish(), after any addHeader()
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),true);
    }

    /**
     * Writes one text part: boundary line, disposition, content type, a blank line, then the
     * value, each line ended by CRLF.
     */
    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
        writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
        writer.append("\r\n");
        writer.append(value).append("\r\n");
        writer.flush();
    }

    /**
     * Writes the part headers, then the file's raw bytes in 4 KB chunks. The content type is
     * guessed from the file name's extension.
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();

        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName+ "\"").append("\r\n");
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Headers must reach outputStream before the file bytes, which bypass writer.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // CRLF ends the binary data so the next boundary starts on its own line.
        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Like addFilePart, but the file name comes from the DISPLAY_NAME column of the first row of
     * the resolver's query, and the content type from the resolver.
     */
    public void addUriPart(String fieldName, Uri uriFile) throws IOException {
        ContentResolver resolver = NLV.getAppContext().getContentResolver();
        Cursor returnCursor = resolver.query(uriFile, null, null, null, null);
        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor and get the file name.
        */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        String name = (returnCursor.getString(nameIndex));

        writer.append("--" + boundary).append("\r\n");
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + name+ "\"").append("\r\n");
        writer.append("Content-Type: " + resolver.getType(uriFile)).append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        writer.flush();

        InputStream inputStream = NLV.getAppContext().getContentResolver().openInputStream(uriFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        writer.append("\r\n");
        writer.flush();
    }

    /**
     * Only takes effect if called before finish.
     */
    public void addHeader(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    /**
     * Ends the body with CRLF and the closing delimiter "--boundary--", sends it, and returns the
     * response lines joined without separators.
     */
    public String finish() throws IOException {
        String response = "";
        writer.append("\r\n").flush();
        writer.append("--" + boundary + "--").append("\r\n");
        // Closing writer also closes outputStream, but closing a ByteArrayOutputStream has no
        // effect, so writeTo still works.
        writer.close();
        // Requesting the output stream starts the request, and the whole buffered body is written
        // at once.
        outputStream.writeTo(connection.getOutputStream());

        // checks server's status code first
        int status = connection.getResponseCode();
        // Any other status, including other 2xx codes, ends in an IOException carrying that code.
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            // readLine strips line breaks, so a response of "a" and "b" on two lines comes back as
            // "ab".
            while ((line = reader.readLine()) != null) {
                response+=line;
            }
            reader.close();
            connection.disconnect();
        } else {
            throw new IOException("Server returned non-OK status: " + status);
        }
        return response;
    }
}
