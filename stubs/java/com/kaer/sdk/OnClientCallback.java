package com.kaer.sdk;

/**
 * Stands in for the Kaer reader SDK's progress and server-link callback.
 */
public interface OnClientCallback {
    void preExcute(long time);

    void updateProgress(int progress);

    void onConnectChange(int state);
}
