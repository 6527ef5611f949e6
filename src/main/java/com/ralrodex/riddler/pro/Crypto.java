/*
 * Encrypts and decrypts strings with AES under a password, in one of three formats chosen by the
 * integer from RiddlerHelper.config.getOsVersion(). Values below 28 use a key drawn from a seeded
 * SHA1PRNG and hex output. Exactly 28 uses a PBKDF2 key with CBC and a Base64 salt]iv]data string,
 * and exactly 30 delegates to AesCipher. Because encrypt and decrypt read the same setting, text
 * can only be decrypted while the setting that was in force when it was encrypted still applies.
 */
package com.ralrodex.riddler.pro;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    /**
     * One shared generator supplies the salts and IVs for the CBC format.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Converts a byte array to hex string
     */
    public static String toHex(byte[] bytes) {
        // A null array yields an empty string rather than an exception.
        if (bytes == null) {
            return "";
        } else {
            // Each byte becomes exactly two hex digits, so this capacity is exact.
            StringBuffer buff = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                appendHexByte(buff, bytes[i]);
            }
            return buff.toString();
        }
    }

    /**
     * Derives a SecretKey from a password (and a salt)
     */
    private static SecretKey deriveKey(String password, byte[] salt) {
        try {
            // Changing either constant changes every derived key, so text encrypted earlier would
            // no longer decrypt.
            int iterations = 1000; // Number of PBKDF2 hardening rounds to use. Larger values increase computation time.
            int keySize = 256; // AES supports key lengths of 128, 192, and 256 bits
            char[] passphraseOrPin = password.toCharArray();

            KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, keySize);
            SecretKey secretKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec);
            // The raw PBKDF2 bytes are rewrapped as an AES key spec so Cipher accepts them. Any
            // failure surfaces as an unchecked RuntimeException.
            return new SecretKeySpec(secretKey.getEncoded(), "AES");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Helper function to append a padded hex byte to a buffer
     */
    private static void appendHexByte(StringBuffer buff, byte value) {
        // The mask is needed because bytes are signed. For -1 (0xFF), value >> 4 is still -1, and
        // & 0x0f turns it into 15, giving 'F'. The next line also gives 'F', so -1 becomes "FF".
        buff.append("0123456789ABCDEF".charAt((value >> 4) & 0x0f));
        buff.append("0123456789ABCDEF".charAt(value & 0x0f));
    }

    private static byte[] randomSalt() {
        // Fresh random bytes on every call mean that encrypting the same text twice gives
        // different output.
        byte[] newSalt = new byte[32];
        random.nextBytes(newSalt);
        return newSalt;
    }

    private static byte[] randomBytes(int size) {
        byte[] r = new byte[size];
        random.nextBytes(r);
        return r;
    }

    /**
     * Converts a hex string to a byte array
     */
    public static byte[] fromHex(String s) {
        // Each pair of characters becomes one byte: "0AFF" gives {10, -1}, the second value coming
        // from the cast of 255. With an odd length the last character is ignored, and a pair that
        // is not hex throws NumberFormatException.
        byte[] r = new byte[s.length()/2];
        for (int i=0; i<r.length;++i) {
            int i2 = i*2;
            String hex = s.substring(i2,i2+2);
            int val = Integer.valueOf(hex,16);
            r[i] = (byte)val;
        }
        return r;
    }

    /**
     * Encrypts data using AES
     */
    private static byte[] aesEncryptBlock(byte [] aesKey, byte [] clearText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Create the actual AES key
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");

        // Bare "AES" leaves the mode and padding to the provider default, and no IV is used.
        // aesDecryptBlock uses the same string, so both sides agree.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);
        return c.doFinal(clearText);
    }

    public static String encrypt(String key, String clearText) throws Exception {
        // Dispatch works like this: a setting of 27 uses encryptV1, 28 uses encryptCbc and 30 uses
        // encryptV30. A setting of 29 or 31 reaches the final branch and throws.
        if (RiddlerHelper.config.getOsVersion() <= 0){
            throw new Exception("Unkonown Algorithm " + RiddlerHelper.config.getOsVersion());
        } else if(RiddlerHelper.config.getOsVersion() < 28){
            return encryptV1(key, clearText);
        } else if (RiddlerHelper.config.getOsVersion() == 28){
            return encryptCbc(key, clearText);
        } else if (RiddlerHelper.config.getOsVersion() == 30){
            return encryptV30(key, clearText);
        } else {
            throw new Exception("Unkonown Algorithm " + RiddlerHelper.config.getOsVersion());
        }
    }

    public static String decrypt(String key, String cipherText) throws Exception {
        // Must mirror encrypt branch for branch, or text written under one setting cannot be read
        // back.
        if (RiddlerHelper.config.getOsVersion() <= 0){
            throw new Exception("Unkonown Algorithm " + RiddlerHelper.config.getOsVersion());
        } else if(RiddlerHelper.config.getOsVersion() < 28){
            return decryptV1(key, cipherText);
        } else if (RiddlerHelper.config.getOsVersion() == 28){
            return decryptCbc(key, cipherText);
        } else if (RiddlerHelper.config.getOsVersion() == 30){
            return decryptV30(key, cipherText);
        } else {
            throw new Exception("Unkonown Algorithm " + RiddlerHelper.config.getOsVersion());
        }
    }

    private static byte[] base64Decode(String string) {
        // Pairs with base64Encode, which also uses NO_WRAP, so the encoded parts never contain
        // line breaks.
        return Base64.decode(string, Base64.NO_WRAP);
    }
    private static byte[] deriveAesKey(byte[] seed) throws NoSuchAlgorithmException{
        // Derives a 128 bit AES key from a SHA1PRNG seeded with the given bytes
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // The same seed must always produce the same key, otherwise decryptV1 could not rebuild
        // the key that encryptV1 used. The generator comes from Sha1PrngProvider rather than from
        // the platform default.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", new Sha1PrngProvider());
        random.setSeed(seed);

        // Initialise and call
        generator.init(128,random);
        return generator.generateKey().getEncoded();
    }
    private static byte[] aesDecryptBlock(byte [] aesKey, byte [] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        // Create the actual AES key
        SecretKeySpec key = new SecretKeySpec(aesKey, "AES");

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptedData);
    }

    public static String encryptV30(String password, String clearText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        AesCipher encoder = new AesCipher();
        // AesCipher takes the text first and the password second, the reverse of this method's
        // parameter order.
        return encoder.encrypt(clearText, password);
    }
    private static String base64Encode(byte[] bytes){
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
    public static String decryptV30(String password, String cipherText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        AesCipher encoder = new AesCipher();
        return encoder.decrypt(cipherText, password);
    }

    public static String encryptV1(String password, String clearText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Convert the password to a 128 bit AES key
        byte[] aesKey = deriveAesKey(password.getBytes());

        // Both password.getBytes() and clearText.getBytes() use the platform default charset, and
        // decryptV1 rebuilds the string with that same default. Encryption and decryption must
        // therefore run under the same charset.
        byte[] encryptedData = aesEncryptBlock(aesKey, clearText.getBytes());

        // The output is uppercase hex, two characters per cipher byte, which fromHex reads back.
        return toHex(encryptedData);
    }
    public static String decryptV1(String password, String cipherText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        byte[] aesKey = deriveAesKey(password.getBytes());
        // The encrypted data is hex encoded
        byte[] encryptedData = fromHex(cipherText);
        // Decrypt
        byte [] c = aesDecryptBlock(aesKey, encryptedData);
        // Convert to a string
        return new String(c);
    }


    public static String encryptCbc(String password, String text){
        // Generate a new salt; it is stored with the cipher text so that it can be decrypted later
        byte [] salt = randomSalt();

        // Every call pays for 1000 PBKDF2 rounds, because the key is derived anew from each fresh
        // salt.
        SecretKey key = deriveKey(password, salt);
        try {
            // Use AES/CBC/PKCS5Padding as the cipher transformation
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Generate a random IV and init the cipher in encrypt mode
            byte [] iv = randomBytes(cipher.getBlockSize());
            // The IV length equals the cipher block size, 16 bytes for AES. decryptCbc reads the
            // IV back from the second part.
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Assemble the final output as <salt>]<iv>]<cipherText>, each part Base64 encoded

            String r;

            if(salt != null){
                r = String.format("%s%s%s%s%s", base64Encode(salt), "]", base64Encode(iv), "]", base64Encode(encrypted));
            } else {
                r = String.format("%s%s%s", base64Encode(iv), "]", base64Encode(encrypted));
            }

            return r;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    public static String decryptCbc(String password, String text) {
        // Base64 never produces ']', so the separator splits the string cleanly. The data part is
        // never empty, because PKCS5 padding always emits at least one block. A well-formed string
        // therefore always yields exactly three parts.
        String[] parts = text.split("]");
        // Rejects text in other formats: a hex string from encryptV1 contains no ']' and splits
        // into a single part.
        if(parts.length != 3){
            throw new IllegalArgumentException("Invalid encypted text format");
        }

        // The first part is the salt
        byte [] salt = base64Decode(parts[0]);

        // The second part is the iv for the first block of data
        byte [] iv = base64Decode(parts[1]);

        // The third part is the data itself
        byte [] encrypted = base64Decode(parts[2]);

        // The same PBKDF2 settings as encryptCbc, applied to the stored salt, rebuild the same
        // key.
        SecretKey key = deriveKey(password, salt);
        try {
            // Get the cipher instance for the correct algorithm
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // Init the cipher in decrpyt mode using the decoded iv
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
            // A wrong password makes this throw or return meaningless bytes. Any exception is
            // wrapped below as a RuntimeException.
            byte[] decrypted = cipher.doFinal(encrypted);

            // Convert cleartext to string
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch(Exception e) {
            // Ensure the error is rethrown
            throw new RuntimeException(e);
        }
    }

}
