public interface ByteConstants {
    /**
     * Shared zero-length arrays avoid allocating new empty arrays.
     */
    byte[] emptyBytesA = new byte[0];
    byte[] noBytes = new byte[0];
}
