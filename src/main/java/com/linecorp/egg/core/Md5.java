package com.linecorp.egg.core;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a string into its MD5 digest as 32 lowercase hex characters.
 */
public class Md5 {

    public static String hash(String input) {
        String md5 = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes());
            // Signum 1 keeps the number non-negative, but toString drops leading zeros, so a
            // digest starting with byte 0x0a gives 31 characters and the loop pads it back to 32.
            BigInteger bigInt = new BigInteger(1,digest);

            md5 = bigInt.toString(16);

            while( md5.length() < 32 ){
                md5 = "0"+md5;
            }

        } catch(NoSuchAlgorithmException e) {
            // just ignore here
        }

        // Null when MD5 is unavailable.
        return md5;
    }
}
