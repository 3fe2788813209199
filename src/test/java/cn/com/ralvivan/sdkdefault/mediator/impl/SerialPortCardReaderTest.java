/*
 * Drives SerialPortCardReader against the SerialSimReader device plugged into a fixed serial-port
 * path, holding a SimCard whose stored values the test inspects. readIccid returns 0 for a blank
 * card, 1 once the card has been written and -1 with no device. The reader is quit and the path
 * detached after every test, so each test starts with nothing attached.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import android_serialport_api.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.devices.SerialSimReader;
import stubs.devices.SimCard;

/** The serial-port SIM reader, with the stand-in reader module and SIM card on /dev/ttyHSL1. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortCardReaderTest {
    static final String PORT = "/dev/ttyHSL1";
    private final SerialPortCardReader reader =
            new SerialPortCardReader(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());

    @After
    public void unplug() {
        // As an @After method this runs even when a test fails, so no device is left at the path
        // for the next test.
        reader.quit();
        SerialPort.detach(PORT);
    }

    @Test
    public void readsIccidOfBlankCardThenWritesImsiAndSmsCentre() throws Exception {
        SimCard sim = SimCard.load();
        new SerialSimReader(sim).plugInto(PORT);

        assertTrue(reader.OpenPort(PORT));
        // Twenty bytes, read back below as the ICCID's twenty ASCII characters.
        byte[] iccid = new byte[20];
        assertEquals(0, reader.readIccid(iccid));
        assertEquals("89860312345678901234", new String(iccid));

        // The port is opened again before each operation; the test does not rely on it staying
        // open after the previous call.
        reader.OpenPort(PORT);
        assertTrue(reader.writeCardData("460011234567890", "+8613800100500"));
        assertEquals("460011234567890", sim.imsi());
        assertEquals("+8613800100500", sim.smsc());

        reader.OpenPort(PORT);
        // The same card now reads 1 because writeCardData stored the IMSI and SMS centre on it.
        assertEquals("a written card is no longer blank", 1, reader.readIccid(iccid));
    }

    @Test
    public void withNoDeviceOpeningAndReadingFail() {
        // With nothing plugged in, open reports false and readIccid returns -1.
        assertFalse(reader.OpenPort(PORT));
        assertEquals(-1, reader.readIccid(new byte[20]));
    }

    @Test
    public void withNoDeviceWritingFails() {
        // No OpenPort call and no device: writeCardData itself reports false.
        assertFalse(reader.writeCardData("460011234567890", "+8613800100500"));
    }
}
