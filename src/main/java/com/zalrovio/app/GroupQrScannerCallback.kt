/*
 * Passes a scanned group QR code's text to joinPrivateGroupByQr and ignores scans with null
 * contents.
 */
package com.zalrovio.app

import com.journeyapps.barcodescanner.ScanIntentResult

/**
 * Group QR scanner callback.
 */
internal class GroupQrScannerCallback(private val activity: MainActivity) : (ScanIntentResult) -> Unit {
    override fun invoke(result: ScanIntentResult) {
        val text = result.contents
        if (text != null) activity.joinPrivateGroupByQr(text)
    }
}
