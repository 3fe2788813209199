/*
 * Adapts a CPU card slot of the card-reader manager to CardTransceiver, so that SimCardHelper can
 * send APDUs to a SIM or bank card and read or write its data. searchCard starts a search. When a
 * card is found, the CPU driver is bound to the configured slot and the registered listener is
 * told it is ready. Until then cpuCard is null, so the other card methods depend on that search
 * having completed. Each public read or write powers the card on, runs one SimCardHelper operation
 * whose APDUs pass through transmitCard, and powers the card off. When power-on fails it returns a
 * failure code such as "-2" or "-3".
 */
package sunrise.liandipos;

import android.content.Context;

import com.sunrise.buffer.ResponseBuffer;
import com.sunrise.buffer.StatusBuffer;
import com.sunrise.driver.CardDriver;
import com.sunrise.driver.CpuCardDriver;
import com.sunrise.exception.AccessException;
import com.sunrise.exception.DeviceException;
import com.sunrise.exception.LoginException;
import com.sunrise.exception.ServiceException;
import com.sunrise.icardreader.model.IDReadCardInfo;
import com.sunrise.reader.CardReaderManager;
import com.sunrise.reader.CardSearchListener;
import com.sunrise.simcard.CardTransceiver;
import com.sunrise.simcard.SimCardHelper;

import sunrise.wangpos.IRegisterICCardLister;

public class LianDiPosCardReader implements CardTransceiver {

    /**
     * Slot number and slot type applied to every CPU driver bound in executeAsCpuCard; being
     * static, they are shared by all instances.
     */
    private static int cpuSlot = 0x6;
    private static int cardSlotType = 0x2;

    /**
     * Null until searchCard finds a card; power-on, power-off and APDU exchange all go through
     * this driver.
     */
    private CpuCardDriver cpuCard;

    /**
     * Set through setRegisterICCardLister and called from the search callback, so it must be set
     * before a card is found.
     */
    IRegisterICCardLister cardListener;

    /**
     * Binds the found driver to the configured slot and slot type; every later power and transmit
     * call uses the driver stored here.
     */
    final void executeAsCpuCard(CardDriver cardObj)
            throws DeviceException {
        cpuCard = (CpuCardDriver) cardObj;
        cpuCard.setSlot(cpuSlot);
        cpuCard.setSlotType(cardSlotType);
    }

    /**
     * Returns -2 if power-on fails, 0 on exception, and otherwise the helper's result. The card
     * stays powered; in writeSimCard the following writeMSGNumber powers it on again and off
     * afterwards, and a failed write is powered off there.
     */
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
        // Failures are only logged, so callers that power off in finally blocks never get an
        // exception from here.
        try {
            cpuCard.powerOff();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The response and status buffers are discarded; success means only that powerOn threw no
     * DeviceException.
     */
    public boolean cardPowerOn() {
        ResponseBuffer re = new ResponseBuffer();
        StatusBuffer gre = new StatusBuffer();
        try {
            cpuCard.powerOn(re, gre);
            return true;
        } catch (DeviceException ex) {
            ex.printStackTrace();
            return false;
        }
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
            // A detectCardType result of "-1" sets CARDTYPE "1" and anything else sets "0";
            // readSimICCID turns these into return codes 1 and 0.
            idReadCardInfo.CARDTYPE = "-1".equalsIgnoreCase(re) ? "1":"0";
            // An ICCID of "-1" marks a failed read, and it is blanked so callers never receive the
            // sentinel as an ICCID.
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
            // Runs on every path, including the early "-2" return, so a failed power-on is still
            // followed by a power-off.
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
        // runs with the same helper; "-2" at that point means the second power-on failed.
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
            // Only retCode "0" counts as success. The ICCID's default-charset bytes are copied to
            // the start of iccid, which must be at least that long, for example 20 bytes for a
            // 20-character ICCID; otherwise the copy throws and -1 is returned.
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

    public void searchCard(Context context) {
        // onError and onSearchFinished do nothing, so a search that finds no card produces no
        // callback to cardListener.
        CardSearchListener searchListener=new CardSearchListener(){
            @Override
            public void onError(int arg0) {
            }

            // a CPU card was found: bind its driver and notify the registered listener
            @Override
            public void onCardFound() {
                try {
                   // If binding the driver throws a DeviceException, the search is stopped and
                   // ready() is not called.
                   executeAsCpuCard(getReader().getCardDriver("CPU"));
                   cardListener.ready();
                }catch (DeviceException e) {
                    e.printStackTrace();
                    stopSearch();
                }
            }

            @Override
            public void onSearchFinished() {

            }
        };
        // Only a DeviceException stops the search; service, login and access errors are logged and
        // the search state is left as is.
        try {
            com.a.a.a.a_2.a(context);
            CardReaderManager.getInstance().searchCard(searchListener);
        } catch (DeviceException ex) {
            ex.printStackTrace();
            stopSearch();
        } catch (ServiceException ex) {
            ex.printStackTrace();
        } catch (LoginException ex) {
            ex.printStackTrace();
        } catch (AccessException ex) {
            ex.printStackTrace();
        }
    }

    public void setRegisterICCardLister(IRegisterICCardLister icCardLister) {
        cardListener = icCardLister;
    }

    public void stopSearch() {
        try {
            CardReaderManager.getInstance().stopSearch();
        } catch (DeviceException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public byte[] transmitCard(byte[] sendbuf) {
        try {
            ResponseBuffer res = new ResponseBuffer();
            // On a DeviceException the search is stopped and null is returned, and SimCardHelper
            // receives that null as the card's response.
            cpuCard.exchangeApdu(sendbuf, res);
            return res.getData();
        } catch (DeviceException ex) {
            stopSearch();
            return null;
        }
    }

    /**
     * Returns -2 if power-on fails, 0 if the helper throws, and otherwise the helper's code; the
     * finally block powers the card off on every path.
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
            // "0" means success; otherwise the second "||"-separated field is returned, e.g.
            // "x||5||y" gives "5". A result with no separator makes the index throw, and the catch
            // then yields "-3".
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
        // Success needs both writes to return 1; the message number is written with type 0.
        return writeMSGNumber(smsNo, (byte) 0) == 1;
    }
}
