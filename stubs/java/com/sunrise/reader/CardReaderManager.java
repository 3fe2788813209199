// Stand-in for com.sunrise.reader.CardReaderManager of the LianDi POS terminal's SDK (vendor, no
// Maven artifact): the terminal's card slot. The test harness or the start command puts a card
// (a stand-in device) in it with insertCard().
package com.sunrise.reader;

import com.sunrise.driver.CardDriver;
import com.sunrise.driver.CpuCardDriver;
import com.sunrise.exception.AccessException;
import com.sunrise.exception.DeviceException;
import com.sunrise.exception.LoginException;
import com.sunrise.exception.ServiceException;

import java.util.function.UnaryOperator;

public class CardReaderManager {
    private static final CardReaderManager instance = new CardReaderManager();
    private static UnaryOperator<byte[]> card;

    public static CardReaderManager getInstance() {
        return instance;
    }

    /** Puts a card in the slot (null takes it out): it takes a command APDU and gives back its reply. */
    public static void insertCard(UnaryOperator<byte[]> inserted) {
        card = inserted;
    }

    /** Reports the card in the slot, if there is one, then ends the search. */
    public void searchCard(CardSearchListener listener)
            throws DeviceException, ServiceException, LoginException, AccessException {
        if (card != null) {
            listener.onCardFound();
        }
        listener.onSearchFinished();
    }

    /** A search ends by itself, so there is nothing to stop. */
    public void stopSearch() throws DeviceException {
    }

    public CardDriver getCardDriver(String type) throws DeviceException {
        if (!"CPU".equals(type) || card == null) {
            throw new DeviceException("no " + type + " card in the slot");
        }
        return new CpuCardDriver(card);
    }
}
