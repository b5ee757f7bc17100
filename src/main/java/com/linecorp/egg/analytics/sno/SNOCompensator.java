package com.linecorp.egg.analytics.sno;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.UUID;

/***
 * Implementation detail of the SNO algorithm.
 */

public class SNOCompensator {
    private static final String RAND_UUID_FILE = "rand_id.mhg";

    // We retrieve android id, device id and generated uuid in order : if current id is null or empty, use following id.
    private static final String PREFIX_ANDROID_ID = "a";
    private static final String PREFIX_DEVICE_ID = "d";
    private static final String PREFIX_UUID = "e";

    // Number of trailing MD5 hex chars used, so that prefix + hash is 24 chars long.
    static final int USED_MD5_LENGTH = 23;
    static Context context;

    /**
     * Returns a 24-char id made of one prefix char and 23 hex chars. The source is the first
     * non-empty of: android id, telephony device id, then the UUID stored in a file. Any exception
     * gives null.
     */
    public static String getSNO(Context context) {
        SNOCompensator.context = context;
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String prefix = PREFIX_ANDROID_ID;
            if (id == null || id.length() == 0) {
                id = SNOUtil.getNonNullDeviceId(context);
                prefix = PREFIX_DEVICE_ID;
                if (id == null || id.length() == 0) {
                    id = getRandomUUID();
                    prefix = PREFIX_UUID;
                }
            }
                return encryptByteArrayTo24Chars(prefix, id);
        } catch(Exception e) {

        }

        return null;
    }


    /**
     * returns a String which have 24 length string.
     * 'a'(android id): a{23 char length},
     * 'd'(device id fallback): d{23 char length},
     * 'e'(random UUID file fallback): e{23 char length}
     *
     * @param prefix single char prefix which must be one of a, d or e.
     * @param str str to encrypt
     * @return String
     * @throws Exception
     */
    public static String encryptByteArrayTo24Chars(String prefix, String str) throws Exception {

        String hashedStr = getMD5Hashed(str);
        // MD5 hex is always 32 chars, so this keeps chars 9..31, the last 23. With the prefix the
        // result is 24 chars.
        String retStr = hashedStr.substring(hashedStr.length() - USED_MD5_LENGTH, hashedStr.length());

        return prefix + retStr;
    }


    public static String getMD5Hashed(String input) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(input.getBytes());
        byte[] digest = md.digest();
        md.reset();
        return new String(convertToHex(digest));
    }

    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            // The unsigned shift and mask give the high nibble first. The do-while runs twice
            // (two_halfs 0, then 1), taking the low nibble second. Every byte gives exactly two
            // chars, e.g. 0x0A -> "0a".
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }


    /**
     * Reuses the first line of the stored file so the id stays the same across calls. Only a
     * missing or empty value makes a new UUID and writes it.
     */
    static String getRandomUUID() {
        String uuid = SNOUtil.getStringFromFile(context, RAND_UUID_FILE);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SNOUtil.writeToFile(context, uuid, RAND_UUID_FILE);
        }

        return uuid;
    }


}
