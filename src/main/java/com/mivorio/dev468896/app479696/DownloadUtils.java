package com.mivorio.dev468896.app479696;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader: opening a connection, checking its content type and copying
 * its body to a file while reporting progress.
 */
public class DownloadUtils {
    /**
     * Told the content length before the copy and the bytes read after each chunk of
     * getBufferSize() bytes; returning true from onProgress stops the copy.
     */
    public interface DownloadCallback {
        int getBufferSize();

        boolean onProgress(long totalBytesRead);

        void setTotalBytes(long contentLength);
    }

    /**
     * @return the connection, or null when the url is not an HTTP or HTTPS url
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // file: and jar: urls, for example, open other connection types.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return (HttpURLConnection) connection;
    }

    /**
     * True when the response's media type (without parameters) is one of the given types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Drops parameters, so "audio/mpeg; charset=x" compares as "audio/mpeg". Both sides are
        // lowercased, so case never decides.
        contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String type : types) {
            if (contentType.equals(type.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to a ".part" file beside the target and renames it into place once
     * complete. A stopped or failed copy leaves no file behind.
     */
    public static void writeToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            InputStream in = connection.getInputStream();
            // getContentLength gives -1 when the server sends no length; the callback gets that
            // value as is.
            callback.setTotalBytes(connection.getContentLength());
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[64 * 1024];
                long total = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports at most once per getBufferSize() bytes since the last report. With
                    // 100000 and full 64 KiB reads, the first report comes at 131072 and the next
                    // at 262144.
                    if (total - reported >= callback.getBufferSize()) {
                        reported = total;
                        if (callback.onProgress(total)) {
                            // Stopping skips the rename, and the outer finally deletes the part
                            // file.
                            return;
                        }
                    }
                }
                // A last report with the full count, even when the final chunk stayed below the
                // threshold. It can still stop before the rename.
                if (callback.onProgress(total)) {
                    return;
                }
            } finally {
                // Closed before the rename so that every written byte is in the part file when it
                // moves.
                out.close();
                in.close();
            }
            // An existing target is deleted first, since renameTo may not replace it. If either
            // step fails, this throws and the part file is removed.
            if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            // Disconnects on every path: completion, stop or exception.
            connection.disconnect();
        }
    }
}
