package com.zalrovio.app

import android.app.Application

/**
 * Instancia global de la app. No está atada a ninguna Activity: el TorManager
 * vive aquí y Tor queda iniciado en cuanto arranca el proceso de la app.
 */
class AesoApplication : Application() {
    /**
     * Created on first access, which onCreate forces, so each process holds exactly one
     * TorManager.
     */
    val torManager: TorManager by lazy { TorManager(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        // Arranque eager: no espera a que haya algún Composable mirándolo.
        torManager.start()
    }
}
