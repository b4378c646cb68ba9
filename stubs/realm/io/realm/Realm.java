/*
 * Stand-in for Realm's Realm class (io.realm:realm-android-library). The served library is
 * Android-native code and cannot load on this JVM, so this is a small in-memory object store with
 * the calls that the app makes, under Realm's own names. Every instance, on any thread, sees the
 * one store, which lives as long as the process.
 */
package io.realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    static final Object lock = new Object();
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (lock) {
            transaction.execute(this);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (lock) {
            objects(clazz).clear();
        }
    }

    public void insert(RealmObject object) {
        synchronized (lock) {
            objects(object.getClass()).add(object);
        }
    }

    /** The stored objects of a class; callers hold the lock. */
    static List<RealmObject> objects(Class<?> clazz) {
        return store.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    @Override
    public void close() {
    }
}
