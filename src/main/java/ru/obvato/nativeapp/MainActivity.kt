/*
 * Starts the Compose App() and wires it to the window and the activity lifecycle. A chat id from
 * the launch intent, or from a later intent via onNewIntent, lives in observable state that App()
 * receives as its first argument. Callbacks passed to App() toggle FLAG_SECURE and store a lock
 * action, request notification permission, and decide when the system back gesture is intercepted.
 * onResume and onPause report foreground state, and onStop runs the stored lock action.
 */
package ru.obvato.nativeapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {
    // Блокирует приватный чат; задаётся из App().
    private var lockPrivateChat: () -> Unit = {}
    private val pendingChatIdState = mutableStateOf<Long?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setAppContext(applicationContext)
        // A missing extra and an explicit 0 both become null, so 0 never counts as a chat id.
        pendingChatIdState.value = intent?.getLongExtra("extra_chat_id", 0L)?.takeIf { it != 0L }
        // Тёмные системные панели
        val darkScrim = Color.parseColor("#0E1621")
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(darkScrim),
            navigationBarStyle = SystemBarStyle.dark(darkScrim),
        )
        setContent {
            // Системная «назад» перехватывается, только пока App() это разрешает.
            var canGoBack by remember { mutableStateOf(false) }
            // Both values are set only through the last callback given to App(). Until it is
            // called, back is not intercepted and the action is an empty lambda.
            var onBackAction: () -> Unit by remember { mutableStateOf({}) }
            // Reading the state inside setContent subscribes this content to it, so an id set
            // later in onNewIntent recomposes App() with the new value.
            val initialChatId = pendingChatIdState.value

            BackHandler(enabled = canGoBack) { onBackAction() }

            App(
                initialChatId,
                BuildConfig.VERSION_CODE,
                AndroidPin,
                { enabled, lock ->
                    this@MainActivity.lockPrivateChat = lock
                    val flag = android.view.WindowManager.LayoutParams.FLAG_SECURE
                    // Infix `and` binds tighter than `!=`, so this checks `(flags and flag) != 0`.
                    val isSecure = window.attributes.flags and flag != 0
                    // The window is changed only when the requested state differs from the current
                    // one. The lock action above is replaced on every call either way.
                    if (enabled != isSecure) {
                        if (enabled) window.addFlags(flag) else window.clearFlags(flag)
                    }
                },
                { BackButton() },
                ::requestNotificationPermission,
                remember {
                    { trapped: Boolean, action: () -> Unit ->
                        canGoBack = trapped
                        onBackAction = action
                    }
                },
            )
        }
    }

    // На Android 13+ без разрешения на уведомления они не покажутся.
    private fun requestNotificationPermission() {
        // Below API 33 nothing is requested, and nothing is requested when the permission is
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1001,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        setAppInForeground(true)
    }

    override fun onPause() {
        super.onPause()
        setAppInForeground(false)
    }

    // Уход в фон блокирует приватный чат.
    override fun onStop() {
        // Runs before super.onStop(). Until App() hands over its lock action, this is the empty
        // default and does nothing.
        lockPrivateChat()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later getIntent() calls return this newest intent.
        setIntent(intent)
        val chatId = intent.getLongExtra("extra_chat_id", 0L).takeIf { it != 0L }
        if (chatId != null) {
            pendingChatIdState.value = chatId
            // Only a non-zero id updates the pending chat and cancels that chat's notification.
            // Otherwise the current pending id is kept.
            cancelNotification(chatId)
        }
    }
}
