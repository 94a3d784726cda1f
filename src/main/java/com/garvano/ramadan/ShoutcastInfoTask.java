/*
 * Builds the station's status-page url from a stream url and downloads the page. doInBackground
 * parses the page with ShoutcastInfo.parse, or returns empty() on any IOException. onPostExecute
 * hands the result to the listener.
 */
package com.garvano.ramadan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Fetches the status page /7.html beside a live stream; a failure reports ShoutcastInfo.empty(). */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // Ten seconds each for connecting and for every read, so a silent server ends in the
            // IOException branch.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers answer other user agents with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reads until the stream reports no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            // A page without a body or with fewer than seven fields parses to empty(), the same as
            // a network failure.
            return ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        this.listener.onShoutcastInfo(info);
    }
}
