/*
 * Runs a background service that takes queued upload records from Realm one at a time, prepares
 * each file and sends it as a multipart request through the gotev upload service, then registers
 * the result with the server and stores it on the record. The service only builds a
 * FileUploadProcessor; the BackgroundRealmService base calls getNextItemToProcess and then process
 * on it. The integer status on each record decides which branch runs, and every step writes the
 * next status back in a Realm transaction. The record's origin picks an UploadHandler, which
 * supplies notification texts and is called back on completion or failure.
 */
package ch.beekeeper.sdk.ui.services.upload

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import ch.beekeeper.sdk.core.domains.files.dbmodels.FileAttachmentRealmModel
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.core.domains.files.dbmodels.MediumRealmModel
import ch.beekeeper.sdk.core.logging.Logging
import ch.beekeeper.sdk.core.services.ServiceStarter
import ch.beekeeper.sdk.core.utils.FileUtils
import ch.beekeeper.sdk.core.utils.compressors.ImageCompressor
import ch.beekeeper.sdk.core.utils.extensions.executeSafeTransaction
import ch.beekeeper.sdk.core.utils.extensions.logDebug
import ch.beekeeper.sdk.core.utils.extensions.logException
import ch.beekeeper.sdk.core.utils.extensions.logInfo
import ch.beekeeper.sdk.core.utils.extensions.logWarn
import ch.beekeeper.sdk.core.utils.lifecycle.AppLifecycleObserver
import ch.beekeeper.sdk.ui.R
import ch.beekeeper.sdk.ui.services.BackgroundRealmService
import ch.beekeeper.sdk.ui.services.upload.handlers.ConversationUploadHandler
import ch.beekeeper.sdk.ui.services.upload.handlers.DefaultUploadHandler
import ch.beekeeper.sdk.ui.services.upload.handlers.PostUploadHandler
import ch.beekeeper.sdk.ui.services.upload.handlers.UploadHandler
import ch.beekeeper.sdk.ui.utils.extensions.provideUIServiceSubcomponent

import io.realm.Realm
import io.realm.Sort

import java.io.File
import java.io.IOException

import javax.inject.Inject

import net.gotev.uploadservice.UploadService
import net.gotev.uploadservice.data.UploadNotificationAction
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.extensions.getCancelUploadIntent
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest

/**
 * Hosts the upload processor; the work itself lives in FileUploadProcessor below.
 */
@Deprecated(message = "This should be refactored to use Workers instead (see FUL-30261)")
class FileUploadService : BackgroundRealmService<FileUploadRealmModel>(name = FileUploadService::class.java.simpleName) {

    /**
     * createProcessor passes this field on, so inject must have run first; otherwise reading the
     * lateinit property throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var appLifecycleObserver: AppLifecycleObserver

    override fun inject() {
        applicationContext.provideUIServiceSubcomponent().inject(this)
    }

    /**
     * Each processor creates its own FileUploadManager from the given context.
     */
    override fun createProcessor(context: Context): BackgroundProcessor<FileUploadRealmModel> {
        return FileUploadProcessor(context, appLifecycleObserver)
    }

    companion object {

        const val BROADCAST_ACTION_UPLOAD_COMPLETED = "ch.beekeeper.sdk.ui.services.upload.UPLOAD_COMPLETED"
        const val BROADCAST_ACTION_UPLOAD_FAILED = "ch.beekeeper.sdk.ui.services.upload.UPLOAD_FAILED"

        /**
         * Any Throwable from startService is logged and swallowed, so callers never see a failed
         * start; javaClass here is the companion object's class, which becomes the log tag.
         */
        fun start(context: Context) {
            try {
                context.startService(Intent(context, FileUploadService::class.java))
            } catch (e: Throwable) {
                Logging.exception(javaClass.name, e)
            }
        }

    }

    /**
     * Holds no per-item state, so the same instance can process records one after another;
     * everything it needs is read from, or written to, the Realm record.
     */
    private class FileUploadProcessor(private val context: Context, private val appLifecycleObserver: AppLifecycleObserver) : BackgroundProcessor<FileUploadRealmModel> {

        /**
         * Used to fetch an upload token before sending and to register the uploaded file or medium
         * afterwards.
         */
        private val uploadManager = FileUploadManager(context)

        /**
         * Only statuses 0, 2 and 5 are picked, oldest sequence first. Every other status this
         * processor writes (1, 3, 4, 6) takes the item out of this query, so an item is never picked
         * twice while it is in one of those states.
         */
        override fun getNextItemToProcess(realm: Realm): FileUploadRealmModel? {
            return realm.where(FileUploadRealmModel::class.java)
                    .equalTo("status", 0)
                    .or()
                    .equalTo("status", 2)
                    .or()
                    .equalTo("status", 5)
                    .sort("sequence", Sort.ASCENDING)
                    .findFirst()
        }

