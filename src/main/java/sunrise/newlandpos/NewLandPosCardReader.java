/*
 * Implements CardTransceiver over an IC card reader obtained from a device manager, so that
 * SimCardHelper can read and write SIM and bank cards. connectDevice must succeed first, because
 * it stores the manager in a static field and fetches the reader into iccReader, which every power
 * and transmit call uses. Each public read or write calls cardPowerOn on slot IC1 as a CPU card,
 * runs one SimCardHelper operation whose APDUs pass through transmitCard, and then calls
 * cardPowerOff. When power-on fails it returns a failure code such as "-2" or "-3". The listener
 * is notified only when a caller invokes iRegisterICCardListerReady.
 */
package sunrise.newlandpos;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.b.b.b;
import com.b.c.d.a.a.a_2;
import com.sunrise.icardreader.model.IDReadCardInfo;
import com.sunrise.simcard.CardTransceiver;
import com.sunrise.simcard.SimCardHelper;

import java.util.concurrent.TimeUnit;

import sunrise.wangpos.IRegisterICCardLister;

public class NewLandPosCardReader implements CardTransceiver {

    /**
     * Set by connectDevice and unset before it, so every card call depends on a successful
     * connect.
     */
    private a_2 iccReader;
    /**
     * Static, so the manager stored by one instance's connectDevice is the one that
     * disconnectDevice uses on any instance.
     */
    private static b deviceManager;

    private IRegisterICCardLister cardListener;

    @Override
    public byte[] transmitCard(byte[] sendbuf) {
        // Every APDU addresses slot IC1 as a CPU card with a 30-second timeout, and the reader's
        // reply array is handed straight back to SimCardHelper.
        return iccReader.a(com.b.c.d.a.a.b.IC1, com.b.c.d.a.a.c.CPUCARD, sendbuf, 30L, TimeUnit.SECONDS);
    }

    public void setRegisterICCardLister(IRegisterICCardLister icCardLister) {
        cardListener = icCardLister;
    }

