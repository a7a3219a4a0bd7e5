/*
 * Stand-in for com.uncode.session.data.SerializeUtil (uncode-session): turns objects into bytes and
 * back with plain Java serialization, holding only the members this project calls.
 */
package com.uncode.session.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Java serialization to and from bytes.
 */
public class SerializeUtil {

    private SerializeUtil() {
    }

    /**
     * The object written in these bytes by Java serialization.
     *
     * @param bytes the serialized form; null gives null
     * @throws IllegalArgumentException when the bytes hold no readable object
     */
    public static Object unserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("cannot unserialize the object", e);
        }
    }
}
