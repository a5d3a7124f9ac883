/*
 * Holds a byte array with an int code and a compressed flag, all fixed at construction.
 */
package unnamed;

public final class ByteChunk {
  public final int code;
  public final boolean compressed;
  public final byte[] data;

  public ByteChunk(int code, byte[] data, boolean compressed) {
    this.code = code;
    this.data = data;
    this.compressed = compressed;
  }
}
