/*
 * Fetches one URL into a file. A status outside 2xx or a listed MIME type fails with IOException
 * before the file is opened. Otherwise the body is copied in 8192-byte reads. The listener hears
 * each time at least chunkSize new bytes have arrived, and once more at the end unless it stopped
 * the copy.
 */
package com.evretec.cartoon.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Transfers one URL to a file over HttpURLConnection, reporting progress to a listener that can
 * stop the transfer.
 */
final class Downloads {

    interface Listener {
        /** Returns true to stop the transfer. */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);

        int chunkSize();
    }

    private Downloads() {
    }

    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 200–299, for example 304 or 404, aborts here, so no output file
            // is created.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the part before the first semicolon counts, so "audio/mpeg; charset=x"
                // compares as audio/mpeg, ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Example with chunkSize 20000 and full 8192-byte reads: the first report
                    // comes at 24576 bytes, the next once the total reaches at least 44576, so at
                    // 49152; reported holds the last reported total.
                    if (total - reported >= listener.chunkSize()) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            // Returning here still runs both finally blocks, which close the
                            // streams and disconnect; the partly written file stays on disk and no
                            // final report is made.
                            return;
                        }
                    }
                }
                // Gives the full total, even when fewer than chunkSize bytes arrived since the
                // previous report.
                listener.onProgress(total);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
