/**
 * Two shared zero-length byte arrays, implicitly public, static and final.
 */
public interface ByteConstants {
    byte[] excludedIds = new byte[0];
    byte[] noBytes = new byte[0];
}
