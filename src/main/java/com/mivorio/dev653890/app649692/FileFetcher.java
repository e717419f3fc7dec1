package com.mivorio.dev653890.app649692;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking HTTP download into a file. The data goes to "<file>.part" first and is renamed to the
 * file only when complete, so the target never holds a partial file. Every failure is an
 * IOException with a message, because FileDownloader catches nothing else.
 */
public final class FileFetcher {

    public interface DownloadCallback {
        /**
         * Bytes between onProgress calls; read after onTotalBytes.
         */
        int getProgressInterval();

        /**
         * Receives the bytes written so far; returning true stops the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Receives the Content-Length, 0 when unknown.
         */
        void onTotalBytes(long totalBytes);
    }

    private FileFetcher() {
    }

    public static void download(String uri, File file, String acceptHeader,
                                Collection<String> deniedTypes, DownloadCallback callback)
        throws IOException {
        File temp = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = connect(uri, acceptHeader);
            String contentType = connection.getContentType();
            if (contentType != null && deniedTypes != null) {
                String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String denied : deniedTypes) {
                    if (mediaType.equalsIgnoreCase(denied)) {
                        throw new IOException("Unacceptable content type: " + mediaType);
                    }
                }
            }
            long total = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Math.max(Long.parseLong(length.trim()), 0);
                } catch (NumberFormatException ex) {
                    total = 0;
                }
            }
            callback.onTotalBytes(total);
            // An interval of 0 or less reports after every read.
            int interval = callback.getProgressInterval();

            File parent = temp.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long received = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                received += count;
                if (received - reported >= interval) {
                    reported = received;
                    if (callback.onProgress(received)) {
                        // Cancelled: not an error; the caller checks its own flag.
                        return;
                    }
                }
            }
            out.close();
            out = null;
            if (total > 0 && received < total) {
                throw new IOException("incomplete download");
            }
            if (file.exists()) {
                file.delete();
            }
            if (!temp.renameTo(file)) {
                copy(temp, file);
            }
        } catch (IOException ex) {
            if (ex.getMessage() == null) {
                throw new IOException(ex.toString(), ex);
            }
            throw ex;
        } catch (RuntimeException ex) {
            // A bad URL, a missing INTERNET permission and the like.
            throw new IOException(ex.toString(), ex);
        } finally {
            close(out);
            close(in);
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
        }
    }

    /**
     * Follows up to five redirects by hand, as HttpURLConnection does not follow one between http
     * and https. Returns the connection of a 2xx response.
     */
    private static HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int hop = 0; ; hop++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                return connection;
            }
            String location = connection.getHeaderField("Location");
            String message = connection.getResponseMessage();
            connection.disconnect();
            boolean redirect = status == 301 || status == 302 || status == 303 || status == 307
                || status == 308;
            if (!redirect || location == null) {
                throw new IOException("HTTP " + status + (message != null ? " " + message : ""));
            }
            if (hop >= 5) {
                throw new IOException("Too many redirects");
            }
            url = new URL(url, location);
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            to.delete();
            throw ex;
        }
    }

    private static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                // nothing to do
            }
        }
    }
}
