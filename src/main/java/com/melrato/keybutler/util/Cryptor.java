/*
 * Provides SHA-256 hashing and key-based AES encryption of strings. encryptByAES and decryptByAES
 * both pass the caller's key through selfKey, which stretches or cuts it to 16, 24 or 32
 * characters, so the same key string gives the same AES key in both directions. Ciphertext travels
 * as Base64 without line breaks. Both AES methods report any failure by returning null rather than
 * throwing.
 */
package com.melrato.keybutler.util;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor
{
    public static byte[] hashBySHA256(byte[] data)
    {
        MessageDigest md = null;
        
        try
        {
            md = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            // A missing SHA-256 provider becomes an unchecked exception, so callers never receive
            // a null digest.
            throw new RuntimeException();
        }
        md.update(data);
        return md.digest();
    }


    @SuppressLint("TrulyRandom")
    public static String encryptByAES(String key, String value)
    {
        key = selfKey(key);
        // The AES key is the bytes of the adjusted key string in the platform default charset, so
        // decryption must use the same key string to get the same bytes.
        Key skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        String encryptedValue = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(value.getBytes());
            // NO_WRAP keeps the Base64 text on one line, matching the NO_WRAP flag that
            // decryptByAES uses when decoding.
            encryptedValue = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Null when any step throws, including when value is null, because value.getBytes() runs
        // inside the try.
        return encryptedValue;
    }


    public static String decryptByAES(String key, String value)
    {
        key = selfKey(key);
        Key skeySpec = new SecretKeySpec(key.getBytes(), "AES");
        String decyptedValue = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] valueBytes = Base64.decode(value, Base64.NO_WRAP);
            byte[] original = cipher.doFinal(valueBytes);
            // The plaintext is rebuilt with the default charset, mirroring value.getBytes() in
            // encryptByAES.
            decyptedValue = new String(original);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return decyptedValue;
    }


    /**
     * Pads the key with digits up to the next AES key length (16, 24 or 32),
     * or truncates it to 32 characters.
     */
    private static String selfKey(String key)
    {
        final int _16Bytes = 16;
        final int _24Bytes = 24;
        final int _32Bytes = 32;
        // For "abc" (length 3) the loop appends i % 10 for i = 3..15, giving "abc3456789012345". A
        // 20-character key gets "0123" appended to reach 24. A key of exactly 32 characters falls
        // into the substring branch and is returned unchanged.
        int keyLength = key.length();
        if (keyLength < _16Bytes)
        {
            for (int i = keyLength; i < _16Bytes; ++i)
                key += (i % 10);
        }
        else if (keyLength < _24Bytes)
        {
            for (int i = keyLength; i < _24Bytes; ++i)
                key += (i % 10);
        }
        else if (keyLength < _32Bytes)
        {
            for (int i = keyLength; i < _32Bytes; ++i)
                key += (i % 10);
        }
        else
        {
            key = key.substring(0, _32Bytes);
        }
        return key;
    }
}
