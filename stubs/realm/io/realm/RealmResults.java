/*
 * Stand-in for Realm's RealmResults (see Realm.java): a snapshot list of the objects that a query
 * found, in its order.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }

    public boolean deleteAllFromRealm() {
        synchronized (Realm.lock) {
            for (E object : this) {
                Realm.objects(object.getClass()).remove(object);
            }
        }
        clear();
        return true;
    }
}
