/*
 * Converts between strings and spans: plain text without spans, HTML parsed compactly without
 * trailing whitespace, and spans back to trimmed HTML.
 */
package ch.beekeeper.sdk.ui.utils.html

import android.text.Html
import android.text.SpannableString
import android.text.Spanned

fun String.asRichText(): Spanned = SpannableString(this)

fun String.htmlSpanned(): Spanned = Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT).trimEnd() as Spanned

fun Spanned.toHtmlString(): String = Html.toHtml(this, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE).trim()
