/*
 * Takes a stream URL as its only argument. doInBackground derives the stream's 7.html address,
 * downloads at most 8 KB of it and parses the comma-separated fields. onPostExecute then reports
 * to the callback. A null result means failure, and errorCode, set in the background, tells which
 * step failed.
 */
package com.mivorio.dev653890.app649692;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast v1 status page (7.html) of a live stream and parses it into ShoutcastInfo.
 */
class ShoutcastMetadataTask extends MetadataFetchTask<String, ShoutcastInfo> {

    // A SHOUTcast v1 server answers other agents with the audio stream instead of the page.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Ten seconds, applied both to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 10000;
    // The page is about 100 bytes; a stream never ends.
    private static final int MAX_BYTES = 8192;

    private final ResultCallback callback;
    /**
     * Kept for onPostExecute, which passes it to onError.
     */
    private String url;
    /**
     * Only meaningful when doInBackground returns null.
     */
    private int errorCode;

    ShoutcastMetadataTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String html;
        try {
            // A malformed URL or a protocol error counts as having no status page; other I/O
            // failures count as ERROR_IO.
            html = fetch(statusPage(url));
        } catch (MalformedURLException e) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (ProtocolException e) {
            // e.g. an "ICY 200 OK" reply
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        if (html == null) {
            errorCode = ERROR_NO_STATUS_PAGE;
            return null;
        }
        ShoutcastInfo info = parse(html);
        if (info == null) {
            errorCode = ERROR_BAD_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // On failure onError gets the url and code, and onResult is then still called, with null.
        if (info == null) {
            callback.onError(url, errorCode);
        }
        callback.onResult(info);
    }

    /**
     * The stream URL without query or fragment, its last path segment replaced by 7.html:
     * http://host:port/; gives http://host:port/7.html.
     */
    static URL statusPage(String streamUrl) throws MalformedURLException {
        URL stream = new URL(streamUrl);
        if (stream.getHost() == null || stream.getHost().length() == 0) {
            throw new MalformedURLException("no host: " + streamUrl);
        }
        String path = stream.getPath();
        path = path.substring(0, path.lastIndexOf('/') + 1);
        if (path.length() == 0) {
            path = "/";
        }
        // getPort is -1 when the URL names no port, which makes the new URL use the protocol's
        // default.
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), path + "7.html");
    }

    /** The page text, or null when there is no usable status page (not 200, not text). */
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A reply other than 200, or a content type that is not text, gives null; a missing
            // content type is accepted.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String type = connection.getContentType();
            if (type != null && !type.toLowerCase(Locale.US).startsWith("text/")) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Each read is capped at the room left, so at most MAX_BYTES are kept even when
                // the server sends a stream.
                while (out.size() < MAX_BYTES
                        && (read = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE; the
     * title takes the rest, as song titles contain commas. Null when the page does not match.
     */
    static ShoutcastInfo parse(String html) {
        String text = html;
        String lower = html.toLowerCase(Locale.US);
        // When a body tag exists, only the text between <body ...> and </body> is parsed; without
        // </body> it runs to the end.
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = html.substring(start, end >= 0 ? end : html.length());
        }
        // Tags are stripped before splitting, and the limit of 7 leaves commas inside the title:
        // 12,1,30,100,9,128,Artist - Song, Live gives the title Artist - Song, Live.
        String[] parts = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            // If any of the six numbers fails to parse, the whole page is rejected.
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml decodes entities in the title, such as &amp; to &.
        String title = Html.fromHtml(parts[6]).toString().trim();
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}
