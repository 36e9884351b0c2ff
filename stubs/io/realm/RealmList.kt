// Stand-in for Realm Java's RealmList: a plain list of the in-memory Realm of this folder.
package io.realm

class RealmList<E>(vararg items: E) : ArrayList<E>(items.toList())
