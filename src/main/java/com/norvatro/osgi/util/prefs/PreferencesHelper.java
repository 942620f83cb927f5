/*
 * Stores any Java-serializable object in an OSGi Preferences node as a byte array under a key;
 * putSerializedObject writes that byte form and getDeserializedObject reads it back, so both must
 * use the same key.
 */
package com.norvatro.osgi.util.prefs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.osgi.service.prefs.Preferences;

public class PreferencesHelper {
    
    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private PreferencesHelper() {
        
    }

    public static Object getDeserializedObject(Preferences prefs, String key, Object def) throws IOException, ClassNotFoundException {
        // Passing null as the default means a missing entry returns def without deserializing
        // anything.
        byte[] bytes = prefs.getByteArray(key, null);
        if (bytes==null) {
            return def;
        } else {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return ois.readObject();
            } finally {
                // Closing in finally releases the stream even when readObject throws.
                ois.close();
            }
        }
    }
    
    public static void putSerializedObject(Preferences prefs, String key, Object value) throws IOException {
        if ( value == null ) {
            // Preferences rejects null values, so a null value clears the entry.
            prefs.remove(key);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            try {
                oos.writeObject(value);
                // The entry is written only after writeObject succeeds, so a serialization failure
                // leaves any existing value unchanged.
                prefs.putByteArray(key, baos.toByteArray());
            } finally {
                oos.close();
            }
        }
    }

}
