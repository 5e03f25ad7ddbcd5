/*
 * Runs Tor inside the app process and exposes the SOCKS port the relay connection needs for onion
 * hosts. start registers a status receiver, binds the Tor service and then starts it. The port is
 * read from the bound service both when the binding completes and when an ON status arrives, since
 * either can come first. socksPort is volatile because the relay loop polls it from an IO thread.
 * stop undoes all three steps and resets the port and status.
 */
package com.zalrovio.app

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalrovio.app.log.AppLog

import org.torproject.jni.TorService

/**
 * Gestiona el ciclo de vida de Tor en proceso, vía tor-android.
 *
 * socksPort se toma del TorService vinculado, al conectar el servicio y
 * cuando Tor informa el estado "ON".
 */
class TorManager(private val context: Context) {
    private val TAG = "AesoTor"

    private var statusReceiver: BroadcastReceiver? = null
    private var boundService: TorService? = null

    @Volatile
    var socksPort: Int? = null
        private set

    // Estado de Tor expuesto a la UI ("ON" cuando arrancó).
    var status by mutableStateOf("OFF")
        private set

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val localBinder = binder as TorService.LocalBinder
            val service = localBinder.service
            boundService = service
            val port = service.socksPort
            // The service may not have a port yet when the binding completes. In that case the ON
            // broadcast sets it later.
            if (port > 0) {
                socksPort = port
                AppLog.i(TAG, "Puerto SOCKS de Tor: $port")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            boundService = null
        }
    }

    fun start() {
        // Repeated calls do nothing while a receiver is registered.
        if (statusReceiver != null) return

        val filter = IntentFilter(TorService.ACTION_STATUS)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val newStatus = intent.getStringExtra(TorService.EXTRA_STATUS) ?: return
                status = newStatus
                AppLog.i(TAG, "Estado de Tor: $newStatus")
                if (newStatus == TorService.STATUS_ON) {
                    val port = boundService?.socksPort
                    if (port != null && port > 0) socksPort = port
                }
            }
        }
        // Registered as not exported, so only broadcasts from within the app reach it.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        statusReceiver = receiver

        val bindIntent = Intent(context, TorService::class.java)
        context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        val startIntent = Intent(
            TorService.ACTION_START,
            null,
            context,
            TorService::class.java,
        )
        context.startService(startIntent)
    }

    fun stop() {
        statusReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        statusReceiver = null

        try {
            context.unbindService(serviceConnection)
        } catch (_: Exception) {
        }
        boundService = null
        // Clearing the port makes the relay loop wait again before its next onion connection.
        socksPort = null
        status = "OFF"

        val stopIntent = Intent(context, TorService::class.java)
        context.stopService(stopIntent)
    }
}
