package ch.beekeeper.sdk.ui.services.upload

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import backend.BackendServer
import ch.beekeeper.app.ChatApplication
import ch.beekeeper.sdk.core.domains.files.FileUsageType
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.Message
import ch.beekeeper.sdk.core.domains.legacy_chats.dbmodels.PendingMessage
import ch.beekeeper.sdk.core.domains.streams.dbmodels.MediumWrapperRealmModel
import ch.beekeeper.sdk.core.domains.streams.dbmodels.PostDraftRealmModel
import ch.beekeeper.sdk.ui.services.MessageSendingService
import ch.beekeeper.sdk.ui.utils.IntentUtils
import ch.beekeeper.testing.awaitUntil
import ch.beekeeper.testing.bringAppToForeground
import ch.beekeeper.testing.runNextStartedService
import ch.beekeeper.testing.startBackend
import io.realm.Realm
import io.realm.RealmList
import java.io.File
import net.gotev.uploadservice.data.UploadInfo
import net.gotev.uploadservice.exceptions.UserCancelledUploadException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileUploadServiceTest {

    private val app = RuntimeEnvironment.getApplication() as ChatApplication
    /**
     * Created per test instance and stopped in stopBackend, so every test sees empty uploads and a
     * fresh id counter.
     */
    private val backend = startBackend()
    private val realm = Realm.getDefaultInstance()

    @After
    fun stopBackend() = backend.stop()

    private fun store(fileUpload: FileUploadRealmModel) = realm.executeTransaction { it.copyToRealmOrUpdate(fileUpload) }

    /**
     * Writes a 400 by 300 JPEG to the same cache file on each call and returns its file Uri; the
     * scaling checks below depend on that 4:3 size.
     */
    private fun image(): Uri = File(app.cacheDir, "photo.jpg").apply {
        outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }.let(Uri::fromFile)

    /**
     * Builds a record that starts at status 2 with key "uploads/1" and seeds the backend with 10
     * bytes under that key, because the backend's register answers 400 for a key it has not
     * stored.
     */
    private fun uploaded(usageType: FileUsageType, origin: String?) = FileUploadRealmModel(status = 2, key = "uploads/1", usageType = usageType, origin = origin)
        .apply { originalUri = image() }
        .also { backend.uploads["uploads/1"] = ByteArray(10) }

    @Test
    fun imageIsScaledUploadedAndRegisteredThenTheDefaultHandlerBroadcasts() {
        val completed = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { completed += intent }
        }, IntentFilter(FileUploadService.BROADCAST_ACTION_UPLOAD_COMPLETED))
        // maxPixelSize 100 on the 400 by 300 image gives 100 by 75: width 100 is checked on the
        // uploaded bytes, height 75 on the registered medium.
        val fileUpload = FileUploadRealmModel(usageType = FileUsageType.IMAGE, mimeType = "image/jpeg", maxPixelSize = 100).apply { originalUri = image() }
        store(fileUpload)
        // Queued uploads wait while the app is in the background, as
        // cancelAskedIsCancelledAndABackgroundAppWaits shows, so this test starts an activity
        // first.
        bringAppToForeground()

        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)
        // The upload runs on background threads, so the main looper is pumped until the status
        // changes instead of asserting at once.
        awaitUntil { fileUpload.status == 2 }

        val sent = backend.uploads.getValue(fileUpload.key!!)
        assertEquals(100, BitmapFactory.decodeByteArray(sent, 0, sent.size).width)
        assertEquals(100, fileUpload.progress)
        // The upload queues a second start; running it moves the record on to status 6 with its
        // medium filled in.
        runNextStartedService(FileUploadService::class.java)
        assertEquals(6, fileUpload.status)
        assertEquals(75, fileUpload.medium!!.height)
        awaitUntil { completed.size == 1 }
    }

    @Test
    fun conversationUploadSendsItsPendingMessage() {
        val fileUpload = uploaded(FileUsageType.FILE_ATTACHMENT, "conversation")
        // Storing the message also stores the linked upload, since copyToRealmOrUpdate recurses
        // into linked objects.
        val pendingMessage = PendingMessage(uuid = "m1", conversationId = 3, text = "see @anna", fileUpload = fileUpload)
        realm.executeTransaction { it.copyToRealmOrUpdate(pendingMessage) }

        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)
        // The upload service only queues MessageSendingService, so the test must run it as well.
        runNextStartedService(MessageSendingService::class.java)

        val message = realm.where(Message::class.java).equalTo("uuid", "m1").findFirst()!!
        // The backend sets contains_files when the registered attachment's usage type is
        // FILE_ATTACHMENT, and it fills mentions from the @word matches in the text.
        assertTrue(message.containsFiles)
        assertEquals(listOf("anna"), message.mentions)
        // The pending message is deleted from the database once sent.
        assertFalse(pendingMessage.isValid)
    }

    @Test
    fun postVideoShowsTheUploadedNotificationThatOpensItsDraft() {
        val fileUpload = uploaded(FileUsageType.VIDEO, "post")
        realm.executeTransaction { it.copyToRealmOrUpdate(PostDraftRealmModel("draft1", 5, RealmList(MediumWrapperRealmModel(fileUpload)))) }

        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)

        // The notification and its click intent are read through Robolectric shadows; the intent
        // must open an activity with the draft id as an extra.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(-5)
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent)
        val clickIntent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("draft1", clickIntent.getStringExtra(IntentUtils.EXTRA_DRAFT_ID))
    }

    @Test
    fun failuresAreMarkedWithTheirErrorType() {
        // A 100-pixel JPEG is far larger than maxFileSize 10 bytes, so this record fails with
        // error type 1.
        val tooBig = FileUploadRealmModel(sequence = 1, usageType = FileUsageType.IMAGE, maxPixelSize = 100, maxFileSize = 10).apply { originalUri = image() }
        // An ftp Uri, unlike the file Uris elsewhere, ends with error type 0 instead.
        val unsupported = FileUploadRealmModel(sequence = 2).apply { originalUri = Uri.parse("ftp://host/file.txt") }
        store(tooBig)
        store(unsupported)
        bringAppToForeground()

        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)

        assertEquals(listOf(3, 1), listOf(tooBig.status, tooBig.errorType))
        assertNull(tooBig.processedFile)
        // No temporary file whose name starts with "upload" may remain in the cache after the
        // failure.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("upload") })
        assertEquals(listOf(3, 0), listOf(unsupported.status, unsupported.errorType))
    }

    @Test
    fun cancelAskedIsCancelledAndABackgroundAppWaits() {
        // Starts at status 5 and needs no file; the app is never brought to the foreground here.
        val cancelAsked = FileUploadRealmModel(status = 5, sequence = 1)
        val queued = FileUploadRealmModel(sequence = 2).apply { originalUri = image() }
        store(cancelAsked)
        store(queued)

        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)

        assertEquals(4, cancelAsked.status)
        // The queued record stays at 0 and nothing reaches the backend while the app is in the
        // background.
        assertEquals(0, queued.status)
        assertTrue(backend.uploads.isEmpty())
    }

    @Test
    fun uploadCallbacksAreMirroredIntoTheRecord() {
        val cancelled = FileUploadRealmModel(status = 1)
        val failed = FileUploadRealmModel(sequence = 1).apply { originalUri = image() }
        val withoutKey = FileUploadRealmModel(sequence = 2).apply { originalUri = image() }
        listOf(cancelled, failed, withoutKey).forEach(::store)
        bringAppToForeground()

        // Calls the global upload observer directly with a user-cancel error, without running the
        // service.
        app.component.globalUploadObserver().onError(app, UploadInfo(cancelled.id), UserCancelledUploadException())
        assertEquals(5, cancelled.status)

        // uploadAnswer is volatile, so the value set here is seen by the server's handler threads.
        backend.uploadAnswer = BackendServer.UploadAnswer.ERROR
        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)
        awaitUntil { failed.status == 4 }
        // A 201 answer without a Key element still ends at status 4 and leaves the record without
        // a key.
        backend.uploadAnswer = BackendServer.UploadAnswer.NO_KEY
        FileUploadService.start(app)
        runNextStartedService(FileUploadService::class.java)
        awaitUntil { withoutKey.status == 4 }
        assertNull(withoutKey.key)
    }
}
