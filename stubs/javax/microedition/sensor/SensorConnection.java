package javax.microedition.sensor;

import javax.microedition.io.Connection;

/**
 * Stand-in for JSR 256's SensorConnection (served by no registry): the member the game calls.
 */
public interface SensorConnection extends Connection {

    /**
     * JSR 256's interface has more.
     */
    void setDataListener(DataListener listener, int bufferSize);
}
