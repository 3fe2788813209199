package com.sunrise.reader;

/**
 * Stands in for the SR reader SDK's background service; the stand-in runs none, so there is
 * nothing to stop.
 */
public class ReaderManagerService {

    public static void stopServer() {
    }
}
