// Stand-in for com.sunrise.buffer.StatusBuffer of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.buffer;

/** The terminal's status for a power-on; nothing in the app reads it. */
public class StatusBuffer {
}
