/*
 * Stand-in for SnappyDB's DB: SnappyDB's AAR holds only Android native libraries, which cannot
 * load on this JVM. It has the members the app calls and keeps the data in a LevelDB folder
 * (org.iq80.leveldb, pure Java), values written with Kryo, so the data survives a reopen.
 */
package com.snappydb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DB {
    /**
     * LevelDB lets one handle at a time hold a folder, so every open of the same folder in this
     * process shares it.
     */
    private static final Map<String, org.iq80.leveldb.DB> OPEN = new HashMap<String, org.iq80.leveldb.DB>();

    private final org.iq80.leveldb.DB store;
    private final Kryo kryo = new Kryo();

    private DB(org.iq80.leveldb.DB store) {
        this.store = store;
    }

    static DB open(File folder) throws SnappydbException {
        synchronized (OPEN) {
            String path = folder.getAbsolutePath();
            org.iq80.leveldb.DB store = OPEN.get(path);
            if (store == null) {
                try {
                    store = Iq80DBFactory.factory.open(folder, new Options().createIfMissing(true));
                } catch (IOException e) {
                    throw new SnappydbException("Could not open " + path + ": " + e.getMessage());
                }
                OPEN.put(path, store);
            }
            return new DB(store);
        }
    }

    /**
     * This stub always returns true, because the shared LevelDB handle is never closed here;
     * SnappyDB's own isOpen reports false once the database has been closed.
     */
    public boolean isOpen() {
        return true;
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        return store.get(bytes(key)) != null;
    }

    public synchronized void put(String key, Serializable value) throws SnappydbException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Output output = new Output(buffer);
        kryo.writeClassAndObject(output, value);
        output.close();
        store.put(bytes(key), buffer.toByteArray());
    }

    public void putLong(String key, long value) throws SnappydbException {
        put(key, value);
    }

    public long getLong(String key) throws SnappydbException {
        return getObject(key, Long.class);
    }

    public synchronized <T> T getObject(String key, Class<T> className) throws SnappydbException {
        byte[] value = store.get(bytes(key));
        if (value == null) {
            throw new SnappydbException("Key not found: " + key);
        }
        Object object = kryo.readClassAndObject(new Input(value));
        if (!className.isInstance(object)) {
            throw new SnappydbException("Key " + key + " does not hold a " + className.getName());
        }
        return className.cast(object);
    }

    /**
     * Keys starting with the prefix, in ascending order.
     */
    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        List<String> keys = new ArrayList<String>();
        DBIterator iterator = store.iterator();
        try {
            for (iterator.seek(bytes(prefix)); iterator.hasNext(); ) {
                String key = new String(iterator.next().getKey(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }
                keys.add(key);
            }
        } finally {
            try {
                iterator.close();
            } catch (IOException ignored) {
            }
        }
        return keys.toArray(new String[keys.size()]);
    }

    public synchronized void del(String key) throws SnappydbException {
        if (store.get(bytes(key)) == null) {
            throw new SnappydbException("Key not found: " + key);
        }
        store.delete(bytes(key));
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
