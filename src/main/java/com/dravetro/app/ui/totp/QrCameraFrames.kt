/*
 * Camera frames for the QR scanner. A frame is one grey-scale picture, a luminance byte per pixel
 * row by row, which is all the QR decoder reads. QrCameraFrames.source names where frames come
 * from: by default the device's back camera through Camera2, reading the Y plane of each
 * YUV_420_888 image; a source of image files can take its place where there is no camera.
 */
package com.dravetro.app.ui.totp

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread

class QrFrame(val luminance: ByteArray, val width: Int, val height: Int)

fun interface QrFrameSource {
    /** Starts handing frames to onFrame, from any thread, until the returned handle is closed. */
    fun start(context: Context, onFrame: (QrFrame) -> Unit): AutoCloseable
}

object QrCameraFrames {
    @Volatile
    var source: QrFrameSource = Camera2QrFrameSource
}

/** Reads frames from the first back-facing camera, or the first camera when none faces back. */
internal object Camera2QrFrameSource : QrFrameSource {
    @SuppressLint("MissingPermission")
    override fun start(context: Context, onFrame: (QrFrame) -> Unit): AutoCloseable {
        val manager = context.getSystemService(CameraManager::class.java)
            ?: throw IllegalStateException("Camera service unavailable")
        val ids = manager.cameraIdList
        val cameraId = ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        } ?: ids.firstOrNull() ?: throw IllegalStateException("No camera on this device")

        val thread = HandlerThread("qr-camera").apply { start() }
        val handler = Handler(thread.looper)
        val reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                // Only the Y plane is copied; its rows may be padded to rowStride.
                val plane = image.planes[0]
                val width = image.width
                val height = image.height
                val buffer = plane.buffer
                val luminance = ByteArray(width * height)
                for (y in 0 until height) {
                    buffer.position(y * plane.rowStride)
                    buffer.get(luminance, y * width, width)
                }
                onFrame(QrFrame(luminance, width, height))
            } finally {
                image.close()
            }
        }, handler)

        var device: CameraDevice? = null
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                device = camera
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(reader.surface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }.build()
                @Suppress("DEPRECATION")
                camera.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        session.setRepeatingRequest(request, null, handler)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        camera.close()
                    }
                }, handler)
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
            }
        }, handler)

        return AutoCloseable {
            device?.close()
            reader.close()
            thread.quitSafely()
        }
    }
}
