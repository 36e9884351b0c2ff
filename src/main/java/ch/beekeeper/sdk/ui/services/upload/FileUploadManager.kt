/*
 * Both registration calls post a body built by registration, and the medium call adds duration,
 * width and height. Every call goes through one ApiClient. Required answer fields are read with
 * JSONObject getters, so a missing one throws JSONException, while optional ones come back as
 * null.
 */
package ch.beekeeper.sdk.ui.services.upload

import android.content.Context
import ch.beekeeper.sdk.core.domains.files.FileUsageType
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileAttachmentRealmModel
import ch.beekeeper.sdk.core.domains.files.dbmodels.MediumRealmModel
import ch.beekeeper.sdk.core.network.ApiClient
import org.json.JSONObject

/**
 * Blocking backend calls around an upload: the upload target, then the registration.
 */
class FileUploadManager(context: Context) {

    private val apiClient = ApiClient(context)

    class FileUploadToken(val uploadUrl: String, val formData: List<FormField>)

    class FormField(val name: String?, val value: String?)

    fun getNewFileUploadToken(usageType: FileUsageType, mimeType: String?): FileUploadToken {
        // A null mimeType drops mime_type from the body, since put with null removes the key.
        val answer = apiClient.post("/api/file_uploads/token", JSONObject().put("usage_type", usageType.name).put("mime_type", mimeType))
        val formData = answer.getJSONArray("form_data")
        // A form field without a name or value keeps null, because optString is given null as its
        // fallback.
        return FileUploadToken(
            uploadUrl = answer.getString("upload_url"),
            formData = List(formData.length()) { formData.getJSONObject(it).run { FormField(optString("name", null), optString("value", null)) } }
        )
    }

    fun registerUploadedFile(fileName: String?, key: String, mimeType: String, size: Long, usageType: FileUsageType): FileAttachmentRealmModel {
        val answer = apiClient.post("/api/files", registration(fileName, key, mimeType, size, usageType))
        // name is null when the answer has none.
        return FileAttachmentRealmModel(
            id = answer.getLong("id"),
            url = answer.getString("url"),
            name = answer.optString("name", null),
            mimeType = answer.getString("mime_type"),
            size = answer.getLong("size"),
        )
    }

    fun registerUploadedMedium(
        fileName: String?,
        key: String,
        mimeType: String,
        size: Long,
        usageType: FileUsageType,
        duration: Int?,
        width: Int?,
        height: Int?
    ): MediumRealmModel {
        // A null duration, width or height is left out of the body in the same way.
        val answer = apiClient.post(
            "/api/media",
            registration(fileName, key, mimeType, size, usageType).put("duration", duration).put("width", width).put("height", height)
        )
        // optInt alone returns 0 for a missing key, so the has check tells 0 apart from absent.
        // For example, {"width": 640} yields width 640 with height and duration null.
        return MediumRealmModel(
            id = answer.getLong("id"),
            url = answer.getString("url"),
            mimeType = answer.getString("mime_type"),
            width = answer.optInt("width").takeIf { answer.has("width") },
            height = answer.optInt("height").takeIf { answer.has("height") },
            duration = answer.optInt("duration").takeIf { answer.has("duration") },
        )
    }

    /**
     * The usage type is sent as its enum constant name.
     */
    private fun registration(fileName: String?, key: String, mimeType: String, size: Long, usageType: FileUsageType) = JSONObject()
        .put("name", fileName)
        .put("key", key)
        .put("mime_type", mimeType)
        .put("size", size)
        .put("usage_type", usageType.name)
}
