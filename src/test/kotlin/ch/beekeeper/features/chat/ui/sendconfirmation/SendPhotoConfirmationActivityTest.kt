/*
 * Tests the photo send confirmation screen for chat c1, opened with two of three photos, a bold
 * caption and a reply to message c1-1. JUnit builds a new instance for each test, so each test
 * gets a new backend, a seeded Realm and a new activity. Each instance waits until the title shows
 * the group chat's name. Views are looked up by id on every check, and awaitUntil covers the
 * asynchronous step between an action and its result.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.Html
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import ch.beekeeper.features.chat.R
import ch.beekeeper.features.chat.data.dbmodels.ChatMessageRealmModel
import ch.beekeeper.features.chat.data.dbmodels.InboxItemRealmModel
import ch.beekeeper.features.chat.ui.sendconfirmation.photos.SendPhotoConfirmationActivity
import ch.beekeeper.features.chat.xmpp.dto.ChatId
import ch.beekeeper.sdk.core.domains.files.dbmodels.FileUploadRealmModel
import ch.beekeeper.testing.awaitUntil
import ch.beekeeper.testing.startBackend
import io.realm.Realm
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendPhotoConfirmationActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = startBackend().apply {
        groupChats["g1"] = "Team"
        // Three profiles, of which the mention test expects two to be suggested.
        profiles += mapOf("u1" to "Anna", "u2" to "Annika", "u3" to "Ben")
    }
    private val realm = Realm.getDefaultInstance().apply {
        executeTransaction {
            it.copyToRealmOrUpdate(InboxItemRealmModel("c1", groupChatId = "g1"))
            it.copyToRealmOrUpdate(ChatMessageRealmModel("c1-1", "c1", "Ben", "Lunch?"))
        }
    }
    /**
     * Small 40x30 JPEGs; the third is held back for the picker test.
     */
    private val photos = (1..3).map { File(app.cacheDir, "photo$it.jpg").apply { outputStream().use { out -> Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out) } }.let(Uri::fromFile) }
    private val activity = Robolectric.buildActivity(
        SendPhotoConfirmationActivity::class.java,
        SendPhotoConfirmationActivity.createIntent(app, ChatId("c1"), photos.take(2), "Hello <b>all</b>", "c1-1")
    ).setup().get()
    private val input = activity.findViewById<EditText>(R.id.message_input)

    init {
        // "Team" is the name of group chat g1, which inbox item c1 points to, so this title shows
        // the chat has been loaded.
        awaitUntil { activity.title == "Send to Team" }
    }

    @After
    fun stopBackend() = backend.stop()

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)

    private fun previews() = view<LinearLayout>(R.id.photo_list).let { list -> List(list.childCount) { list.getChildAt(it) } }

    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE

    @Test
    fun photosAreShownSelectedAndDeletedUntilTheWindowCloses() {
        // The first photo starts selected. Removing the selected photo moves the selection to the
        // one left, and removing the last one closes the screen.
        assertEquals(listOf(true, false), previews().map { it.isSelected })
        assertTrue(view<View>(R.id.send).isEnabled)

        previews()[1].performClick()
        awaitUntil { previews()[1].isSelected }
        view<View>(R.id.remove_photo).performClick()
        awaitUntil { previews().size == 1 }
        assertTrue(previews().single().isSelected)
        view<View>(R.id.remove_photo).performClick()
        awaitUntil { activity.isFinishing }
        // Both upload records remain, each at status 5.
        assertEquals(listOf(5, 5), realm.where(FileUploadRealmModel::class.java).findAll().map { it.status })
    }

    @Test
    fun pickedImagesAreAdded() {
        view<View>(R.id.add_photo).performClick()
        awaitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult

        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Feeds back the picker's result as if the third photo had been chosen.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photos[2]))
        awaitUntil { previews().size == 3 }
    }

    @Test
    fun mentionIsChosenReplyDismissedAndSendReturnsUploadsAndHtmlCaption() {
        assertEquals("Replying to Ben: Lunch?", view<TextView>(R.id.reply_preview).text.toString())
        // Types " @an" with the cursor at the end. The test expects two suggestions, and choosing
        // the first replaces "@an" with u1's name plus a space.
        input.text.append(" @an")
        input.setSelection(input.length())
        val suggestions = view<ListView>(R.id.mention_suggestions)
        awaitUntil { suggestions.adapter.count == 2 }
        suggestions.performItemClick(null, 0, 0)
        // The caption shows without markup, so "Hello <b>all</b>" reads "Hello all".
        awaitUntil { input.text.toString() == "Hello all @Anna " }
        view<View>(R.id.dismiss_reply).performClick()
        awaitUntil { !shown(R.id.reply_bar) }

        view<View>(R.id.send).performClick()
        awaitUntil { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        val uploadIds = realm.where(FileUploadRealmModel::class.java).findAll().map { it.id }
        // The result lists every upload record's id, in the order Realm returns them.
        assertEquals(uploadIds, result.getStringArrayListExtra(SendPhotoConfirmationActivity.RESULT_FILE_UPLOAD_IDS))
        val html = result.getStringExtra(SendPhotoConfirmationActivity.RESULT_MESSAGE_TEXT)!!
        assertTrue(html, html.contains("<b>all</b>") && html.contains("<a href=\"mention:u1\">@Anna</a>"))
        // The default is true, so this passes only if the extra is present and false after the
        // reply is dismissed.
        assertFalse(result.getBooleanExtra(SendPhotoConfirmationActivity.RESULT_HAS_REPLY, true))
    }

    @Test
    fun lengthErrorAndLinkStatesFollowTheText() {
        // 5001 characters show the length error, and clearing the text hides it again.
        input.setText("x".repeat(5001))
        awaitUntil { shown(R.id.message_error) }
        input.setText("")
        awaitUntil { !shown(R.id.message_error) }

        view<View>(R.id.add_link).performClick()
        awaitUntil { view<TextView>(R.id.hyperlink_state).text.toString() == "Edit link: " }
        view<View>(R.id.discard_link).performClick()
        awaitUntil { !shown(R.id.hyperlink_bar) }
        // The visible text is "see this", with the link on characters 4 to 8.
        input.setText(Html.fromHtml("see <a href=\"https://example.org\">this</a>", Html.FROM_HTML_MODE_COMPACT))
        // A cursor at 6, inside "this", shows the link's target. At 1, inside "see", the bar is
        // hidden.
        input.setSelection(6)
        awaitUntil { view<TextView>(R.id.hyperlink_state).text.toString() == "Link: https://example.org" }
        input.setSelection(1)
        awaitUntil { !shown(R.id.hyperlink_bar) }
    }

    @Test
    fun initializingForAnotherChatFails() {
        // The view model, already initialized for c1, must refuse a second initialize for another
        // chat.
        assertThrows(IllegalStateException::class.java) { activity.viewModel.initialize(ChatId("c2"), photos, null, null) }
    }
}
