package javax.microedition.sensor;

/**
 * Stand-in for JSR 256's ChannelInfo (served by no registry): the member the game calls.
 */
public interface ChannelInfo {

    /**
     * JSR 256's ChannelInfo has more.
     */
    String getName();
}