    private int writeIMSItoUnicom(String IMSI) {
        try {
            if (!this.cardPowerOn())
                return -2;
            SimCardHelper helper = new SimCardHelper(this);
            return helper.writeImsi(IMSI);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return 0;
    }

    @Override
    public void cardPowerOff() {
        try {
            // Exceptions are only logged, so callers that power off in finally blocks never get an
            // exception from here.
            iccReader.b(com.b.c.d.a.a.b.IC1, com.b.c.d.a.a.c.CPUCARD);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean cardPowerOn() {
        try {
            // Success needs a non-null, non-empty reply; a null or empty array, or any exception,
            // counts as failure.
            byte[] rst = iccReader.a(com.b.c.d.a.a.b.IC1, com.b.c.d.a.a.c.CPUCARD);
            if (rst !=null && rst.length > 0)
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public String readBankCardNum() {
        if (!cardPowerOn())
            return IDReadCardInfo.RES_CARD_FAILED;

        SimCardHelper helper = new SimCardHelper(this);
        String BankCardNO = helper.readBankCardNum();
        cardPowerOff();
        return BankCardNO;
    }

    public IDReadCardInfo readCardInfo() {
        IDReadCardInfo idReadCardInfo = new IDReadCardInfo();
        try {
            if (!cardPowerOn()) {
                idReadCardInfo.retCode = "-2";
                return idReadCardInfo;
            }
            SimCardHelper helper = new SimCardHelper(this);
            String re = helper.detectCardType();
            String ICCID = helper.readIccid();
            // CARDTYPE is "1" when detectCardType returns "-1" and "0" otherwise; readSimICCID
            // maps these to return values 1 and 0.
            idReadCardInfo.CARDTYPE = "-1".equalsIgnoreCase(re) ? "1":"0";
            if ("-1".equalsIgnoreCase(ICCID)) {
                idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
                ICCID = "";
            } else {
                idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_SUCCESS;
            }
            idReadCardInfo.ICCID = ICCID;
            return idReadCardInfo;

        } catch (Exception e) {
            e.printStackTrace();
            idReadCardInfo.retCode = IDReadCardInfo.RES_CARD_FAILED;
            return idReadCardInfo;
        } finally {
            // Also runs after the early "-2" return, so a failed power-on is still followed by a
            // power-off.
            cardPowerOff();
        }
    }

    public String readMobileCardAllInfo() {
        if (!cardPowerOn())
            return "-2";

        SimCardHelper helper = new SimCardHelper(this);
        String cardInfo = helper.readMobileCardAllInfo();
        cardPowerOff();
        return cardInfo;
    }

    public String readMobileCardInfo() {
        if (!cardPowerOn())
            return "-2";

        SimCardHelper helper = new SimCardHelper(this);
        String ICCID = helper.readMobileCardInfo();
        cardPowerOff();
        return ICCID;
    }

    public String readMobileICCardSN () {
        if (!cardPowerOn())
            return "-2";
        String ret;
        SimCardHelper helper = new SimCardHelper(this);
        ret = helper.readCardSn();
        cardPowerOff();
        // If the primary serial read returns "-1", the card is power-cycled and the fallback read
        // runs with the same helper.
        if (ret.equals("-1")) {
            if (!cardPowerOn())
                return "-2";
            ret = helper.readCardSnFallback();
            cardPowerOff();
        }
        return ret;
    }

    public int readSimICCID(byte[] iccid) {
        try {
            IDReadCardInfo info = readCardInfo();
            // Only retCode "0" counts as success. iccid must be at least as long as the ICCID's
            // default-charset bytes, or the copy throws and -1 is returned.
            if (info.retCode.equals("0")) {
                if (info.CARDTYPE.equals("1")) {
                    byte aiccid[] = info.ICCID.getBytes();
                    System.arraycopy(aiccid, 0, iccid, 0, aiccid.length);
                    return 1;
                } else if (info.CARDTYPE.equals("0")) {
                    byte aiccid[] = info.ICCID.getBytes();
                    System.arraycopy(aiccid, 0, iccid, 0, aiccid.length);
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Forwards to the listener stored by setRegisterICCardLister, which must have been called
     * first.
     */
    public void iRegisterICCardListerReady() {
        cardListener.ready();
    }

    /**
     * Returns -2 on power-on failure, 0 if the helper throws, and otherwise the helper's code; the
     * card is powered off on every path.
     */
    public int writeMSGNumber(String MSGNo, byte MSGtype) {
        try {
            if (!cardPowerOn())
                return -2;
            SimCardHelper helper = new SimCardHelper(this);
            return helper.writeMsgNumber(MSGNo, MSGtype);
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            cardPowerOff();
        }
        return 0;
    }

    public String writeMobileCard(String iccid) {
        if (!cardPowerOn())
            return "-2";

        SimCardHelper helper = new SimCardHelper(this);
        String ret = helper.writeMobileCard(iccid);
        cardPowerOff();
        return ret;
    }

    public String writeScaleCard(String IMSI, String time1, String time2, String smsNo) {
        try {
            if (!cardPowerOn())
                return "-3";
            SimCardHelper helper = new SimCardHelper(this);
            String ret = helper.writeScaleCard(IMSI, time1, time2, smsNo);
            Log.d("DEBUG", ret + "");
            // "0" means success; otherwise the second "||"-separated field is returned, and a
            // result with no separator falls through to "-3" via the catch.
            if ("0".equals(ret)) {
                return "0";
            } else {
                String[] retTemp = ret.split("\\|\\|");
                return retTemp[1];
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            cardPowerOff();
        }
        return "-3";
    }

    public boolean writeSimCard(String IMSI, String smsNo) {
        System.out.println("写入IMSI:" + IMSI + ",smsNo:" + smsNo);
        // 写IMSI号 & 写短信中心号码
        if (writeIMSItoUnicom(IMSI) != 1)
        {
            cardPowerOff();
            return false;
        }
        // Success needs both writes to return 1; a failed first write powers off above, because
        // writeIMSItoUnicom leaves the card powered.
        return writeMSGNumber(smsNo, (byte) 0) == 1;
    }

    public boolean connectDevice(Context context) {
        try {
            deviceManager = com.b.b.a_2.a();
            // The event handler ignores every event: onEvent forwards to an empty method, and no
            // UI handler is supplied.
            deviceManager.a(context, "com.newland.me.K21Driver", new com.b.d.a.a_2(), new com.b.c.b.d() {
                public void a(com.b.c.a_2 event, Handler handler) {

                }

                public void onEvent(com.b.c.b.c event, Handler handler) {
                    this.a((com.b.c.a_2)event, handler);
                }

                public Handler getUIHandler() {
                    return null;
                }
            });
            deviceManager.a();
            deviceManager.b().a(new com.b.d.a.a_2());
            iccReader = (a_2) deviceManager.b().a(com.b.c.f.COMMON_ICCARDREADER);
        } catch (Exception ex) {
            // Any exception during setup is logged and reported as false, and iccReader may then
            // still be unset.
            Log.d(this.getClass().getName(), "not newlandpos");
            return false;
        }
        return true;
    }

    public void disconnectDevice() {
        try {
            // Exceptions are only logged, including the one thrown when connectDevice never set
            // the manager.
            deviceManager.c();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
