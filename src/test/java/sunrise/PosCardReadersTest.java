/*
 * Runs one scenario against the SIM readers of both POS terminals. Each test passes method
 * references for a reader's steps to readsIccidAndWritesImsiAndSmsCentre, which reads the blank
 * card, writes IMSI and SMS centre, and checks the card's new state. Each reader has its own
 * static slot: LianDi's is in CardReaderManager and NewLand's in the a_2 module. Each test fills
 * its slot with a SimCard before building the reader, and both slots are emptied after every test.
 */
package sunrise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sunrise.icardreader.model.IDReadCardInfo;
import com.sunrise.reader.CardReaderManager;

import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.devices.SimCard;
import sunrise.liandipos.LianDiPosCardReader;
import sunrise.newlandpos.NewLandPosCardReader;

/** The SIM readers of the two POS terminals, on the stand-in SIM card in the terminal's slot. */
@RunWith(RobolectricTestRunner.class)
public class PosCardReadersTest {
    static final String ICCID = "89860312345678901234", IMSI = "460011234567890", SMSC = "+8613800100500";

    /**
     * The slots are static and outlive a test, so emptying both keeps emptySlotFailsEveryStep on
     * empty slots whatever order JUnit runs the tests in.
     */
    @After
    public void emptySlots() {
        CardReaderManager.insertCard(null);
        com.b.c.d.a.a.a_2.insertCard(null);
    }

    /**
     * On a blank card: ICCID and card info (success, type "0" = blank); then IMSI and SMS-centre
     * number written to the card, which then reads as type "1".
     */
    static void readsIccidAndWritesImsiAndSmsCentre(SimCard sim, ToIntFunction<byte[]> readSimIccid,
            Supplier<IDReadCardInfo> readCardInfo, BiPredicate<String, String> writeSimCard) {
        // There is one byte per character of the 20-digit ICCID. The reader fills the array in
        // place and returns 0; the empty-slot test expects -1 on failure.
        byte[] iccid = new byte[20];
        assertEquals(0, readSimIccid.applyAsInt(iccid));
        assertArrayEquals(ICCID.getBytes(), iccid);
        checkCardInfo(readCardInfo.get(), "0");

        // The values are written through the reader, then checked on the SimCard itself, so they
        // must have reached the card.
        assertTrue(writeSimCard.test(IMSI, SMSC));
        assertEquals(IMSI, sim.imsi());
        assertEquals(SMSC, sim.smsc());
        checkCardInfo(readCardInfo.get(), "1");
    }

    static void checkCardInfo(IDReadCardInfo info, String cardType) {
        assertEquals(IDReadCardInfo.RES_CARD_SUCCESS, info.retCode);
        assertEquals(cardType, info.CARDTYPE);
        assertEquals(ICCID, info.ICCID);
    }

    @Test
    public void lianDiReadsIccidAndWritesImsiAndSmsCentre() throws Exception {
        SimCard sim = SimCard.load();
        CardReaderManager.insertCard(sim);
        LianDiPosCardReader reader = new LianDiPosCardReader();
        boolean[] ready = {false};
        // The callback must run before searchCard returns, since ready is asserted right after
        // with no looper run between. The one-element array lets the lambda set it.
        reader.setRegisterICCardLister(() -> ready[0] = true);
        reader.searchCard(RuntimeEnvironment.getApplication());
        assertTrue(ready[0]);

        readsIccidAndWritesImsiAndSmsCentre(sim, reader::readSimICCID, reader::readCardInfo, reader::writeSimCard);
    }

    @Test
    public void newLandReadsIccidAndWritesImsiAndSmsCentre() throws Exception {
        SimCard sim = SimCard.load();
        com.b.c.d.a.a.a_2.insertCard(sim);
        NewLandPosCardReader reader = new NewLandPosCardReader();
        assertTrue(reader.connectDevice(RuntimeEnvironment.getApplication()));

        readsIccidAndWritesImsiAndSmsCentre(sim, reader::readSimICCID, reader::readCardInfo, reader::writeSimCard);
        reader.disconnectDevice();
    }

    @Test
    public void emptySlotFailsEveryStep() {
        NewLandPosCardReader reader = new NewLandPosCardReader();
        assertTrue(reader.connectDevice(RuntimeEnvironment.getApplication()));
        // Nothing was inserted, and the last test's slots were emptied, so each step meets no card
        // and must report failure: retCode "-2", -1, false, and no LianDi callback.
        assertEquals("-2", reader.readCardInfo().retCode);
        assertEquals(-1, reader.readSimICCID(new byte[20]));
        assertFalse(reader.writeSimCard(IMSI, SMSC));

        boolean[] ready = {false};
        LianDiPosCardReader lianDi = new LianDiPosCardReader();
        lianDi.setRegisterICCardLister(() -> ready[0] = true);
        lianDi.searchCard(RuntimeEnvironment.getApplication());
        assertFalse(ready[0]);
    }
}
