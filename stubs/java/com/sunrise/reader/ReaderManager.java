package com.sunrise.reader;

/**
 * Stands in for the SR reader SDK's manager of its decode-server host; no server is contacted,
 * so the host is ignored.
 */
public class ReaderManager {
    private static final ReaderManager manager = new ReaderManager();

    public static ReaderManager getManager() {
        return manager;
    }

    public void intManagerHost(String host, int port) {
    }
}
