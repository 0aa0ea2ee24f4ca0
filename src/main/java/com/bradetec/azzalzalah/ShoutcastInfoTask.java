package com.bradetec.azzalzalah;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html, on the stream's own scheme,
 * host and port. An unreachable server gives {@link ShoutcastInfo#empty()}.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Callback callback;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // A Shoutcast server answers a page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    return ShoutcastInfo.parse(out.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onShoutcastInfo(info);
    }
}
