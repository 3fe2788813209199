/*
 * Stand-in for the face-ID SDK's obfuscated listener (com.gzt.faceid5sdk.a.a_2), written from its
 * implementer WebViewFragment.
 */
package com.gzt.faceid5sdk.a;

public interface a_2 {

    /** An ID-card side was captured: its JPEG and the capture handle. */
    void a(byte[] image, com.oliveapp.libimagecapture.a.a_2 capture);

    /** A face image was taken. */
    void a(byte[] image);

    /** The liveness check passed: the face JPEG. */
    void b(byte[] image);

    /** Capture or liveness failed: the message and the SDK's code. */
    void a(String message, String code);
}
