// Stand-in for Realm Java (its native library is built for Android only and cannot load on a
// desktop JVM): an in-memory database for one process. Stored objects stay managed: a query
// returns the stored instance, so a field set inside a transaction changes the stored object.
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.Closeable
import java.lang.reflect.Field
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor() : Closeable {

    val isInTransaction: Boolean get() = transactionLock.isHeldByCurrentThread

    fun executeTransaction(transaction: (Realm) -> Unit) {
        transactionLock.lock()
        try {
            transaction(this)
        } finally {
            transactionLock.unlock()
        }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = synchronized(objects) {
        @Suppress("UNCHECKED_CAST")
        RealmQuery(objects[clazz].orEmpty().toList() as List<E>)
    }

    /**
     * Inserts the object and the objects it links, or copies their fields into the stored ones
     * with the same primary key, and returns the stored object.
     */
    fun <E : RealmObject> copyToRealmOrUpdate(realmObject: E): E = synchronized(objects) {
        val fields = fields(realmObject.javaClass)
        fields.forEach { field ->
            when (val value = field.get(realmObject)) {
                is RealmObject -> field.set(realmObject, copyToRealmOrUpdate(value))
                is RealmList<*> -> @Suppress("UNCHECKED_CAST") (value as RealmList<Any?>).replaceAll { (it as? RealmObject)?.let(::copyToRealmOrUpdate) ?: it }
            }
        }
        val stored = objects.getOrPut(realmObject.javaClass) { mutableListOf() }
        val primaryKey = fields.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        @Suppress("UNCHECKED_CAST")
        val existing = stored.firstOrNull { if (primaryKey == null) it === realmObject else primaryKey.get(it) == primaryKey.get(realmObject) } as E?
        when {
            existing == null -> stored += realmObject.also { it.deleted = false }
            existing !== realmObject -> fields.forEach { it.set(existing, it.get(realmObject)) }
        }
        existing ?: realmObject
    }

    fun insertOrUpdate(realmObject: RealmObject) {
        copyToRealmOrUpdate(realmObject)
    }

    override fun close() = Unit

    companion object {
        private val objects = mutableMapOf<Class<*>, MutableList<RealmObject>>()
        private val transactionLock = ReentrantLock()

        /**
         * The app calls this at start: the in-memory database begins empty with each process.
         */
        fun init(context: Context) = synchronized(objects) { objects.clear() }

        fun getDefaultInstance() = Realm()

        internal fun delete(realmObject: RealmObject) = synchronized(objects) {
            objects[realmObject.javaClass]?.remove(realmObject)
            realmObject.deleted = true
        }

        internal fun fields(clazz: Class<*>): List<Field> =
            generateSequence(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
                .onEach { it.isAccessible = true }
                .toList()
    }
}
