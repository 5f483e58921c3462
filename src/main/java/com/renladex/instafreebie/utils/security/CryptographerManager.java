/*
 * Turns strings into Base64 ciphertext and back, picking the cipher by platform level. Both public
 * methods return null for a null value; otherwise they ask getCipherForAlias for a fresh cipher in
 * the matching mode and run one doFinal over UTF-8 bytes. On API 18 and later the cipher is RSA
 * with PKCS#1 padding over a key pair that InstaFreebieKeystore holds under the alias and creates
 * on first use, so InstaFreebieKeystore.initialize must have run first. Below API 18 an AES key is
 * derived from the device's ANDROID_ID, and the alias plays no part.
 */
package com.renladex.instafreebie.utils.security;

import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.renladex.instafreebie.InstaFreebieApplication;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts values with a {@code Cipher} bound to a key alias.
 */
public class CryptographerManager {

    /**
     * Used both for the plaintext bytes and for the Base64 text, so decrypting gives back exactly
     * the text that was encrypted.
     */
    private static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Created eagerly when the class loads; the class has no fields of its own, so the shared
     * instance carries no state.
     */
    private static final CryptographerManager _instance = new CryptographerManager();

    private CryptographerManager() {
    }

    public static final CryptographerManager getInstance() {
        return _instance;
    }

    /**
     * Builds a new Cipher on every call; mode must be Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE,
     * and any other value throws RuntimeException only after the key work is done.
     */
    private Cipher getCipherForAlias(String alias, int mode) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, KeyStoreException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        Cipher cipher = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            InstaFreebieKeystore instaFreebieKeystore = InstaFreebieKeystore.getInstance();
            if (!instaFreebieKeystore.isKeyExist(alias)) {
                instaFreebieKeystore.createKey(alias);
            }
            // getKey wraps read failures in RuntimeException; encrypting uses the certificate's
            // public key and decrypting the private key, so only the pair under the same alias
            // reverses a value.
            KeyStore.PrivateKeyEntry key = instaFreebieKeystore.getKey(alias);
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(Cipher.ENCRYPT_MODE, key.getCertificate().getPublicKey());
            } else if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
            } else {
                throw new RuntimeException("Unrecognizable operational mode.");
            }

        } else {
            // No Android keystore here: derive an AES key from the device id
            String deviceId = Settings.Secure.getString(InstaFreebieApplication.getCurrentApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            SecureRandom random = new SecureRandom();
            // The salt is the class's simple name, cut to 32 bytes or zero-padded up to 32, so one
            // device id always yields one key; e.g. the 19-byte name is followed by 13 zero bytes.
            byte[] salt = new byte[32];
            byte[] className = getClass().getSimpleName().getBytes();
            System.arraycopy(className, 0, salt, 0, className.length <= 32 ? className.length : 32);
            // 1000 PBKDF2 iterations produce 256 bits, a 32-byte AES key; a null ANDROID_ID makes
            // toCharArray throw NullPointerException.
            PBEKeySpec spec = new PBEKeySpec(deviceId.toCharArray(), salt, 1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(spec).getEncoded();

            SecretKeySpec finalKey = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The IV is one block long (16 bytes for AES) and left all zeros; encrypting and
            // decrypting need the same IV, and a fixed one lets decryption work without storing it
            // beside the ciphertext.
            byte[] initializationVector = new byte[cipher.getBlockSize()];
            IvParameterSpec iv = new IvParameterSpec(initializationVector);

            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(Cipher.ENCRYPT_MODE, finalKey, iv);
            } else if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(Cipher.DECRYPT_MODE, finalKey, iv);
            } else {
                throw new RuntimeException("Unrecognizable operational mode.");
            }
        }
        return cipher;
    }

    public String encryptValueForKey(String value, String alias) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        if (value != null) {
            Cipher cipher = getCipherForAlias(alias, Cipher.ENCRYPT_MODE);
            // On the RSA path one doFinal encrypts one block, so the UTF-8 plaintext must fit
            // within the key's modulus size less 11 bytes of PKCS#1 padding, or doFinal throws.
            byte[] encrypted = cipher.doFinal(value.getBytes(CHARSET));
            // Base64.DEFAULT breaks long output into lines, and decryptValueForKey decodes with
            // the same flag, which accepts them.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        }
        return null;
    }

    public String decryptValueForKey(String value, String alias) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        if (value != null) {
            Cipher cipher = getCipherForAlias(alias, Cipher.DECRYPT_MODE);
            // Expects text made by encryptValueForKey with the same alias; a wrong key or altered
            // data usually surfaces as BadPaddingException from doFinal.
            byte[] dec = Base64.decode(value.getBytes(CHARSET), Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(dec);
            return new String(decrypted, CHARSET);

        }
        return null;
    }
}
