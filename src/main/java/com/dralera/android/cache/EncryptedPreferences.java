/*
 * Wraps the default SharedPreferences so that strings, ints, longs, floats and booleans are stored
 * as Base64 text of a password-based cipher, salted with the app's installation id. Writes go
 * through EncryptingEditor, which turns each typed value into a string and encrypts it. Each typed
 * getter reads that string back, decrypts it and parses it. String sets, contains, removal and
 * listeners pass through unencrypted, and getAll is unsupported.
 */
package com.dralera.android.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.acra.util.Installation;

public final class EncryptedPreferences implements SharedPreferences {
    /**
     * Password for the key spec in both encrypt and decrypt; changing it leaves previously stored
     * values undecryptable.
     */
    private static final char[] key = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    protected Context context;
    private SharedPreferences prefs;

    public EncryptedPreferences(Context context) {
        this.context = context;
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    @Override
    public final boolean contains(String key) {
        // Checks the stored key only; keys are never encrypted, so this needs no decryption.
        return prefs.contains(key);
    }

    @Override
    public final Map<String, ?> getAll() {
        // Always throws, so callers can only read values one key at a time through the typed
        // getters.
        throw new UnsupportedOperationException();
    }

    @Override
    public final SharedPreferences.Editor edit() {
        return this.new EncryptingEditor();
    }

    @Override
    public final boolean getBoolean(String key, boolean defaultVal) {
        // Every typed value is stored as an encrypted string, so it is read with getString; a key
        // holding a non-string value would make getString throw ClassCastException.
        String val = prefs.getString(key, null);
        if(val != null) {
            return Boolean.parseBoolean(this.decrypt(val));
        }
        return defaultVal;
    }

    @Override
    public final float getFloat(String key, float defaultVal) {
        String val = prefs.getString(key, null);
        if(val != null) {
            return Float.parseFloat(this.decrypt(val));
        }
        return defaultVal;
    }

    @Override
    public final int getInt(String key, int defaultVal) {
        String val = prefs.getString(key, null);
        if(val != null) {
            // Example: putInt(key, 42) stored encrypt("42"); here it decrypts to "42" and parses
            // to 42. Non-numeric plaintext throws NumberFormatException.
            return Integer.parseInt(this.decrypt(val));
        }
        return defaultVal;
    }

    @Override
    public final long getLong(String key, long defaultVal) {
        String val = prefs.getString(key, null);
        if(val != null) {
            return Long.parseLong(this.decrypt(val));
        }
        return defaultVal;
    }

    @Override
    public final String getString(String key, String defVal) {
        String result = prefs.getString(key, null);
        if(result != null) {
            result = decrypt(result);
        } else {
            result = defVal;
        }
        return result;
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defaultVal) {
        // String sets are stored and returned unencrypted, matching putStringSet.
        Set<String> result = this.prefs.getStringSet(key, null);
        if(result == null) {
            result = defaultVal;
        }
        return result;
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    protected final String encrypt(String value) {
        try {
            // A null value encrypts the empty byte array, so putString(key, null) later reads back
            // as an empty string, not the default.
            byte[] clear = value != null ? value.getBytes("utf-8") : new byte[0];
            
            // Derives the DES key from the password on each call; no key or cipher is cached.
            SecretKey pbeKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Mode 1 is Cipher.ENCRYPT_MODE. The salt is the installation id with dashes removed,
            // with 20 iterations, so values written under another installation id will not decrypt
            // here.
            cipher.init(1, pbeKey, new PBEParameterSpec(Installation.id(this.context).replaceAll("-", "").trim().getBytes("utf-8"), 20));
            
            byte[] cipherVal = cipher.doFinal(clear);
            // NO_WRAP keeps the Base64 text on one line.
            byte[] encodedCipherVal = Base64.encode(cipherVal, android.util.Base64.NO_WRAP);
            return new String(encodedCipherVal, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String decrypt(String value) {
        try {
            // Flag 0 is Base64.DEFAULT, which also accepts the unwrapped text that encrypt
            // produces.
            byte[] encrypted = value != null ? android.util.Base64.decode(value, 0) : new byte[0];
            
            SecretKey pbeKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(key));
            Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
            // Mode 2 is Cipher.DECRYPT_MODE, with the same key, salt and iteration count as
            // encrypt.
            cipher.init(2, pbeKey, new PBEParameterSpec(Installation.id(this.context).replaceAll("-", "").trim().getBytes("utf-8"), 20));
            
            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, "utf-8");
        } catch (Exception e) {
            // Reports the failure through ActionUtils with the input length and text, then wraps
            // it in a RuntimeException so every getter fails instead of returning a default.
            ActionUtils.reportException(e, value == null ? "dec null" : "dec size: " + value.length() + ", val: " + value);
            throw new RuntimeException(e);
        }
    }

    public final String encryptNullable(String value) {
        // Unlike encrypt, this passes null through as null.
        return value == null ? null : encrypt(value);
    }

    public final String decryptNullable(String value) {
        return value == null ? null : decrypt(value);
    }

    public final class EncryptingEditor implements SharedPreferences.Editor {
        protected SharedPreferences.Editor delegate;

        public EncryptingEditor() {
            // Each EncryptingEditor wraps one editor of the underlying preferences; nothing is
            // written until apply or commit.
            this.delegate = prefs.edit();
        }

        @Override
        public final SharedPreferences.Editor putString(String key, String value) {
            delegate.putString(key, EncryptedPreferences.this.encrypt(value));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            // Sets bypass encryption and are stored as given.
            delegate.putStringSet(key, values);
            return this;
        }

        @Override
        public final SharedPreferences.Editor putInt(String key, int value) {
            delegate.putString(key, EncryptedPreferences.this.encrypt(Integer.toString(value)));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putLong(String key, long value) {
            delegate.putString(key, EncryptedPreferences.this.encrypt(Long.toString(value)));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putFloat(String key, float value) {
            delegate.putString(key, EncryptedPreferences.this.encrypt(Float.toString(value)));
            return this;
        }

        @Override
        public final SharedPreferences.Editor putBoolean(String key, boolean value) {
            delegate.putString(key, EncryptedPreferences.this.encrypt(Boolean.toString(value)));
            return this;
        }

        @Override
        public final void apply() {
            delegate.apply();
        }

        @Override
        public final SharedPreferences.Editor clear() {
            this.delegate.clear();
            return this;
        }

        @Override
        public final boolean commit() {
            return this.delegate.commit();
        }

        @Override
        public final SharedPreferences.Editor remove(String key) {
            this.delegate.remove(key);
            return this;
        }
    }
}
