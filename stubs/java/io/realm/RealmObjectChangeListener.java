/*
 * Stands for Realm's RealmObjectChangeListener (io.realm): told on the main looper after a
 * transaction changed the object it listens to.
 */
package io.realm;

public interface RealmObjectChangeListener<T extends RealmObject> {
    void onChange(T t, ObjectChangeSet changeSet);
}
