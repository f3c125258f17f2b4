package daltalix.core;

import java.security.MessageDigest;

/**
 * A class that creates md5 hashes
 */
public final class Md5Hasher {

    /**
     * Calculates a md5 {@link String} from the given payload
     *
     * @param payloadString the source data
     * @return the md5 string or on error {@code ""} empty string
     */
    public static String toMd5Hex(String payloadString) {
        // Null input and any hashing failure both give the empty string, never null.
        if (payloadString == null) {
            return "";
        }
        // getBytes uses the platform default charset, so non-ASCII input can hash differently
        // across devices.
        final byte[] md5Hash = md5Digest(payloadString.getBytes());
        if (md5Hash == null) {
            return "";
        }
        try {
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < md5Hash.length; i++) {
                // Masking with 0xFF keeps negative bytes in 0..255, e.g. byte -1 gives "ff"
                // instead of "ffffffff"; %02x keeps two digits, e.g. byte 5 gives "05".
                hexString.append(String.format("%02x", 0xFF & md5Hash[i]));
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.d(e + " while creating hex string from md5 hash: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns null when MD5 is unavailable or hashing fails.
     */
    public static byte[] md5Digest(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            return md.digest();
        } catch (Exception e) {
            Log.d(e + " when creating md5 hash: " + e.getMessage());
        }
        return null;
    }
}
