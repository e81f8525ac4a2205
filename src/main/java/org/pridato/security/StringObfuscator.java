package org.pridato.security;

import android.content.Context;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class StringObfuscator {

    /**
     * The UTF-8 character encoding used by this class.
     */
    protected static final String UTF8 = "utf-8";
    /**
     * The password used to derive the encryption/decryption key.
     */
    private final char[] SEKRIT ;

    /**
     * Stores the password used by this obfuscation utility.
     * @param context Context to retrieve application info
     * @param key password used to derive the cipher key
     * @see PBEParameterSpec
     * @see SecretKeyFactory
     * @see Cipher
     * @see PBEKeySpec
     */
    public StringObfuscator(final Context context, final String key) {
        SEKRIT = key.toCharArray();
    }

    public String deobfuscate(final String in) {
        return new StringBuilder(decrypt(in)).reverse().toString();
    }


    public String obfuscate(final String in) {
        return encrypt(new StringBuilder(in).reverse().toString());
    }

    /**
     * Synchronously encrypts the specified plaintext string and returns the
     * equivalent cyphertext.
     * @param plainText the string to encrypt
     * @see SecretKeyFactory#generateSecret(KeySpec)
     * @see Cipher#doFinal(byte[])
     */
    private String encrypt(final String plainText) {
        final String plainTextCharset = UTF8;
        final String cypherTextCharset = UTF8;
        final String keyAlgorithm = "PBEWithMD5AndDES";
        final String cipherAlgorithm = "PBEWithMD5AndDES";
        final String saltString = "pwnd";

        final int iterationCount = 20;

        String cypherText = null;

        try {
            final byte[] saltBytes = saltString.getBytes(plainTextCharset);
            final byte[] plainTextBytes = plainText != null ? plainText.getBytes(plainTextCharset) : new byte[] { };

            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyAlgorithm);
            final SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));

            final Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(saltBytes, iterationCount));
            final byte[] cypherTextBytes = cipher.doFinal(plainTextBytes);

            cypherText = new String(Base64.encode(cypherTextBytes, Base64.NO_WRAP), cypherTextCharset);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        return cypherText;
    }


    /**
     * Synchronously decrypts the specified cyphertext string and returns the plaintext equivalent.
     * @param cypherText Text to descrypt
     * @see SecretKeyFactory#generateSecret(KeySpec)
     * @see Cipher#doFinal(byte[])
     */
    private String decrypt(final String cypherText) {
        final String cypherTextCharset = UTF8;
        final String plainTextCharset = UTF8;
        final String keyAlgorithm = "PBEWithMD5AndDES";
        final String cipherAlgorithm = "PBEWithMD5AndDES";
        final String saltString = "pwnd";

        final int iterationCount = 20;

        String plainText = null;

        try {
            final byte[] saltBytes = saltString.getBytes(plainTextCharset);
            final byte[] cypherTextBytes = cypherText != null ? Base64.decode(cypherText, Base64.DEFAULT) : new byte[] { };

            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(keyAlgorithm);
            final SecretKey key = keyFactory.generateSecret(new PBEKeySpec(SEKRIT));

            final Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(saltBytes, iterationCount));
            final byte[] plainTextBytes = cipher.doFinal(cypherTextBytes);
            plainText = new String(plainTextBytes, plainTextCharset);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return plainText;
    }

}
