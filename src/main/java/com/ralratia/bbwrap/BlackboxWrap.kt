/*
 * Wraps a bound Android service so that callers get either callback-style or suspending access to
 * it. getOrLaunchService binds once under a mutex and caches the binder proxy in service;
 * disconnects and cancellation clear that cache. Each operation launches on a Main-dispatched
 * scope, gets the service, makes the remote call (mostly on the IO dispatcher) and reports through
 * a ResultCallback. run turns any of those callback methods into a suspending call with its own
 * timeout.
 */
package com.ralratia.bbwrap

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import top.drararen.blackbox.entity.pm.InstallResult

/**
 * Used only by getOrLaunchService; run has its own separate timeout parameter.
 */
private const val BIND_SERVICE_TIMEOUT = 5000L

class BlackboxWrap(
    val context: Context,
    var packageName: String = ""
) {

    /**
     * Cached proxy, read under the mutex but written from connection callbacks and the
     * cancellation handler; null means the next call must bind again.
     */
    private var service: IBlackboxService? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and Dispatchers.Main
     * means result callbacks run on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Serialises binding so that concurrent callers wait for the first bind and then take the
     * cached proxy, instead of each calling bindService.
     */
    private val mutex = Mutex()

    init {
        // An empty name falls back to the host app's own package, which then becomes the target of
        // both the bind intent and the launcher activity; any non-empty name is used unchanged.
        if (packageName.isEmpty()) {
            this.packageName = context.packageName
        }
    }

    suspend fun getOrLaunchService(): IBlackboxService {
        return mutex.withLock {
            // withLock is inline, so this return leaves getOrLaunchService directly, and the lock
            // is still released.
            service?.let { return it } // Fast path

            // If the service hasn't connected within BIND_SERVICE_TIMEOUT ms, the wait is cancelled,
            // which runs the unbind below.
            withTimeout(BIND_SERVICE_TIMEOUT) {
                suspendCancellableCoroutine { cont ->
                    val intent = Intent().apply {
                        component =
                            ComponentName(packageName, "com.ralratia.bbwrap.BlackboxService")
                        addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                    }

                    val connection = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                            val s = IBlackboxService.Stub.asInterface(binder)
                            service = s
                            // onServiceConnected can fire again after a reconnect, when the
                            // continuation has already resumed; resuming it a second time would
                            // throw, so only the cache is refreshed then.
                            if (cont.isActive) {
                                cont.resume(s)
                            }
                        }

                        // With the cache cleared, a call made before the system reconnects skips
                        // the fast path and binds again.
                        override fun onServiceDisconnected(name: ComponentName) {
                            service = null
                        }

                        override fun onNullBinding(name: ComponentName) {
                            if (cont.isActive) {
                                cont.resumeWithException(RuntimeException("Service returned null binding"))
                            }
                        }
                    }

                    // BIND_ALLOW_ACTIVITY_STARTS is added only on API 34 and later, where the
                    // constant exists.
                    val flags =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            Context.BIND_AUTO_CREATE or Context.BIND_ALLOW_ACTIVITY_STARTS
                        } else {
                            Context.BIND_AUTO_CREATE
                        }

                    val bound = context.bindService(intent, connection, flags)

                    // A false result from bindService ends the wait at once, instead of letting it
                    // run for the full 5000 ms timeout.
                    if (!bound && cont.isActive) {
                        cont.resumeWithException(
                            IllegalStateException("Failed to bind service: bindService returned false")
                        )
                    }

                    // This runs when the 5000 ms timeout expires or the caller is cancelled. It
                    // unbinds the half-made connection and clears the cache, so the next call
                    // starts from scratch.
                    cont.invokeOnCancellation {
                        context.unbindService(connection)
                        service = null
                    }
                }
            }
        }
    }

    fun getInstalledApps(userId: Int, result: ResultCallback<List<Any>>) {
        scope.launch {
            try {
                val svc = getOrLaunchService()

                val list = withContext(Dispatchers.IO) {
                    svc.getInstalledApps(userId)
                }

                // A null list throws here and reaches onFailed through the catch. Missing keys
                // give a null appName or bundleId and a flags value of 0, so a bundle holding only
                // appName "X" maps to {appName=X, bundleId=null, flags=0}.
                val mapped = list!!.map { bundle ->
                    mapOf(
                        "appName" to bundle.getString("appName"),
                        "bundleId" to bundle.getString("bundleId"),
                        "flags" to bundle.getInt("flags")
                    )
                }

                result.onSuccess(mapped)
            } catch (e: Exception) {
                result.onFailed(e)
            }
        }
    }

    fun getIcon(
        bundleId: String,
        iconFile: File,
        userId: Int,
        result: ResultCallback<Unit>
    ) {
        scope.launch {
            try {
                val svc = getOrLaunchService()

                // The file is created if absent and opened read-write in this process, and only
                // the descriptor crosses the binder.
                val pfd = ParcelFileDescriptor.open(
                    iconFile,
                    ParcelFileDescriptor.MODE_READ_WRITE or
                            ParcelFileDescriptor.MODE_CREATE
                )

                val ok = withContext(Dispatchers.IO) {
                    svc.getIcon(bundleId, userId, pfd)
                }

                // The descriptor is closed only after the remote call has returned.
                pfd.close()

                // The service's boolean reports the outcome, and false becomes a generic "failed"
                // error.
                if (ok) result.onSuccess(Unit)
                else result.onFailed(RuntimeException("failed"))

            } catch (e: Exception) {
                result.onFailed(e)
            }
        }
    }

    fun installPackage(
        bundleId: String,
        userId: Int,
        result: ResultCallback<InstallResult>
    ) {
        scope.launch {
            try {
                val svc = getOrLaunchService()

                val res = withContext(Dispatchers.IO) {
                    svc.installPackage(bundleId, userId)
                }

                // An InstallResult reaches onSuccess only when its success flag is set; otherwise
                // its msg becomes the exception message.
                if (res.success) result.onSuccess(res)
                else result.onFailed(RuntimeException(res.msg))

            } catch (e: Exception) {
                result.onFailed(e)
            }
        }
    }

    fun installFromFile(
        filePath: String,
        userId: Int,
        result: ResultCallback<InstallResult>
    ) {
        scope.launch {
            try {
                val svc = getOrLaunchService()

                val res = withContext(Dispatchers.IO) {
                    svc.installFromFile(filePath, userId)
                }

                if (res.success) result.onSuccess(res)
                else result.onFailed(RuntimeException(res.msg))

            } catch (e: Exception) {
                result.onFailed(e)
            }
        }
    }

    fun uninstallPackage(
        bundleId: String,
        userId: Int,
        result: ResultCallback<Unit>
    ) {
        scope.launch {
            val svc = getOrLaunchService()

            // Unlike the other operations, this remote call runs on the scope's Main dispatcher,
            // not on IO.
            val ok = svc.uninstallPackage(bundleId, userId)

            if (ok) result.onSuccess(Unit)
            else result.onFailed(RuntimeException("failed"))
        }
    }

    fun launchApp(
        bundleId: String,
        userId: Int,
        result: ResultCallback<Unit>
    ) {
        scope.launch {
            try {
                val svc = getOrLaunchService()

                // The Intent returned by the service is not started directly; it travels as the
                // launch_intent extra to the launcher activity in packageName.
                val realIntent = svc.launchApp(bundleId, userId)

                val intent = Intent().apply {
                    component =
                        ComponentName(
                            packageName,
                            "top.drararen.blackbox.app.LauncherActivity"
                        )

                    putExtra("launch_pkg", bundleId)
                    putExtra("launch_user_id", userId)
                    putExtra("launch_intent", realIntent)

                    extras?.let { putExtras(it) }

                    // NEW_TASK is required when context is not an Activity, for example an
                    // application context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                context.startActivity(intent)
                result.onSuccess(Unit)

            } catch (e: Exception) {
                result.onFailed(e)
            }
        }
    }

    /**
     * block must end by calling exactly one of the callback methods. For example, run<Unit> { w,
     * cb -> w.launchApp("pkg", 0, cb) } suspends until launchApp reports. After the timeout,
     * withTimeout throws, and a later resume on the cancelled continuation is ignored.
     */
    suspend fun <T> run(
        timeout: Long = 5000L,
        block: (BlackboxWrap, ResultCallback<T>) -> Unit
    ): T = withTimeout(timeout) {
        suspendCancellableCoroutine { cont ->
            block(
                this@BlackboxWrap,
                object : ResultCallback<T> {
                    override fun onSuccess(data: T) {
                        cont.resume(data)
                    }

                    override fun onFailed(exception: Exception) {
                        cont.resumeWithException(exception)
                    }
                }
            )
        }
    }
}
