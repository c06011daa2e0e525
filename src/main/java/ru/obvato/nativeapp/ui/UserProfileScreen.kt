/*
 * Renders a user's profile page from caller-supplied data and callbacks, holding no state of its
 * own. A fixed top bar holds the back action and title. Below it a scrolling column shows the
 * profile header, the optional username entry, the MAX ID entry and, when messaging is allowed,
 * the message button with any error text. The caller owns canMessage and messageError and passes
 * new values to change what is shown.
 */
package ru.obvato.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.obvato.nativeapp.protocol.MaxBadge
import ru.obvato.nativeapp.protocol.MaxUser
import ru.obvato.nativeapp.protocol.ProfileAppearance

@Composable
fun UserProfileScreen(
  user: MaxUser,
  badges: List<MaxBadge>,
  username: String?,
  profileAppearance: ProfileAppearance,
  reduceMotion: Boolean,
  canMessage: Boolean,
  messageError: String?,
  onBack: () -> Unit,
  onMessage: () -> Unit,
) {
  // The outer column does not scroll, so the top bar stays in place while only the inner column
  // moves.
  Column(
    modifier = Modifier.fillMaxSize().background(MyMaxColors.background),
    horizontalAlignment = Alignment.Start,
  ) {
    Surface(modifier = Modifier.fillMaxWidth(), color = MyMaxColors.surface) {
      // statusBarsPadding comes before height, so the bar is the status-bar inset plus 62dp rather
      // than 62dp shared with the inset.
      Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().height(62.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        IconButton(onClick = onBack) { Text("←", color = MyMaxColors.textPrimary, fontSize = 24.sp) }
        Text(
          text = uiText("Профиль"),
          color = MyMaxColors.textPrimary,
          fontSize = 20.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }

    // fillMaxSize takes the space left under the bar, and verticalScroll lets longer content
    // scroll within it.
    Column(
      modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      ProfileHeader(
        user = user,
        badges = badges,
        appearance = profileAppearance,
        reduceMotion = reduceMotion,
      )
      // Null, empty and whitespace-only usernames all skip this entry, and "alice" shows as
      // "@alice".
      if (!username.isNullOrBlank()) {
        ProfileCopyButton("@$username", "@$username")
      }
      // Only the label carries the prefix: id 42 passes "MAX ID · 42" and the bare "42".
      ProfileCopyButton("MAX ID · ${user.id}", "${user.id}")

      if (canMessage) {
        Button(
          onClick = onMessage,
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp),
          shape = RoundedCornerShape(16.dp),
          colors = ButtonDefaults.buttonColors(
            containerColor = MyMaxColors.accentBright,
            contentColor = onAccent(MyMaxColors.accentBright),
          ),
        ) { Text(uiText("Написать")) }
        // Sits inside the canMessage branch, so an error appears only alongside the button, and
        // blank errors are hidden.
        if (!messageError.isNullOrBlank()) {
          Text(
            text = messageError,
            modifier = Modifier.padding(horizontal = 18.dp),
            color = MyMaxColors.danger,
            fontSize = 12.sp,
          )
        }
      }
    }
  }
}
