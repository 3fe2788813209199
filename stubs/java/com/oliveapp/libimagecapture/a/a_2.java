/*
 * Stand-in for com.oliveapp.libimagecapture.a.a_2, the capture handle that the face-ID SDK hands to
 * its listener with a captured card image. The app only passes it along, so it carries nothing.
 */
package com.oliveapp.libimagecapture.a;

public interface a_2 {
}
