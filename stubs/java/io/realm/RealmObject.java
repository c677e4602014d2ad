/*
 * Stands for Realm's RealmObject (io.realm): base class of stored objects, holding their change
 * listeners (see Realm, the small replacement of the Realm runtime).
 */
package io.realm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RealmObject {

    private final transient List<RealmObjectChangeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * This stub checks nothing here, while Realm throws when the object is unmanaged or the thread
     * has no Looper.
     */
    public final <E extends RealmObject> void addChangeListener(RealmObjectChangeListener<E> listener) {
        listeners.add(listener);
    }

    public final <E extends RealmObject> void removeChangeListener(RealmObjectChangeListener<E> listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    void notifyChanged() {
        ObjectChangeSet changeSet = new ObjectChangeSet();
        for (RealmObjectChangeListener listener : listeners) listener.onChange(this, changeSet);
    }
}
