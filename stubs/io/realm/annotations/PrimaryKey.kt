// Stand-in for Realm Java's @PrimaryKey: marks the field that the in-memory Realm of this folder
// inserts or replaces by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
