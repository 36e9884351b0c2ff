// Stand-in for Realm Java's Sort (see Realm.kt in this folder).
package io.realm

enum class Sort { ASCENDING, DESCENDING }