        /**
         * Image preparation runs before the status branch whatever the status is. On a background
         * refusal the record goes back to status 0 and keeps its processed file for the next pass.
         * Every other exception, including the error() call for an unknown status, marks it
         * failed: errorType 1 for a too-big file and 0 for anything else. The processed file is
         * then deleted and unlinked, and the handler is told.
         */
        override fun process(realm: Realm, item: FileUploadRealmModel): ProcessorResult {
            val uploadHandler = getUploadHandler(item.origin)

            logInfo("Beginning file upload: ${item.mimeType}")

            try {
                if (item.isImage()) {
                    processImage(realm, item)
                }

                processFile(realm, uploadHandler, item)
                return ProcessorResult.SUCCESS
            } catch (e: ServiceStartNotAllowedException) {
                logWarn("Cannot upload file - app is in background.")
                updateFileUploadStatus(realm, item, 0)
                return ProcessorResult.WAITING
            } catch (e: FileTooBigException) {
                logException(RuntimeException("Failed to compress or upload file", e))
                markAsFailed(realm, item, 1)
            } catch (e: Exception) {
                logException(RuntimeException("Failed to compress or upload file", e))
                markAsFailed(realm, item, 0)
            }

            deleteFileIfExists(item.processedFile)
            cleanProcessedFile(realm, item)
            uploadHandler.onUploadFailed(context, realm, item)

            return ProcessorResult.FAILURE
        }

        private fun processFile(
                realm: Realm,
                uploadHandler: UploadHandler,
                fileUpload: FileUploadRealmModel
        ) {
            // The status read here can already be 1 if processFileUpload ran earlier in this pass,
            // but the branch is chosen once, before that write.
            when (fileUpload.status) {
                0 -> {
                    processFileUpload(realm, uploadHandler, fileUpload)
                }
                2 -> {
                    registerUploadedFile(realm, fileUpload)
                    // Status 6 is written only after registration succeeded; if registration
                    // throws, process marks the record failed with status 3 instead. The handler
                    // is called last, so it sees the stored file or medium.
                    updateFileUploadStatus(realm, fileUpload, 6)
                    uploadHandler.onUploadComplete(context, realm, fileUpload)
                }
                5 -> {
                    cleanupCanceled(realm, fileUpload)
                }
                else -> {
                    error("Unexpected status: ${fileUpload.status}")
                }
            }
        }

        /**
         * Status 1 is written first, which takes the record out of the pick query while gotev
         * sends it. For example, with maxFileSize 10000000 and a 12000000 byte file,
         * FileTooBigException is thrown before any token is requested.
         */
        private fun processFileUpload(
                realm: Realm,
                uploadHandler: UploadHandler,
                fileUpload: FileUploadRealmModel
        ) {
            updateFileUploadStatus(realm, fileUpload, 1)

            // if max file size is defined, check the resulting file's size
            val maxFileSize = fileUpload.maxFileSize
            if (maxFileSize != null) {
                val size = getFileSize(fileUpload)
                if (size > maxFileSize) {
                    throw FileTooBigException()
                }
            }

            // A refusal here throws before the token request, and process turns the status 1
            // written above back into 0.
            ensureUploadServiceStartIsAllowed()

            val fileUploadToken = uploadManager.getNewFileUploadToken(fileUpload.usageType, fileUpload.mimeType)

            val uploadNotificationConfig = getUploadNotificationConfig(realm, uploadHandler, fileUpload)

            // An unsupported URI scheme throws IOException only here, after the token has already
            // been fetched.
            val path = getFilePathForUpload(fileUpload)

            // The record id becomes the upload id, which lets the notification's cancel intent and
            // UploadService.stopUpload in cleanupCanceled address this exact upload. Form fields
            // with a null name or value are skipped. startUpload hands the request over to the
            // upload service, and process reports SUCCESS while the record stays at status 1.
            MultipartUploadRequest(context, fileUploadToken.uploadUrl)
                    .setUploadID(fileUpload.id)
                    .apply {
                        fileUploadToken.formData.forEach {
                            val name = it.name
                            val value = it.value
                            if (name != null && value != null) {
                                addParameter(name, value)
                            }
                        }
                    }
                    .addFileToUpload(path, "file", fileUpload.fileName, fileUpload.mimeType)
                    .setNotificationConfig { _, _ -> uploadNotificationConfig }
                    .setMaxRetries(3)
                    .startUpload()
        }

