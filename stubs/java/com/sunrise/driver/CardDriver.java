// Stand-in for com.sunrise.driver.CardDriver of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.driver;

/** A driver for one kind of card in the terminal's slot. */
public abstract class CardDriver {
}
