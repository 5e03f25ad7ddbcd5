/*
 * Hands a scanned contact QR code's text to the same handler used for pasted contacts and ignores
 * null contents.
 */
package com.zalrovio.app

import com.journeyapps.barcodescanner.ScanIntentResult

/**
 * QR scanner callback.
 */
internal class QrScannerCallback(private val activity: MainActivity) : (ScanIntentResult) -> Unit {
    override fun invoke(result: ScanIntentResult) {
        val text = result.contents
        if (text != null) {
            activity.handleScannedOrPastedContact(text)
        }
    }
}
