/*
 * Stands for Realm's ObjectChangeSet (io.realm): handed to a RealmObjectChangeListener with each
 * change; the app reads none of its members.
 */
package io.realm;

public class ObjectChangeSet {
    ObjectChangeSet() {
    }
}
