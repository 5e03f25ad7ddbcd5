package com.zalrovio.app.ui

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/** QR code of [text] as a 512x512 bitmap, drawn by zxing. */
fun generateQrBitmap(text: String): Bitmap =
    BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, 512, 512)
