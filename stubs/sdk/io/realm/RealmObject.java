// Stand-in for Realm's model base class (native database, not served); see Realm.java.
package io.realm;

/**
 * Lacks Realm's own methods such as isValid and deleteFromRealm.
 */
public abstract class RealmObject {
}
