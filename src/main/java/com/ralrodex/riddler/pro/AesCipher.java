/*
 * Encrypts text with AES in CBC mode with PKCS5 padding, returns it as Base64, and reverses the
 * process. encrypt derives a 32-character key string from the passphrase with sha256Hex, draws a
 * random 16-character IV and a random 16-character prefix from generateSalt, and passes them to
 * crypt. crypt copies the key and IV into the keyBytes and ivBytes arrays and initialises the
 * single Cipher. decrypt uses the same key derivation, lets crypt Base64-decode the input, and
 * drops the first 16 bytes of the plaintext. Every call reuses the Cipher and both arrays, which
 * are fields, so one instance serves one call at a time.
 */
package com.ralrodex.riddler.pro;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
  private enum Mode { ENCRYPT, DECRYPT }
  private Cipher c;
  /**
   * 32 bytes gives AES-256, and crypt copies at most this many UTF-8 key bytes into it.
   */
  private byte[] keyBytes = new byte[32];
  private byte[] ivBytes = new byte[16];
  
  public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
	  c = Cipher.getInstance("AES/CBC/PKCS5Padding");
  }
  
  /**
   * Returns the lowercase hex SHA-256 of the UTF-8 bytes of data, cut to size characters. The full
   * digest is 64 characters, so size 32 keeps the first half and any size above 64 returns all of
   * it.
   */
  private static String sha256Hex(String data, int size) throws UnsupportedEncodingException, NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(data.getBytes("UTF-8"));
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();
      for (byte b : digest)
          sb.append(String.format("%02x", b));
      return (size > sb.toString().length() ? sb.toString() : sb.toString().substring(0, size));
  }
  
  private byte[] crypt(String data, String key, Mode mode, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException
  {
    // Lengths are capped at the array sizes, so a longer key or IV is cut short. The 32 hex
    // characters from sha256Hex and the 16-character salt fit exactly, because each hex digit is
    // one byte in UTF-8.
    int len = key.getBytes("UTF-8").length;
    if (key.getBytes("UTF-8").length > keyBytes.length) 
       len = keyBytes.length;
    int len2 = iv.getBytes("UTF-8").length;
    if (iv.getBytes("UTF-8").length > ivBytes.length) 
        len2 = ivBytes.length;
    
    System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, len);
    System.arraycopy(iv.getBytes("UTF-8"), 0, ivBytes, 0, len2);
    
    SecretKeySpec k = new SecretKeySpec(keyBytes, "AES");
    
    IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
    
    // Encryption takes the raw UTF-8 text, while decryption expects Base64 and decodes it first,
    // which matches what encrypt returns.
    if (mode.equals(Mode.ENCRYPT))
      {
        c.init(Cipher.ENCRYPT_MODE, k, ivSpec);
        return c.doFinal(data.getBytes("UTF-8"));
      }
    else 
      {
 
        c.init(Cipher.DECRYPT_MODE, k, ivSpec);
        return c.doFinal(Base64.decode(data.getBytes(), Base64.DEFAULT));
      }
  }

  /**
   * Draws 16 random bytes, hex-encodes them to 32 characters and keeps the first 16, so the result
   * is the hex of the first 8 bytes. For example, bytes 0x0a and 0xff make the string start with
   * "0aff".
   */
  public String generateSalt() 
  {
      SecureRandom r = new SecureRandom();
      byte[] salt = new byte[16];
      r.nextBytes(salt);
      StringBuilder sb = new StringBuilder();
      for (byte b : salt)
          sb.append(String.format("%02x", b));
      return (16 > sb.toString().length() ? sb.toString() : sb.toString().substring(0, 16));
  }
  
  public String encrypt(String data, String pass) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException
  {
	  String iv = generateSalt();
	  String randomKey = generateSalt();
    // The 16-character random prefix goes in front of the text, so the first 16-byte block is all
    // prefix and the text starts at byte 16.
    return Base64.encodeToString(crypt(randomKey + data, sha256Hex(pass, 32), Mode.ENCRYPT, iv), Base64.DEFAULT); 
  }
  
  public String decrypt(String data, String pass) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException
  {
	  // a fresh IV only garbles the first block, which holds the random 16-byte prefix added by encrypt
	  String iv = generateSalt();
	  byte[] cr = crypt(data, sha256Hex(pass, 32), Mode.DECRYPT, iv);
    // Skips the 16 prefix bytes and turns the remaining bytes back into a string.
    return new String(cr, 16, cr.length - 16);
  }

}
