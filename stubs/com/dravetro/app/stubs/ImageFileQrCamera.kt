/*
 * Stand-in for the device camera (test sources only). It implements the scanner's QrFrameSource by
 * reading image files, such as PNG pictures of QR codes, and handing each one to the scanner as a
 * grey-scale frame on a background thread, in order, once per frame interval until closed. Like a
 * hand-held camera, it never sees a picture the same way twice in a row: each pass over the images
 * turns them by the next of a few small angles. The scanner's own ZXing decoding then runs on these
 * frames as it would on camera frames; like ZXing on a phone, it misses some codes in one exact
 * view and reads them in another.
 */
package com.dravetro.app.stubs

import android.content.Context
import com.dravetro.app.ui.totp.QrFrame
import com.dravetro.app.ui.totp.QrFrameSource
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ImageFileQrCamera(
    private val images: List<File>,
    private val frameIntervalMillis: Long = 50L,
) : QrFrameSource {

    override fun start(context: Context, onFrame: (QrFrame) -> Unit): AutoCloseable {
        val pictures = images.map { ImageIO.read(it) ?: throw IllegalArgumentException("Not an image: $it") }
        // Each angle's frames are made once, on the first pass that uses them.
        val passes = TILT_DEGREES.map { degrees -> lazy { pictures.map { toFrame(turned(it, degrees)) } } }
        val thread = Thread {
            try {
                var pass = 0
                while (!Thread.currentThread().isInterrupted) {
                    for (frame in passes[pass++ % passes.size].value) {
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
        private val TILT_DEGREES = listOf(0.0, 3.0, -3.0, 6.0, -6.0, 9.0)

        /** The picture turned about its centre on a white background, smoothed as a lens would. */
        private fun turned(picture: BufferedImage, degrees: Double): BufferedImage {
            if (degrees == 0.0) return picture
            val turned = BufferedImage(picture.width, picture.height, BufferedImage.TYPE_INT_RGB)
            val g = turned.createGraphics()
            g.color = Color.WHITE
            g.fillRect(0, 0, turned.width, turned.height)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            g.rotate(Math.toRadians(degrees), picture.width / 2.0, picture.height / 2.0)
            g.drawImage(picture, 0, 0, null)
            g.dispose()
            return turned
        }

        /** Converts an image to luminance with the usual 0.299 R + 0.587 G + 0.114 B weights. */
        private fun toFrame(image: BufferedImage): QrFrame {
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
