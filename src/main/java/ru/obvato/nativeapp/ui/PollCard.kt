/*
 * Draws a poll inside a message bubble: the question, one row per answer and a vote summary. While
 * the poll is open and the user has not voted, a tap on an answer votes for it at once, or, in a
 * poll with several choices, marks it until the vote button is pressed. After voting, or once the
 * poll is closed, every answer shows its share of the votes instead.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.obvato.nativeapp.protocol.MaxAttachment

@Composable
internal fun PollCard(poll: MaxAttachment.PollAttach, onVote: (List<Long>) -> Unit) {
    // Answers marked in a multiple-choice poll before the vote button is pressed.
    var picked by remember(poll.pollId) { mutableStateOf(setOf<Long>()) }
    val canVote = !poll.isClosed && poll.answers.none { it.isChosen }
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.18f)).padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(text = poll.title, color = MyMaxColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(4.dp))
        if (poll.answers.isEmpty()) {
            Text(text = uiText("Варианты ответа не загружены"), color = MyMaxColors.textSecondary, fontSize = 12.sp)
        }
        poll.answers.forEach { answer ->
            val answerId = answer.answerId
            val share = if (poll.totalVotes > 0) answer.votes.toFloat() / poll.totalVotes else 0f
            val marked = answer.isChosen || (answerId != null && answerId in picked)
            // An answer without an id cannot be voted for.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(enabled = canVote && answerId != null) {
                    if (answerId != null) {
                        if (poll.isMultiple) {
                            picked = if (answerId in picked) picked - answerId else picked + answerId
                        } else {
                            onVote(listOf(answerId))
                        }
                    }
                }.padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = if (marked) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (marked) MyMaxColors.accentBright else MyMaxColors.textSecondary,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = answer.text, modifier = Modifier.weight(1f), color = MyMaxColors.textPrimary, fontSize = 13.sp)
                        if (!canVote) Text(text = "${(share * 100).roundToInt()}%", color = MyMaxColors.textSecondary, fontSize = 12.sp)
                    }
                    if (!canVote) {
                        LinearProgressIndicator(
                            progress = { share },
                            modifier = Modifier.fillMaxWidth().padding(top = 3.dp).height(3.dp),
                            color = MyMaxColors.accentBright,
                            trackColor = Color.Black.copy(alpha = 0.22f),
                        )
                    }
                }
            }
        }
        if (canVote && poll.isMultiple) {
            TextButton(onClick = { onVote(picked.toList()) }, enabled = picked.isNotEmpty()) {
                Text(text = uiText("Голосовать"), color = MyMaxColors.accentBright)
            }
        }
        Text(
            text = uiText(if (poll.isClosed) "Опрос завершён · ${pollVotesText(poll.totalVotes)}" else pollVotesText(poll.totalVotes)),
            color = MyMaxColors.textSecondary,
            fontSize = 11.sp,
        )
    }
}

/**
 * The vote count with the Russian plural form: 1 голос, 3 голоса, 5 голосов, 11 голосов, 21 голос.
 */
private fun pollVotesText(count: Int): String = when {
    count % 100 in 11..14 -> "$count голосов"
    count % 10 == 1 -> "$count голос"
    count % 10 in 2..4 -> "$count голоса"
    else -> "$count голосов"
}
