/*
 * Plain holder pairing a byte array with a length and a position.
 */
package unnamed;

public final class ByteBlock {

    public byte[] data;
    public int length;
    public int position;
}
