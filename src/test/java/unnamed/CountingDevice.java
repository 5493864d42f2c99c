package unnamed;

import org.microemu.device.j2se.J2SEDevice;

/**
 * The emulator's own device, counting the vibrations the game asks for; handed to the host with
 * --device.
 */
public class CountingDevice extends J2SEDevice {

    /**
     * This is static so the tests can read it. It counts every vibrate call since loading.
     */
    static int vibrations;

    public boolean vibrate(int duration) {
        vibrations++;
        return true;
    }
}
