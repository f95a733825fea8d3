/*
 * Stand-in for the device camera (test sources only). It implements the scanner's QrFrameSource by
 * reading image files, such as PNG pictures of QR codes, and handing each one to the scanner as a
 * grey-scale frame on a background thread, in order, once per frame interval until closed. The
 * scanner's own ZXing decoding then runs on these frames as it would on camera frames.
 */
package com.dravetro.app.stubs

import android.content.Context
import com.dravetro.app.ui.totp.QrFrame
import com.dravetro.app.ui.totp.QrFrameSource
import java.io.File
import javax.imageio.ImageIO

class ImageFileQrCamera(
    private val images: List<File>,
    private val frameIntervalMillis: Long = 50L,
) : QrFrameSource {

    override fun start(context: Context, onFrame: (QrFrame) -> Unit): AutoCloseable {
        val frames = images.map { readFrame(it) }
        val thread = Thread {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    for (frame in frames) {
                        onFrame(frame)
                        Thread.sleep(frameIntervalMillis)
                    }
                }
            } catch (_: InterruptedException) {
                // Closed by the scanner.
            }
        }
        thread.isDaemon = true
        thread.start()
        return AutoCloseable { thread.interrupt() }
    }

    companion object {
        /** Converts an image file to luminance with the usual 0.299 R + 0.587 G + 0.114 B weights. */
        fun readFrame(file: File): QrFrame {
            val image = ImageIO.read(file) ?: throw IllegalArgumentException("Not an image: $file")
            val width = image.width
            val height = image.height
            val luminance = ByteArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val rgb = image.getRGB(x, y)
                    val r = (rgb shr 16) and 0xFF
                    val g = (rgb shr 8) and 0xFF
                    val b = rgb and 0xFF
                    luminance[y * width + x] = ((299 * r + 587 * g + 114 * b) / 1000).toByte()
                }
            }
            return QrFrame(luminance, width, height)
        }
    }
}
