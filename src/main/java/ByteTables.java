/**
 * Exposes two shared byte arrays as interface constants, usable unqualified by implementing
 * classes.
 */
public interface ByteTables {
    public static final byte[] indexTable = {12, 13, 14, 15, 16, 17};
    public static final byte[] singleTable = {1};
}
