package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's DataListener (served by no registry).
 */
public interface DataListener {

    void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
