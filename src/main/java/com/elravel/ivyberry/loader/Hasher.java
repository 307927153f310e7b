/*
 * Turns byte arrays into lowercase hex message digests, which Fetcher uses to check cached files,
 * and passes download progress on to a LoaderFrame when built with the package constructor.
 */
package com.elravel.ivyberry.loader;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class Hasher {
    LoaderFrame frame;

    public Hasher() {
    }

    /**
     * An unsupported algorithm name surfaces as a RuntimeException wrapping the
     * GeneralSecurityException.
     */
    public static String hexDigest(byte[] data, String algorithm) {
        try {
            MessageDigest digester = MessageDigest.getInstance(algorithm);
            byte[] hash = digester.digest(data);
            return toHex(hash);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String sha1(byte[] data) {
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            byte[] hash = digester.digest(data);
            return toHex(hash);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xFF keeps bytes positive and short results are padded, so 0x0A becomes
            // "0a" and each byte yields two characters.
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() < 2) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Needs a frame; the no-argument constructor leaves it null.
     */
    public void setProgress(int progress) {
        this.frame.setProgress(progress);
    }

    Hasher(Loader loader, LoaderFrame frame) {
        this.frame = frame;
    }
}
