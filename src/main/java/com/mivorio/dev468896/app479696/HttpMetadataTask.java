package com.mivorio.dev468896.app479696;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Asks a live stream's server about the stream: the ICY headers of the stream URL give its name
 * and bitrate, and a Shoutcast server's status page /7.html gives its listeners, its state and
 * the song playing. Servers without that page leave the listener counts at 0.
 */
public class HttpMetadataTask extends AsyncTask<String, Void, StreamStats> implements TrackInfoTask {
    /**
     * Receives the answer on the main thread: the response headers, then the song playing ("" when
     * the server names none) and the stream's statistics; or an error instead.
     */
    public interface OnMetadataListener {
        void onError(String message);

        void onHeaderReceived(String html);

        void onMetadataReceived(String metadata, StreamStats stats);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final OnMetadataListener listener;
    private String headers = "";
    private String metadata = "";
    private String error;

    public HttpMetadataTask(OnMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        StreamStats stats = new StreamStats();
        try {
            URL url = new URL(urls[0]);
            HttpURLConnection connection = open(url);
            // The ICY request header; servers that honor it answer with the icy-name and icy-br
            // headers read below.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                // A first guess from the status code alone; the status page's state field replaces
                // it when that page can be read.
                stats.online = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection files the status line under a null key, so it is left out;
                    // only the first value of each header is kept.
                    if (header.getKey() != null) {
                        text.append(header.getKey()).append(": ").append(header.getValue().get(0)).append('\n');
                    }
                }
                headers = text.toString();
                String name = connection.getHeaderField("icy-name");
                stats.streamName = name != null ? name : "";
                stats.bitrate = toInt(connection.getHeaderField("icy-br"));
            } finally {
                // The stream body is never read, since a live stream does not end; the connection
                // is closed once its headers are in.
                connection.disconnect();
            }
            // Same protocol, host and port as the stream; a port of -1, when the URL names none,
            // keeps the protocol's default.
            readStatusPage(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html"), stats);
            return stats;
        } catch (IOException e) {
            error = e.toString();
            // Null is what tells onPostExecute to report the error instead of the results.
            return null;
        }
    }

    /**
     * The page's body reads "current,status,peak,max,unique,bitrate,song", e.g.
     * "3,1,10,100,5,128,Artist - Song".
     */
    private void readStatusPage(URL page, StreamStats stats) {
        try {
            HttpURLConnection connection = open(page);
            // Shoutcast serves the page, not the stream, only to a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Stops once 4096 bytes are held; the last read can add up to 1024 more, so the
                // body stays under 5120 bytes.
                while ((read = in.read(buffer)) != -1 && body.size() < 4096) {
                    body.write(buffer, 0, read);
                }
                // Tags are stripped because the page wraps the line in HTML. The limit of 7 keeps
                // commas in the song: "3,1,10,100,5,128,Doe, Jane - Song" gives "Doe, Jane -
                // Song".
                String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
                // With fewer fields the header values stand and the song stays "".
                if (fields.length == 7) {
                    stats.currentListeners = toInt(fields[0]);
                    stats.online = "1".equals(fields[1].trim());
                    stats.peakListeners = toInt(fields[2]);
                    stats.maxListeners = toInt(fields[3]);
                    stats.totalListeners = toInt(fields[4]);
                    // The page's bitrate replaces icy-br.
                    stats.bitrate = toInt(fields[5]);
                    metadata = fields[6].trim();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // No status page: the header values stand
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    private static int toInt(String value) {
        try {
            // A missing or non-numeric value counts as 0.
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats) {
        // Runs on the main thread, so the listener may touch views.
        if (stats == null) {
            listener.onError(error);
            return;
        }
        listener.onHeaderReceived(headers);
        listener.onMetadataReceived(metadata, stats);
    }
}
