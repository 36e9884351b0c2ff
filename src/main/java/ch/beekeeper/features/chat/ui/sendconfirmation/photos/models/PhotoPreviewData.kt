/*
 * One photo in the strip: its image, its upload id once queued, and whether it is selected.
 */
package ch.beekeeper.features.chat.ui.sendconfirmation.photos.models

import android.net.Uri

data class PhotoPreviewData(val uri: Uri, val fileUploadId: String?, val isSelected: Boolean)
