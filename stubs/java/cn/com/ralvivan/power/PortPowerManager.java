// Stand-in for cn.com.ralvivan.power.PortPowerManager, the POS terminal's power switch for its
// serial card reader (vendor library, no Maven artifact).
package cn.com.ralvivan.power;

/** The stand-in serial devices are always powered, so switching changes nothing. */
public class PortPowerManager {
    private static final PortPowerManager instance = new PortPowerManager();

    public static PortPowerManager getInstance() {
        return instance;
    }

    public void powerOn() {
    }

    public void powerOff() {
    }

    public void enablePort() {
    }

    public void disablePort() {
    }
}
