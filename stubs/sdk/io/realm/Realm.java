// Stand-in for the Realm database (native, not served): an in-memory store for this app's calls (one default realm per process).
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps objects only in process memory, never in a file as Realm does; createObject works outside
 * a transaction here, where Realm throws IllegalStateException.
 */
public class Realm {

    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (STORE) {
            List<E> all = new ArrayList<>();
            List<RealmObject> list = STORE.get(clazz);
            if (list != null) {
                for (RealmObject o : list) {
                    all.add(clazz.cast(o));
                }
            }
            return new RealmQuery<>(all);
        }
    }

    public void beginTransaction() {
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        WRITE_LOCK.unlock();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
        synchronized (STORE) {
            List<RealmObject> list = STORE.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                STORE.put(clazz, list);
            }
            list.add(object);
        }
        return object;
    }

    public void close() {
    }
}
