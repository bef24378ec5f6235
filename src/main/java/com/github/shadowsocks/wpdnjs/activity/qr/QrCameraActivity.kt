package com.github.shadowsocks.wpdnjs.activity.qr

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * The QR scanner screen that BaseActivity.callQrCamera starts; its result comes back through
 * IntentIntegrator.
 */
class QrCameraActivity : CaptureActivity()
