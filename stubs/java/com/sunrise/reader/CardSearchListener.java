// Stand-in for com.sunrise.reader.CardSearchListener of the LianDi POS terminal's SDK (vendor, no Maven artifact).
package com.sunrise.reader;

/** Told what a card search finds; getReader() gives the drivers for the card found. */
public abstract class CardSearchListener {
    public abstract void onError(int code);

    public abstract void onCardFound();

    public abstract void onSearchFinished();

    public CardReaderManager getReader() {
        return CardReaderManager.getInstance();
    }
}
