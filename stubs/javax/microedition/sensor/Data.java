package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's Data (served by no registry): the members the game calls.
 */
public interface Data {

    /**
     * JSR 256's Data has more.
     */
    ChannelInfo getChannelInfo();

    int[] getIntValues();
}
