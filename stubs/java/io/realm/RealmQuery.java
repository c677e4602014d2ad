/*
 * Stands for Realm's RealmQuery (io.realm): the query of one class of stored objects
 * (see Realm, the small replacement of the Realm runtime).
 */
package io.realm;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** The stored, live object, or null when none is stored. */
    public E findFirst() {
        return Realm.findFirst(clazz);
    }
}