        /**
         * From Android 12 (API S) on, starting a foreground service from the background is
         * restricted, so the check only runs there; older versions are never stopped here.
         */
        private fun ensureUploadServiceStartIsAllowed() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !appLifecycleObserver.isAppInForeground()) {
                throw ServiceStartNotAllowedException()
            }
        }

        /**
         * All four states share one click intent and one message; only the in-progress
         * notification carries a cancel action, built from the record id.
         */
        private fun getUploadNotificationConfig(
                realm: Realm,
                uploadHandler: UploadHandler,
                fileUpload: FileUploadRealmModel
        ): UploadNotificationConfig {
            val notificationClickIntent = uploadHandler.getNotificationClickIntent(context, realm, fileUpload)
            return UploadNotificationConfig(
                    notificationChannelId = "system",
                    isRingToneEnabled = false,
                    progress = UploadNotificationStatusConfig(
                            title = uploadHandler.getUploadInProgressNotificationTitle(context, fileUpload),
                            message = uploadHandler.getUploadNotificationMessage(fileUpload),
                            clickIntent = notificationClickIntent,
                            actions = arrayListOf(
                                    UploadNotificationAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.btn_cancel), context.getCancelUploadIntent(fileUpload.id))
                            ),
                            clearOnAction = true
                    ),
                    success = UploadNotificationStatusConfig(
                            title = uploadHandler.getUploadSuccessfulNotificationTitle(context, fileUpload),
                            message = uploadHandler.getUploadNotificationMessage(fileUpload),
                            clickIntent = notificationClickIntent,
                            clearOnAction = true,
                            autoClear = true
                    ),
                    error = UploadNotificationStatusConfig(
                            title = uploadHandler.getUploadErrorNotificationTitle(context, fileUpload),
                            message = uploadHandler.getUploadNotificationMessage(fileUpload),
                            clickIntent = notificationClickIntent,
                            clearOnAction = true
                    ),
                    cancelled = UploadNotificationStatusConfig(
                            title = uploadHandler.getUploadCancelledNotificationTitle(context, fileUpload),
                            message = uploadHandler.getUploadNotificationMessage(fileUpload),
                            clickIntent = notificationClickIntent,
                            clearOnAction = true
                    )
            )
        }

        /**
         * A processed file that is missing or empty has length 0, which is skipped in favour of
         * the original URI's size. For example, a deleted processed file gives 0, so
         * FileUtils.getSize on originalUri is used, and 0 is returned if that is null too.
         */
        private fun getFileSize(fileUpload: FileUploadRealmModel) = fileUpload.processedFile
                ?.length()
                ?.takeIf { it != 0L }
                ?: FileUtils.getSize(context, fileUpload.originalUri)
                ?: 0L

        /**
         * The medium or file branch decides which server call is made and which record field is
         * set. A null key makes the !! throw NullPointerException, which process turns into a
         * failure with errorType 0. The mime type falls back to the usage type's default, then to
         * application/octet-stream.
         */
        private fun registerUploadedFile(realm: Realm, fileUpload: FileUploadRealmModel) {
            try {
                if (fileUpload.isMedium()) {
                    copyMediumToRealm(
                            realm,
                            fileUpload,
                            uploadManager.registerUploadedMedium(
                                    fileUpload.fileName,
                                    fileUpload.key!!,
                                    fileUpload.mimeType ?: fileUpload.usageType.getDefaultMimeType() ?: "application/octet-stream",
                                    getFileSize(fileUpload),
                                    fileUpload.usageType,
                                    fileUpload.mediaDuration,
                                    fileUpload.mediaWidth,
                                    fileUpload.mediaHeight
                            )
                    )
                } else {
                    copyFileToRealm(
                            realm,
                            fileUpload,
                            uploadManager.registerUploadedFile(
                                    fileUpload.fileName,
                                    fileUpload.key!!,
                                    fileUpload.mimeType ?: fileUpload.usageType.getDefaultMimeType() ?: "application/octet-stream",
                                    getFileSize(fileUpload),
                                    fileUpload.usageType
                            )
                    )
                }
            } finally {
                // Runs whether or not registration succeeded; the size has already been read by
                // then.
                deleteFileIfExists(fileUpload.processedFile)
            }
        }

        /**
         * The copy that copyToRealmOrUpdate returns is linked to the record.
         */
        private fun copyMediumToRealm(realm: Realm, fileUpload: FileUploadRealmModel, medium: MediumRealmModel) {
            realm.executeSafeTransaction {
                fileUpload.medium = it.copyToRealmOrUpdate(medium)
            }
        }

        private fun copyFileToRealm(realm: Realm, fileUpload: FileUploadRealmModel, file: FileAttachmentRealmModel) {
            realm.executeSafeTransaction {
                fileUpload.file = it.copyToRealmOrUpdate(file)
            }
        }

        /**
         * Resizing happens only when a pixel cap is set and no processed file exists yet, so a
         * record that is retried reuses its earlier output. The file name is replaced with the
         * processed file's name. A compressor failure propagates to process. A failure while
         * reading dimensions is only logged, and the upload goes on without them.
         */
        private fun processImage(realm: Realm, fileUpload: FileUploadRealmModel) {
            val maxPixelSize = fileUpload.maxPixelSize
            if (maxPixelSize != null) {
                if (fileUpload.processedFile == null) {
                    logDebug("Trying to resize image to $maxPixelSize pixels before upload")
                    val processedFile = ImageCompressor(context).processSynchronously(fileUpload.originalUri, maxPixelSize)
                    setProcessedFile(realm, fileUpload, processedFile)
                    realm.executeSafeTransaction {
                        fileUpload.fileName = processedFile.name
                    }
                }
            } else {
                logDebug("Skipping image resizing before upload")
            }

            try {
                if (fileUpload.mediaWidth == null || fileUpload.mediaHeight == null) {
                    // Dimensions are read from the processed file when there is one, otherwise
                    // from the original URI.
                    val dimensions = FileUtils.getImageDimensions(context, getUriForUpload(fileUpload))
                    realm.executeSafeTransaction {
                        fileUpload.mediaWidth = dimensions.width
                        fileUpload.mediaHeight = dimensions.height
                    }
                }
            } catch (throwable: Throwable) {
                Logging.exception(javaClass.name, throwable)
            }
        }

        private fun updateFileUploadStatus(realm: Realm, fileUpload: FileUploadRealmModel, status: Int) {
            realm.executeSafeTransaction {
                fileUpload.status = status
            }
        }

        /**
         * Status 3 and the error type are written in one transaction, so no reader sees one of
         * them without the other.
         */
        private fun markAsFailed(realm: Realm, fileUpload: FileUploadRealmModel, errorType: Int) {
            realm.executeSafeTransaction {
                fileUpload.status = 3
                fileUpload.errorType = errorType
            }
        }

        /**
         * This only clears the reference; the file on disk is deleted separately with
         * deleteFileIfExists.
         */
        private fun cleanProcessedFile(realm: Realm, fileUpload: FileUploadRealmModel) {
            realm.executeSafeTransaction {
                fileUpload.processedFile = null
            }
        }

        private fun setProcessedFile(realm: Realm, fileUpload: FileUploadRealmModel, file: File?) {
            realm.executeSafeTransaction {
                fileUpload.processedFile = file
            }
        }

        /**
         * Stops the upload with the same id it was started under, removes the processed file and
         * writes status 4, which leaves the pick query; the processedFile reference itself stays
         * set.
         */
        private fun cleanupCanceled(realm: Realm, fileUpload: FileUploadRealmModel) {
            UploadService.stopUpload(fileUpload.id)
            deleteFileIfExists(fileUpload.processedFile)
            updateFileUploadStatus(realm, fileUpload, 4)
        }

        companion object {
            private const val SCHEME_FILE = "file"
            private const val SCHEME_CONTENT = "content"

            /**
             * A null file does nothing, and the boolean result of delete is ignored.
             */
            private fun deleteFileIfExists(file: File?) {
                file?.delete()
            }

            /**
             * A processed file always wins. A file URI gives its path, while a content URI is
             * passed on whole in its string form. Any other scheme throws IOException, which
             * process records as a failure with errorType 0.
             */
            private fun getFilePathForUpload(fileUpload: FileUploadRealmModel): String {
                val file = fileUpload.processedFile
                if (file != null) {
                    return file.absolutePath
                }

                val uri = fileUpload.originalUri
                return when (uri.scheme) {
                    SCHEME_FILE -> {
                        uri.path!!
                    }
                    SCHEME_CONTENT -> {
                        uri.toString()
                    }
                    else -> {
                        throw IOException("Unsupported scheme: ${uri.scheme}")
                    }
                }
            }

            /**
             * Follows the same preference as getFilePathForUpload, but returns a Uri for reading
             * image dimensions.
             */
            private fun getUriForUpload(fileUpload: FileUploadRealmModel): Uri {
                return fileUpload.processedFile?.let { Uri.fromFile(it) }
                        ?: fileUpload.originalUri
            }

            /**
             * A null or unknown origin falls through to DefaultUploadHandler; a new handler
             * instance is created on each process call.
             */
            private fun getUploadHandler(origin: String?): UploadHandler {
                return if (origin == ConversationUploadHandler.ORIGIN) {
                    ConversationUploadHandler()
                } else if (origin == PostUploadHandler.ORIGIN) {
                    PostUploadHandler()
                } else {
                    DefaultUploadHandler()
                }
            }
        }
    }

    /**
     * process maps this exception to errorType 1.
     */
    private class FileTooBigException : RuntimeException()

    /**
     * process maps this exception to status 0 and WAITING rather than a failure.
     */
    private class ServiceStartNotAllowedException : RuntimeException()

    /**
     * An injectable starter bound to this service class.
     */
    class Starter @Inject constructor(context: Context) : ServiceStarter<FileUploadService>(context, FileUploadService::class.java)
}
