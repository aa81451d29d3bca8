/*
 * Fetches a file over HTTP for Downloader: fetch starts a new thread for each request, which joins
 * the server host to the path, streams the response body into the output file and then posts
 * either the success or the error callback through UiHandler.runOnUi.
 */
package org.velnerix.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.velnerix.App;
import org.velnerix.R;

import cyrenor.android.utils.CyrenorUtils;
import cyrenor.android.utils.L;
import cyrenor.android.utils.UiHandler;
import cyrenor.android.utils.io.CyrenorFileUtils;

class RemoteStorage implements Downloader.Fetcher {

    /**
     * Only a 200 response is copied; any other status throws an Exception carrying the code and
     * message, e.g. "Server returned HTTP 404 Not Found". Streams and the connection are closed in
     * the finally block on every path, and a copy that fails midway can leave a partly written
     * file.
     */
    private void downloadFile(String url, File out) throws Exception {
        if (App.DEBUG) {
            L.logf("RemoteStorage download %s GO", url);
        }

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                final String message = "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
                if (App.DEBUG) {
                    L.warnf("RemoteStorage %s", message);
                }
                throw new Exception(message);
            }

            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(out);

            // Copied in 4096-byte chunks until read returns -1 at end of stream.
            byte[] data = new byte[4096];
            int count;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
        } finally {
            CyrenorFileUtils.closeQuietly(outputStream);
            CyrenorFileUtils.closeQuietly(inputStream);

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The download server, from the setting "download_host" (default SharedPreferences), else
     * R.string.download_host.
     */
    static String getHost() {
        return CyrenorUtils.getPrefs().getString("download_host",
                CyrenorUtils.getString(R.string.download_host));
    }

    /**
     * Every Exception from building the URL or downloading becomes a call to the error callback,
     * so fetch never reports a failure by throwing.
     */
    private void downloadAndNotify(String path, File out, Downloader.SuccessCallback success, Downloader.ErrorCallback error) {
        try {
            // The host is read on each request, so a changed "download_host" setting applies to
            // the next download.
            final String url = getHost() + path;
            downloadFile(url, out);
            UiHandler.runOnUi(() -> success.onSuccess());
        } catch (Exception ex) {
            UiHandler.runOnUi(() -> error.onFailure(ex));
        }
    }

    @Override
    public void fetch(String path, File out, Downloader.SuccessCallback success, Downloader.ErrorCallback error) {
        Thread t = new Thread(() -> downloadAndNotify(path, out, success, error));
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }
}
