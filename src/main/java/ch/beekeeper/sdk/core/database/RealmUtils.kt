package ch.beekeeper.sdk.core.database

object RealmUtils {

    /**
     * The query path through linked objects, e.g. "mediumWrappers.fileUpload.id".
     */
    fun linkedFields(vararg fieldNames: String): String = fieldNames.joinToString(".")
}
