package com.evretec.cartoon.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream server's status page, /7.html: one line of comma-separated values (current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title).
 * A page it can't read gives null.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Such servers answer a browser with the page and anyone else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String page = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
                TrackMetadata metadata = new TrackMetadata(values[6]);
                metadata.currentListeners = Integer.parseInt(values[0].trim());
                metadata.status = Integer.parseInt(values[1].trim());
                metadata.peakListeners = Integer.parseInt(values[2].trim());
                metadata.maxListeners = Integer.parseInt(values[3].trim());
                metadata.uniqueListeners = Integer.parseInt(values[4].trim());
                metadata.bitrate = Integer.parseInt(values[5].trim());
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
