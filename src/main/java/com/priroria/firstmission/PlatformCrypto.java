/*
 * Encrypts whole 16-byte blocks with AES-128 in CBC mode and no padding, so output length equals
 * input length; null arguments, keys or IVs not 16 bytes, and inputs not a multiple of 16 are
 * rejected first.
 */
package com.priroria.firstmission;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PlatformCrypto {
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] input) throws Exception {
        if (key == null || key.length != 16 || iv == null || iv.length != 16
                || input == null || (input.length % 16) != 0) {
            throw new IllegalArgumentException("AES-CBC input");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }
}
