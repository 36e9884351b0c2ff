package ch.beekeeper.sdk.ui.services.upload

object S3ResponseParser {

    /**
     * The Key of the upload target's XML answer; throws when there is none.
     */
    fun getKeyFromResponse(body: String): String =
        Regex("<Key>([^<]+)</Key>").find(body)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("No Key in upload response: $body")
}
