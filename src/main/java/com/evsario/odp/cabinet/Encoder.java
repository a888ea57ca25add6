/*
 * Encrypts and decrypts text with the Rijndael helper in CBC mode, using 128-bit blocks and keys.
 * Both the key bytes and the IV bytes are SHA-256 digests of the given strings. encode turns UTF-8
 * text into Base64 ciphertext. decode takes raw ciphertext bytes, already Base64-decoded by the
 * caller, and returns UTF-8 text, or null on any failure.
 */
package com.evsario.odp.cabinet;

import android.util.Log;

import com.evsario.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encoder {

    private static final String TAG = Encoder.class.getName();

    private Encoder() {}

    public static byte[] getSHA256Message(byte[] text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) { }

        // SHA-256 is an algorithm every Java platform must provide, so getInstance is expected to
        // succeed.
        digest.reset();
        return digest.digest(text);
    }

    public static String encode(String pass, String iv, String data) {
        String ret = null;
        try {
            byte[] arr = data.getBytes("UTF-8");
            // The 32-byte digests are passed as key and IV; Key128 and Block128 select the sizes
            // Rijndael works with.
            byte[] crypted = Rijndael.EncryptData(arr, getSHA256Message(pass.getBytes("UTF-8")),
                    getSHA256Message(iv.getBytes("UTF-8")),
                    Rijndael.BlockSize.Block128, Rijndael.KeySize.Key128, Rijndael.EncryptionMode.ModeCBC);
            ret = Base64.encodeBytes(crypted);

        } catch (UnsupportedEncodingException e) { }

        return ret;
    }

    public static String decode(String pass, String iv, byte[] data) {
        String ret = null;
        try {
            // Any Throwable from decryption or from building the string is logged and makes the
            // result null.
            byte[] decrypted = Rijndael.DecryptData(data, getSHA256Message(pass.getBytes("UTF-8")),
                    getSHA256Message(iv.getBytes("UTF-8")),
                    Rijndael.BlockSize.Block128, Rijndael.KeySize.Key128, Rijndael.EncryptionMode.ModeCBC);
            ret = new String(decrypted, "utf-8");
        }
        catch (Throwable e) { Log.e(TAG, Log.getStackTraceString(e)); }

        return ret;
    }
}
