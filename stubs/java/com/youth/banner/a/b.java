/*
 * Stand-in for com.youth.banner's obfuscated page-click listener (com.youth.banner.a.b), written from
 * its implementer MainActivity.
 */
package com.youth.banner.a;

public interface b {

    /** The page at this position was clicked. */
    void a(int position);
}
