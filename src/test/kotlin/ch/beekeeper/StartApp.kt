/*
 * Drives the photo-sending flow once. It seeds a group chat with three messages, syncs chats, and
 * opens the confirmation screen with two photos. It then runs each upload service by hand until
 * both uploads reach status 6, prints the previews, caption and send state, and sends.
 */
package ch.beekeeper

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import ch.beekeeper.app.ChatApplication
import ch.beekeeper.features.chat.R
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.SendPhotoConfirmationActivity
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.sdk.ui.services.upload.FileUploadService
import ch.beekeeper.testing.awaitUntil
import ch.beekeeper.testing.runNextStartedService
import ch.beekeeper.testing.startBackend
import io.realm.Realm
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host (see README): the backend stand-in, a chat sync,
 * then the photo send confirmation with two photos whose uploads run; prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as ChatApplication
        val backend = startBackend()
        backend.addChat("team-chat", count = 3, sender = "u1", groupChatId = "g1")
        backend.profiles["u1"] = "Anna"
        backend.groupChats["g1"] = "Team"
        app.component.syncChatsUseCase()().blockingAwait()
        val photos = (1..2).map { number ->
            File(app.cacheDir, "photo$number.jpg").apply {
                // Writes 1600x1200 JPEGs at quality 90 to the cache so that their file URIs can be
                // read.
                outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }.let(Uri::fromFile)
        }
        // setup() drives the activity through create, start and resume. The last argument is null
        // where the other test passes the message to reply to.
        val activity = Robolectric.buildActivity(
            SendPhotoConfirmationActivity::class.java,
            SendPhotoConfirmationActivity.createIntent(app, ChatId("team-chat"), photos, "Photos from <b>today</b>", null)
        ).setup().get()
        val realm = Realm.getDefaultInstance()
        // The system's part: each service that the app starts runs, until both uploads are registered.
        while (realm.where(FileUploadRealmModel::class.java).findAll().any { it.status != 6 }) {
            // Robolectric only records started services, so each pass waits for one and runs it.
            // The query reruns on each pass, so the loop ends once every record has status 6.
            awaitUntil { shadowOf(app).peekNextStartedService() != null }
            runNextStartedService(FileUploadService::class.java)
        }
        // Waits for the previews to finish loading before reading them.
        awaitUntil { activity.findViewById<View>(R.id.preview_loading).visibility == View.GONE }

        val previews = activity.findViewById<LinearLayout>(R.id.photo_list)
        println("Screen: ${activity.title}")
        // Pairs the n-th upload record with the n-th preview child, so both must be in the same
        // order.
        realm.where(FileUploadRealmModel::class.java).findAll().forEachIndexed { index, upload ->
            println("Photo ${index + 1}: selected=${previews.getChildAt(index).isSelected}, uploaded as ${upload.medium!!.url} (${upload.mediaWidth}x${upload.mediaHeight})")
        }
        println("Caption: ${activity.findViewById<EditText>(R.id.message_input).text}")
        println("Send enabled: ${activity.findViewById<View>(R.id.send).isEnabled}")
        // Sending finishes the activity, and its result intent carries what was sent.
        activity.findViewById<View>(R.id.send).performClick()
        awaitUntil { activity.isFinishing }
        println("Sent: ${shadowOf(activity).resultIntent.extras}")
        backend.stop()
    }
}
