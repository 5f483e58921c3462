/*
 * Wraps the AndroidKeyStore as a process-wide singleton through which RSA key pairs are created
 * and looked up by alias. initialize must run before getInstance, which otherwise throws; it opens
 * the store once. createKey builds a self-signed pair valid for 100 years, using
 * KeyGenParameterSpec on API 23 and later and KeyPairGeneratorSpec on API 18 to 22, and the
 * generator itself writes the pair into the store. isKeyExist, getKey, deleteKey and getAllAliases
 * then read or change the store by alias.
 */
package com.renladex.instafreebie.utils.security;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.renladex.instafreebie.InstaFreebieApplication;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class InstaFreebieKeystore {
    /**
     * Package-visible; ALGORITHM selects the generator, while BLOCK_MODE and PADDING are applied
     * only in the API 23 spec and match the RSA/ECB/PKCS1Padding transformation
     * CryptographerManager asks for.
     */
    static final String ALGORITHM = KeyProperties.KEY_ALGORITHM_RSA;
    static final String BLOCK_MODE = KeyProperties.BLOCK_MODE_ECB;
    static final String PADDING = KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
    private static final String KEY_STORE_NAME = "AndroidKeyStore";
    /**
     * Stays null until initialize completes without an exception.
     */
    private static InstaFreebieKeystore _instance;
    private KeyStore keyStore;

    private InstaFreebieKeystore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        keyStore = KeyStore.getInstance(KEY_STORE_NAME);
        // AndroidKeyStore is opened with load(null), as it takes no input stream or password.
        keyStore.load(null);
    }

    /**
     * Double-checked locking so concurrent callers build only one instance; if the constructor
     * throws, _instance stays null and a later call tries again.
     */
    public static void initialize() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if (_instance == null) {
            synchronized (InstaFreebieKeystore.class) {
                if (_instance == null) {
                    _instance = new InstaFreebieKeystore();
                }
            }
        }
    }

    static InstaFreebieKeystore getInstance() {
        if (_instance == null) {
            throw new RuntimeException(InstaFreebieKeystore.class.getSimpleName() + " is not initialized. Call initialize before using.");
        }
        return _instance;
    }

    /**
     * Linear scan comparing each alias with equals; returns false for an empty store or a null
     * key.
     */
    boolean isKeyExist(String key) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            if (aliases.nextElement().equals(key))
                return true;
        }
        return false;
    }

    /**
     * Synchronized and rechecking the alias so that when two threads race to create the same new
     * alias, only one of them generates a pair.
     */
    synchronized void createKey(String key) throws NoSuchProviderException, NoSuchAlgorithmException, KeyStoreException, InvalidAlgorithmParameterException {
        if (!isKeyExist(key)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(ALGORITHM, KEY_STORE_NAME);
            Date now = Calendar.getInstance().getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            // Validity runs from now to 100 years later; a key made in year Y expires in year
            // Y+100.
            cal.add(Calendar.YEAR, 100);
            Date then = cal.getTime();
            Log.d("now", "n:" + now.toString());
            Log.d("then", "t:" + then.toString());
            AlgorithmParameterSpec keySpec;
            // On API 23 and later the spec must list the padding and block mode the cipher will
            // use, since the keystore refuses operations with modes the key was not generated for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The certificate subject has the alias as CN and the package name as OU, and
                // every key gets serial number 1.
                keySpec = new KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setCertificateSubject(new X500Principal(String.format("CN=%s, OU=%s", key, InstaFreebieApplication.getCurrentApplicationContext().getPackageName())))
                        .setKeyValidityStart(now)
                        .setKeyValidityEnd(then)
                        .setCertificateSerialNumber(BigInteger.ONE)
                        .setEncryptionPaddings(PADDING)
                        .setBlockModes(BLOCK_MODE)
                        .build();

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                keySpec = new KeyPairGeneratorSpec.Builder(InstaFreebieApplication.getCurrentApplicationContext())
                        .setAlias(key)
                        .setStartDate(now)
                        .setEndDate(then)
                        .setSubject(new X500Principal(String.format("CN=%s, OU=%s", key, InstaFreebieApplication.getCurrentApplicationContext().getPackageName())))
                        .setSerialNumber(BigInteger.ONE)
                        .build();
            } else {
                // CryptographerManager never reaches this on those levels, because it takes its
                // AES branch there.
                throw new RuntimeException("KeyStore is not available for this android version");
            }
            kpg.initialize(keySpec);
            // The returned pair is discarded; generating through the AndroidKeyStore provider
            // stores it under the alias, where getKey then finds it.
            kpg.generateKeyPair();
        }
    }

    KeyStore.PrivateKeyEntry getKey(String key) {
        try {
            // AndroidKeyStore entries take no protection parameter; a missing alias returns null,
            // and a non-private-key entry fails the cast, which is rethrown as RuntimeException
            // like any checked exception.
            return (KeyStore.PrivateKeyEntry) keyStore.getEntry(key, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Once an alias is removed, the next encryption creates a new pair, so values encrypted under
     * the old pair can no longer be decrypted.
     */
    void deleteKey(String key) throws KeyStoreException {
        keyStore.deleteEntry(key);
    }

    /**
     * Copies the enumeration into a new list, which callers can iterate repeatedly or hold apart
     * from the store.
     */
    List<String> getAllAliases() throws KeyStoreException {
        List<String> aliases = new ArrayList<String>();
        Enumeration<String> enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
            aliases.add(enumeration.nextElement());
        }
        return aliases;
    }
}
