/*
 * The update entry of the settings. "Проверить обновления" reads the feed through
 * ApkUpdates.checkRelease and shows the newer build with its notes in the chosen language, or that
 * there is none. Installing runs ApkUpdates.prepare with its progress shown, then hands the
 * installer's intent to the system. An APK the user picks arrives as a content URI and goes through
 * the same prepare checks. Texts are kept in Russian in state and pass through uiText when shown.
 */
package ru.obvato.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.obvato.nativeapp.ApkUpdates
import ru.obvato.nativeapp.InvalidApk
import ru.obvato.nativeapp.MissingFeed
import ru.obvato.nativeapp.OldApk
import ru.obvato.nativeapp.protocol.AppRelease

/**
 * versionCode is the installed build, compared against the build the feed returns, and english is
 * passed straight to checkRelease. Four state values drive the screen: release shows the install
 * block, progress shows the bar, status shows the message line, and busy disables all three
 * buttons while a check or an install runs.
 */
@Composable
fun AppUpdateSection(versionCode: Int, english: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var status by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Maps the three known error types to their own Russian message; any other Throwable gets the
    // generic "could not check" text, which is later translated by uiText.
    fun failure(error: Throwable) = when (error) {
        is MissingFeed -> "Сервер обновлений не нашёл выпуск"
        is InvalidApk -> "APK не прошёл проверку"
        is OldApk -> "Этот APK не новее установленной версии"
        else -> "Не удалось проверить обновления"
    }

    // Both sources end in the same prepare checks; the download alone reports progress.
    fun install(from: AppRelease?, source: Uri?) {
        // busy is set before launching so that the buttons turn off, and the old status is cleared
        // so a past error does not stay under a new attempt.
        busy = true
        status = null
        scope.launch {
            runCatching {
                // Each progress report from prepare is stored in progress, which makes the bar
                // appear; the installer intent is started only when prepare returns without
                // throwing.
                val apk = ApkUpdates.prepare(context, from, source) { progress = it }
                context.startActivity(ApkUpdates.installer(context, apk))
            }.onFailure { status = failure(it) }
            // These two resets run after both success and failure, because they follow runCatching
            // rather than sitting inside it; on success status stays null, so no message remains
            // once the installer opens.
            progress = null
            busy = false
        }
    }

    // OpenDocument hands back null when the user cancels the picker, and then nothing starts; a
    // chosen URI goes to install with no release.
    val pickApk = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) install(null, uri)
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(uiText("Обновление приложения"), color = MyMaxColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The release and status are cleared first, so the previous result disappears while
            // the check runs. Only a strictly greater build counts: with versionCode 42, a feed
            // build of 43 sets release, while 42 shows "Обновлений нет".
            Button(
                onClick = {
                    busy = true
                    status = null
                    release = null
                    scope.launch {
                        // checkRelease reads the feed on Dispatchers.IO.
                        runCatching { ApkUpdates.checkRelease(english) }
                            .onSuccess { if (it.build > versionCode) release = it else status = "Обновлений нет" }
                            .onFailure { status = failure(it) }
                        // Runs after either outcome, so the buttons come back even when the check
                        // failed.
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MyMaxColors.accent),
            ) {
                Text(uiText("Проверить обновления"))
            }
            // The picker is filtered to the APK MIME type only; whether the file is acceptable is
            // left to the checks in prepare.
            OutlinedButton(
                onClick = { pickApk.launch(arrayOf("application/vnd.android.package-archive")) },
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(uiText("Выбрать APK"))
            }
        }
        // Appears only after a check found a newer build; its install button passes the found
        // release and no URI.
        release?.let { found ->
            Spacer(Modifier.height(10.dp))
            Text(uiText("Сборка ${found.build}"), color = MyMaxColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(found.notes, color = MyMaxColors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { install(found, null) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MyMaxColors.accent),
            ) {
                Text(uiText("Установить обновление"))
            }
        }
        // The percentage is scaled to the indicator's 0 to 1 range, so 45 becomes 0.45f.
        progress?.let { percent ->
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth(), color = MyMaxColors.accentBright)
            Text(uiText("$percent%"), color = MyMaxColors.textSecondary, fontSize = 12.sp)
        }
        // status holds the Russian text and is translated only here, at display time.
        status?.let {
            Spacer(Modifier.height(6.dp))
            Text(uiText(it), color = MyMaxColors.textSecondary, fontSize = 12.sp)
        }
    }
}
