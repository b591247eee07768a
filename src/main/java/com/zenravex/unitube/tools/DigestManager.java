/*
 * Computes MD5 digests as 32-character lowercase hex strings, either of a file's bytes or of a
 * string.
 */
package com.zenravex.unitube.tools;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestManager {
    private static DigestManager instance;

    public static DigestManager getInstance() {
        if (instance == null) {
            instance = new DigestManager();
        }
        return instance;
    }

    /**
     * Each byte is masked to 0–255 and written as two hex digits, so 0x0A gives "0a" and -1 gives
     * "ff". Null or empty input gives null.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns null for a path that is not a regular file, and on any read or digest error.
     * Otherwise it streams the file in 1024-byte blocks.
     */
    public String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytesToHexString(digest.digest());
    }

    /**
     * Signum 1 makes BigInteger read the digest as positive. toString(16) drops leading zeros, so
     * the loop pads the result back to 32 characters. If MD5 is unavailable, the input is returned
     * unchanged. The bytes come from the default charset.
     */
    public String getStringMD5(String url) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(url.getBytes());
            byte[] bytes = md5.digest();
            BigInteger bigInt = new BigInteger(1, bytes);
            url = bigInt.toString(16);
            while (url.length() < 32) {
                url = "0" + url;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return url;
    }
}
