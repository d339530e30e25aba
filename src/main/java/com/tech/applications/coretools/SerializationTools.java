/*
 * Writing serializes the object to bytes, Base64-encodes them and commits the string under the key
 * in one private preferences file; reading reverses those steps. Both directions print and swallow
 * any exception. A write that throws before the commit leaves the earlier value in place, and a
 * read that throws yields null, the same as a missing key.
 */
package com.tech.applications.coretools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Java-serialized objects in the app's SharedPreferences, Base64-encoded under a key.
 */
public class SerializationTools {
    /**
     * One file holds every key, so callers need distinct keys; writing an existing key replaces
     * its value.
     */
    static final String kPrefsName = "serialized_objects";

    public static void serializeToSharedPrefs(Context context, String key, Serializable object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            // Closed before toByteArray so that the object stream's buffered bytes are flushed
            // into the array.
            out.close();
            _prefs(context).edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The object stored under key, or null when there is none or it can't be read back.
     */
    public static Object deserializeFromSharedPrefs(Context context, String key) {
        String stored = _prefs(context).getString(key, null);
        if (stored == null)
            return null;
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    static SharedPreferences _prefs(Context context) {
        return context.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);
    }
}
