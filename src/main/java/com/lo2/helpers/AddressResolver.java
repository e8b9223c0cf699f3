/*
 * Encrypts and decrypts message text with a key read from the app's private "Twyxt" preferences,
 * and carries the ciphertext as lowercase hex. encryptValue and decryptValue build a password from
 * the stored key and pass it to encrypt or decrypt. Those pick either the password-based AES-256
 * JNCryptor cipher or plain AES/CBC, depending on the static usePasswordCipher flag. The plain
 * path turns the password into a key with padToKeySize and shares one IV between encryptAes and
 * decryptAes. Both directions must therefore run under the same static settings.
 */
package com.lo2.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.ByteArrayBuffer;

public class AddressResolver {

    /**
     * Number of key bytes padToKeySize writes for the plain AES path; 16 bytes selects AES-128 in
     * encryptAes and decryptAes.
     */
    private static int keyLength = 16; // Keylength used for encrypting
    /**
     * encrypt and decrypt both read this flag, so text encrypted under one setting decrypts only
     * under the same setting.
     */
    private static boolean usePasswordCipher = true; // Use password-based cipher vs pure AES
    /**
     * Passed to every AES256JNCryptor built in encrypt and decrypt.
     */
    private static int iterationCount = 10;
    static String zeroKey = "0000000000000000";
    static byte[] ivBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    /**
     * Built once and used by both encryptAes and decryptAes, so decryption sees the same IV that
     * encryption used.
     */
    private static IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
    private static final String TAG = AddressResolver.class.getSimpleName();

    private static String encrypt(String key, String value) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, org.cryptonode.jncryptor.CryptorException {
        if(usePasswordCipher) {
            org.cryptonode.jncryptor.AES256JNCryptor pbeCipher = new org.cryptonode.jncryptor.AES256JNCryptor(iterationCount);
            // The UTF-8 plaintext is encrypted and the resulting bytes are hex-encoded, so the
            // returned string is twice the ciphertext's byte length.
            return AddressResolver.bytesToHex(pbeCipher.encryptData(value.getBytes("utf-8"), key.toCharArray()));
        } else {
            byte[] keyBytes = AddressResolver.padToKeySize(key);
            return AddressResolver.bytesToHex(encryptAes(keyBytes, value.getBytes("utf-8")));
        }
    }

    private static String decrypt(String key, String encryptedValue) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, org.cryptonode.jncryptor.CryptorException {
        String result;
        if(usePasswordCipher) {
            org.cryptonode.jncryptor.AES256JNCryptor pbeCipher = new org.cryptonode.jncryptor.AES256JNCryptor(iterationCount);
            // The hex is turned back into bytes before decryption; new String uses the platform
            // default charset, which is UTF-8 on Android.
            result = new String(pbeCipher.decryptData(hexToBytes(encryptedValue), key.toCharArray()));
        } else {
            byte[] valueBytes = hexToBytes(encryptedValue);
            byte[] keyBytes = padToKeySize(key);
            byte[] returnBytes = decryptAes(keyBytes, valueBytes);
            result = new String( returnBytes);
        }
        return result;
    }

    /**
     * Copies the first min(keyLength, key.length()) bytes of the UTF-8 key, then appends zero
     * bytes to make up keyLength written bytes. For example, a 32-character password keeps 16
     * bytes, while "abc" gives 3 key bytes plus 13 zero bytes.
     */
    private static byte[] padToKeySize(String key) {
        ByteArrayBuffer keyBuffer = new ByteArrayBuffer(0);
        int appendLength = Math.min(keyLength, key.length());
        try {
            keyBuffer.append(key.getBytes("utf-8"), 0, appendLength);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // This is zero or less when the key has at least 16 characters, so nothing is appended.
        int paddingLength = keyLength - appendLength;
        if(paddingLength > 0) {
            keyBuffer.append(new byte[paddingLength], 0, paddingLength);
        }
        return keyBuffer.buffer();
    }

    private static byte[] encryptAes(byte[] key, byte[] value)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // PKCS5 padding rounds the output up to the next 16-byte block: 5 bytes become 16, and 16
        // bytes become 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        return cipher.doFinal(value);
    }

    private static byte[] decryptAes(byte[] key, byte[] value)
        throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
               BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        return cipher.doFinal(value);
    }

    /**
     * Parses each pair of hex digits in base 16. For example, "0aff" becomes {0x0a, -1}, because
     * 255 narrows to -1 as a byte. A trailing odd character is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hexStr) {
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hexStr.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    /**
     * A null array gives an empty string; otherwise each byte becomes exactly two lowercase hex
     * digits.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        else {
            StringBuffer hexStr = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(hexStr, bytes[i]);
            }
            return hexStr.toString();
        }
    }

    private static void appendHexByte(StringBuffer s, byte b) {
        // The & 0x0f masks undo sign extension. For b = -1, b >> 4 is -1, and masking gives 15,
        // which is 'f'.
        s.append("0123456789abcdef".charAt((b >> 4) & 0x0f)).append("0123456789abcdef".charAt(b & 0x0f));
    }

    // Returns null when no usable key is stored; on an error the input is returned unchanged.
    public static String encryptValue(Context context, String messageText){
        String encrypted = messageText;
        try {
            SharedPreferences preferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
            String key = preferences.getString("encKey", "");
            if(key.length() >= 16){
                // Keeps only the first 16 characters of the stored key and appends a fixed
                // 16-character suffix, giving a 32-character password. decryptValue must build the
                // same password.
                key = key.substring(0,16).concat("AD49").concat("A94F").concat("1825").concat("B61A");
                Log.v(TAG, "Encrypting message");
                encrypted = encrypt(key, messageText);
            }
            else{
                encrypted = null;
            }
            return encrypted;
        }
        catch(Exception e){
            // encrypted is reassigned only after encrypt succeeds, so the original text comes back
            // here.
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Unlike encryptValue, a short or missing key returns the input unchanged. A failure also
     * returns the input, so the result alone doesn't show whether decryption happened.
     */
    public static String decryptValue(Context context, String messageText){
        String plaintext;
        try {
            SharedPreferences preferences = context.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
            String key = preferences.getString("encKey", "");
            if(key.length() >= 16){
                // Must match the password built in encryptValue, or decryption fails and the
                // ciphertext is returned.
                key = key.substring(0,16).concat("AD49").concat("A94F").concat("1825").concat("B61A");
                Log.v(TAG, "CIPHERTEXT: " + messageText);
                plaintext = decrypt(key, messageText);
            }
            else{
                plaintext = messageText;
            }
            return plaintext;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return messageText;
    }

}
