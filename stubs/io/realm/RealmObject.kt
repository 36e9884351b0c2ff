// Stand-in for Realm Java's RealmObject (see Realm.kt in this folder).
package io.realm

abstract class RealmObject {
    @Transient
    internal var deleted = false

    /**
     * False once the object has been deleted from its Realm; an unmanaged object stays valid.
     */
    val isValid: Boolean get() = !deleted

    fun deleteFromRealm() = Realm.delete(this)
}
