/*
 * Holds the one Fetcher that all downloads go through: init installs RemoteStorage, and download
 * hands each request to it unchanged. A call made before init fails with IOException instead of
 * reaching a null fetcher.
 */
package org.velnerix.service;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a file of the app's download server to a local file through the installed Fetcher
 * (RemoteStorage, installed by init at start-up). Callbacks come on the UI thread.
 */
public class Downloader {

    public interface Fetcher {
        void fetch(String path, File out, SuccessCallback success, ErrorCallback error);
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    public interface ErrorCallback {
        void onFailure(Exception e);
    }

    /**
     * volatile, so a fetcher installed by init on one thread is seen by download calls on other
     * threads.
     */
    private static volatile Fetcher fetcher;

    /** Installs RemoteStorage as the fetcher. */
    public static void init() {
        fetcher = new RemoteStorage();
    }

    /** Throws IOException when no fetcher is installed. */
    public static void download(String path, File out, SuccessCallback success, ErrorCallback error)
            throws IOException {
        // The field is read once, so the null check and the fetch use the same fetcher even if
        // init replaces it in between.
        final Fetcher current = fetcher;
        if (current == null) {
            throw new IOException("Downloader: no fetcher");
        }
        current.fetch(path, out, success, error);
    }
}
