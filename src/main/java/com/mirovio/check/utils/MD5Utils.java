/*
 * Hashes a string with MD5 and returns the digest as 32 uppercase hex digits.
 */
package com.mirovio.check.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    public static String encode(String ecodeStr){
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            // getBytes uses the platform's default charset, so the same text hashes the same way
            // only where that charset matches.
            byte[] result = digest.digest(ecodeStr.getBytes());
            for(byte b:result){
                int num = b & 0xff;
                String str = Integer.toHexString(num);
                // Keeps two digits per byte: 0x0A gives "a", which is padded to "0a", so 16 digest
                // bytes become 32 characters.
                if(str.length()==1){
                    sb.append("0"+str);
                }else{
                    sb.append(str);
                }
            }
            return sb.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns "" if the algorithm is unavailable.
            return "";
        }
    }
}
