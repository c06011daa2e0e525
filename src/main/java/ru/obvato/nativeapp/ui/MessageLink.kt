/*
 * Holds a link as start and end offsets plus its url, visible only within this file. The links of
 * a message text are found here once and used both for the tappable bubble text and for the URL
 * list of the chat info screen.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import ru.obvato.nativeapp.openExternalUrl

private data class MessageLink(val start: Int, val end: Int, val url: String)

private val messageLinkPattern = Regex("""https?://\S+""")

/**
 * Finds every http or https link in the text; punctuation that closes a sentence is left out of
 * the link, so "see https://a.b/c." gives "https://a.b/c".
 */
private fun messageLinks(text: String): List<MessageLink> =
    messageLinkPattern.findAll(text).map { match ->
        val url = match.value.trimEnd('.', ',', '!', '?', ':', ';', ')')
        MessageLink(match.range.first, match.range.first + url.length, url)
    }.toList()

/**
 * The urls of the message text, in the order they appear.
 */
internal fun messageUrls(text: String): List<String> = messageLinks(text).map { it.url }

/**
 * Builds the message text with each link drawn in the given colour, underlined, and opened through
 * openExternalUrl when tapped; the text between links is kept as it is.
 */
internal fun buildLinkedMessageText(text: String, color: Color): AnnotatedString = buildAnnotatedString {
    val linkStyles = TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline))
    var last = 0
    messageLinks(text).forEach { link ->
        append(text, last, link.start)
        withLink(LinkAnnotation.Url(link.url, linkStyles) { openExternalUrl(link.url) }) {
            append(text, link.start, link.end)
        }
        last = link.end
    }
    append(text, last, text.length)
}
