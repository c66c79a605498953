/*
 * Bound service that runs package operations through BlackBoxCore for clients holding the
 * IBlackboxService binder that onBind returns. Install and uninstall calls go through launchTask,
 * which keeps the service in the foreground with an ongoing notification while any such task runs,
 * tracked by the shared runningTasks counter. Launch and listing calls query BlackBoxCore's
 * package managers directly, and getIcon renders an app icon as PNG into a file descriptor the
 * caller supplies.
 */
package com.ralratia.bbwrap

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteException
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.entity.pm.InstallResult

class BlackboxService : Service() {
    /**
     * Binder calls run on binder threads and can overlap, which is why launchTask guards its
     * counter with synchronized.
     */
    private val binder = object : IBlackboxService.Stub() {

        // A null bundleId returns null without starting a task or showing a notification.
        override fun installPackage(bundleId: String?, userId: Int): InstallResult? {
            return bundleId?.let {
                launchTask("安装应用", "正在安装${bundleId}...") {
                    BlackBoxCore.get().installPackageAsUser(bundleId, userId)
                }
            }
        }

        override fun installFromFile(filePath: String, userId: Int): InstallResult {
            return launchTask("安装应用", "正在安装...") {
                BlackBoxCore.get().installPackageAsUser(File(filePath), userId)
            }
        }

        // Returns true once the task finishes without throwing, and false for a null bundleId or
        // any exception.
        override fun uninstallPackage(bundleId: String?, userId: Int): Boolean {
            return bundleId?.let {
                try {
                    launchTask("卸载应用", "正在卸载${bundleId}...") {
                        BlackBoxCore.get().uninstallPackageAsUser(bundleId, userId)
                    }
                    true
                } catch (e: Exception) {
                    false
                }
            } ?: false
        }

        // A package with no launch intent in the given user throws IllegalArgumentException
        // instead of returning null.
        override fun launchApp(bundleId: String?, userId: Int): Intent {
            val pm = BlackBoxCore.getBPackageManager()
            val intent = pm.getLaunchIntentForPackage(bundleId, userId)
            return intent ?: throw IllegalArgumentException("no launch intent for $bundleId")
        }

        // The list comes from the user-specific BPackageManager, but labels are loaded with
        // BlackBoxCore.getPackageManager(). Each entry becomes a Bundle with appName, bundleId and
        // flags keys, which BlackboxWrap reads back by the same names.
        override fun getInstalledApps(userId: Int): List<Bundle> {
            val pm = BlackBoxCore.getPackageManager()
            val list = BlackBoxCore.getBPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA, userId)

            val result = ArrayList<Bundle>(list.size)
            for (appInfo in list) {
                val bd = Bundle()
                bd.putString("appName", appInfo.loadLabel(pm).toString())
                bd.putString("bundleId", appInfo.packageName)
                bd.putInt("flags", appInfo.flags)
                result.add(bd)
            }
            return result
        }

        override fun getIcon(bundleId: String?, userId: Int, file: ParcelFileDescriptor?): Boolean {
            // Null arguments and every failure surface as RemoteException, so true is the only
            // normal return.
            if (file == null || bundleId == null) throw RemoteException("file or bundleId is empty!")
            try {
                val pm = BlackBoxCore.getPackageManager()
                val appInfo =
                    BlackBoxCore.getBPackageManager().getApplicationInfo(bundleId, PackageManager.GET_META_DATA, userId)
                if (appInfo != null) {
                    val icon = appInfo.loadIcon(pm)
                    convertDrawableToPng(icon, file)
                } else {
                    val icon = pm.getApplicationIcon(bundleId)
                    convertDrawableToPng(icon, file)
                }
                return true
            } catch (e: Exception) {
                e.printStackTrace()
                throw RemoteException(e.toString())
            }
        }

    }
    /**
     * All tasks share one channel and one notification ID, so a newer task's notification replaces
     * the text shown.
     */
    val CHANNEL_ID: String = "cool_blackbox"
    val NOTIFICATION_ID: Int = 76163
    /**
     * Number of launchTask calls in progress. It is read and changed only inside
     * synchronized(this).
     */
    private var runningTasks = 0

    override fun onBind(intent: Intent?): IBinder = binder

    private fun <T> launchTask(title: String, content: String, block: () -> T): T {
        // The channel is built on every call, and creating a channel whose ID already exists
        // doesn't add a duplicate.
        val channel = NotificationChannel(CHANNEL_ID, "前台服务渠道", NotificationManager.IMPORTANCE_DEFAULT)
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)

        // The small icon is this app's own icon, taken from its ApplicationInfo.
        val appInfo = packageManager.getApplicationInfo(packageName, 0)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(appInfo.icon)
            .setContentTitle(title)
            .setContentText(content)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        synchronized(this) {
            // This is called for every task, so the notification shows the latest task's title and
            // content.
            startForeground(NOTIFICATION_ID, notification)
            runningTasks++
        }
        // The finally block runs whether block returns or throws. For two overlapping tasks the
        // counter goes 1, 2, then 1 when the first ends, so the notification stays. It reaches 0
        // when the second ends, and only then is the notification removed.
        return try { block() } finally {
            synchronized(this) {
                // 最后一个任务结束时才移除通知和前台状态
                if (--runningTasks == 0) {
                    manager.cancel(NOTIFICATION_ID)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
            }
        }
    }

    private fun convertDrawableToPng(drawable: Drawable, file: ParcelFileDescriptor) {
        // A BitmapDrawable already holds a bitmap, so that bitmap is written as is without
        // redrawing.
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            return saveBitmapToPng(bitmap, file)
        }

        // 创建Bitmap画布
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        // 将Drawable绘制到Bitmap上
        val canvas = Canvas(bitmap)
        // The bounds match the bitmap, so the drawable fills it at its intrinsic size.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return saveBitmapToPng(bitmap, file)
    }

    private fun saveBitmapToPng(bitmap: Bitmap, file: ParcelFileDescriptor) {
        // The stream writes to the descriptor passed over binder, whose file the caller opened for
        // read-write.
        val fos = FileOutputStream(file.fileDescriptor)
        // 以PNG质量100压缩并写入流
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()
    }

}
