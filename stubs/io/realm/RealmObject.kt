// Stand-in for Realm Java's RealmObject (Realm's native library is built for Android only and
// cannot load on a desktop JVM). The in-memory Realm of this folder keeps its objects managed.
package io.realm

abstract class RealmObject {
    @Transient
    internal var deleted = false

    /**
     * False once the object has been deleted from its Realm; an unmanaged object stays valid.
     */
    val isValid: Boolean get() = !deleted
}
