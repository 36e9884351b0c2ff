// Stand-in for Realm Java's RealmQuery over the in-memory Realm of this folder. Conditions are
// joined by AND; or() starts an alternative. A field name may be a dotted path through linked
// objects and lists.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val candidates: List<E>) {
    private val alternatives = mutableListOf(mutableListOf<(E) -> Boolean>())
    private var order: Comparator<E>? = null

    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> = apply {
        alternatives.last() += { valuesAt(it, fieldName).contains(value) }
    }

    fun or(): RealmQuery<E> = apply { alternatives += mutableListOf<(E) -> Boolean>() }

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> = apply {
        val ascending = compareBy<E> { valuesAt(it, fieldName).firstOrNull() as Comparable<*>? }
        order = if (sortOrder == Sort.ASCENDING) ascending else ascending.reversed()
    }

    fun findAll(): List<E> = candidates.filter { item -> alternatives.any { conditions -> conditions.all { it(item) } } }
        .let { found -> order?.let { found.sortedWith(it) } ?: found }

    fun findFirst(): E? = findAll().firstOrNull()

    private fun valuesAt(item: Any, path: String): List<Any?> = path.split(".").fold(listOf<Any?>(item)) { values, name ->
        values.filterNotNull().flatMap { value ->
            val field = Realm.fields(value.javaClass).first { it.name == name }
            when (val fieldValue = field.get(value)) {
                is List<*> -> fieldValue
                else -> listOf(fieldValue)
            }
        }
    }
}
