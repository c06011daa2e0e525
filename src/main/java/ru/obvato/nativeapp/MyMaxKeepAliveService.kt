/*
 * Keeps the process in the foreground with an ongoing, silent, minimum-priority notification that
 * reopens MainActivity when tapped. Every start command creates the channel and posts the
 * notification again. If any step throws, the service stops itself. START_STICKY is returned in
 * every case, which asks the system to restart the service after it is killed.
 */
package ru.obvato.nativeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground Service с постоянным тихим уведомлением для работы в фоне.
 */
class MyMaxKeepAliveService : Service() {
    /**
     * The service cannot be bound and works only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            val channelId = "mymax_bg_service"
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val ch = NotificationChannel(channelId, "Фоновое подключение MyMAX", NotificationManager.IMPORTANCE_MIN)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)

            val openIntent = Intent(this, MainActivity::class.java).apply {
                // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives onNewIntent
                // instead of a new instance being created. This intent carries no chat extra, so
                // the pending chat stays unchanged.
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // The value 9001 is also used as the foreground notification id below.
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
            val pi = PendingIntent.getActivity(
                this, 9001, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notif = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("MyMAX")
                .setContentText("Подключено в фоне для уведомлений")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pi)
                .build()

            // From API 29 the service type is passed explicitly. It must match the type declared
            // for this service in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    9001,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                startForeground(9001, notif)
            }
        } catch (e: Throwable) {
            // Не удалось запуститься на переднем плане — останавливаемся
            stopSelf()
        }
        // This is returned even when the catch block has already called stopSelf().
        return Service.START_STICKY
    }
}
