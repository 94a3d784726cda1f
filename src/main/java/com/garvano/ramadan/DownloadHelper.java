package com.garvano.ramadan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads to a file.
 */
public class DownloadHelper {
    public interface ProgressListener {
        /**
         * Called with the bytes read so far each time another threshold's worth has arrived, and
         * once at the end. Returning true cancels the download.
         */
        boolean onProgress (long progressBytes);

        int getUpdateThreshold ();

        /**
         * The response's length, or 0 when the server does not send one.
         */
        void setTotalBytes (long totalBytes);
    }

    /**
     * GETs url into the file to. The body goes to a ".part" file beside it that is renamed once
     * complete, so an error or a cancel leaves no partial file. Throws IOException for an HTTP
     * error status or a MIME type listed in unacceptableMimeTypes.
     */
    public static void download (String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL (url).openConnection ();
        File part = new File (to.getPath () + ".part");
        try {
            connection.setConnectTimeout (15000);
            connection.setReadTimeout (30000);
            if (acceptHeader != null) {
                connection.setRequestProperty ("Accept", acceptHeader);
            }
            int code = connection.getResponseCode ();
            if (code < 200 || code >= 300) {
                throw new IOException ("HTTP " + code + " " + connection.getResponseMessage () + ": " + url);
            }
            String mimeType = connection.getContentType ();
            if (mimeType != null) {
                mimeType = mimeType.split (";")[0].trim ().toLowerCase (Locale.US);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains (mimeType)) {
                    throw new IOException ("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            listener.setTotalBytes (Math.max (connection.getContentLengthLong (), 0));
            int threshold = listener.getUpdateThreshold ();
            long progress = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream (); OutputStream out = new FileOutputStream (part)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!cancelled && (n = in.read (buffer)) != -1) {
                    out.write (buffer, 0, n);
                    progress += n;
                    if (progress - reported >= threshold) {
                        reported = progress;
                        cancelled = listener.onProgress (progress);
                    }
                }
            }
            if (!cancelled) {
                cancelled = listener.onProgress (progress);
            }
            if (!cancelled && !part.renameTo (to)) {
                throw new IOException ("Unable to write " + to);
            }
        }
        finally {
            part.delete ();
            connection.disconnect ();
        }
    }
}
