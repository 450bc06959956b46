/*
 * Turns a bitmap into a single printer byte stream and sends it to a paired device over an RFCOMM
 * socket. printBitmap builds the stream first and then opens the socket through connect. It then
 * either hands the stream to DatecsProtocol or writes it directly, optionally after a one-byte
 * status query. One single-thread scheduler acts as the watchdog for both steps: its timers close
 * sockets that stay blocked too long, and shutting it down afterwards drops any timer still
 * pending.
 */
package hu.ixveria.app

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Datecs DPP nyomtatás párosított Bluetooth Classic SPP kapcsolaton. Protocol mode-ban a
 * raszter adatot a DatecsProtocol küldi.
 */
class DatecsPrinter(
    private val adapter: BluetoothAdapter,
    private val device: BluetoothDevice,
) {

    /**
     * A kapcsolatot egy időzítő 45 (Protocol mode-ban 90) másodperc után bontja.
     */
    @SuppressLint("MissingPermission")
    fun printBitmap(
        bmp: Bitmap,
        checkStatus: Boolean,
        protocolMode: Boolean,
        thermalDocument: Boolean,
        log: (String) -> Unit,
    ) {
        // Compression follows whichever of checkStatus or protocolMode is set, while buffered page
        // mode also needs a thermal document; for example, a thermal document with both flags off
        // gives uncompressed bands, no page mode and threshold 155.
        val compressed = checkStatus || protocolMode
        val threshold = if (thermalDocument) 155 else 140
        val pageMode = thermalDocument && (checkStatus || protocolMode)
        val escPos = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x1B, 0x40))
            write(bitmapToEscPos(bmp, compressed, threshold, pageMode))
            write(byteArrayOf(0x1B, 0x64, 4))
        }.toByteArray()
        log("Képformátum: " +
            if (compressed) "Datecs tömörített raszter (ESC * 11h)." else "ESC-POS bitkép (ESC * 33, 24 pontos sávok).",
        )
        if (pageMode) log("Datecs pufferelt oldalnyomtatás (ESC L / GS FF).")
        log("1 bit fekete-fehér, küszöb: " + threshold + "/255, natív " + bmp.width + " pont, átméretezés nélkül.",
        )
        // A fresh executor per call keeps the timers of separate print jobs apart.
        val watchdog = Executors.newSingleThreadScheduledExecutor()
        try {
            connect(watchdog, log).use { socket ->
                val closeTimer = watchdog.schedule(
                    { runCatching { socket.close() } },
                    if (protocolMode) 90L else 45L,
                    TimeUnit.SECONDS,
                )
                try {
                    val out = socket.outputStream
                    if (protocolMode) {
                        // In protocol mode there is no status query or pacing sleep here; the
                        // whole stream goes to DatecsProtocol.
                        DatecsProtocol(socket.inputStream, out, log).print(escPos)
                    } else {
                        if (checkStatus) {
                            out.write(byteArrayOf(0x1B, 0x76)) // egyszerű mód: csak állapotquery
                            out.flush()
                            val input = socket.inputStream
                            // Polls every 40 ms for up to 3.5 s, roughly 88 checks, without
                            // blocking on read.
                            val deadline = SystemClock.elapsedRealtime() + 3_500
                            while (input.available() == 0 && SystemClock.elapsedRealtime() < deadline) {
                                Thread.sleep(40)
                            }
                            if (input.available() == 0) throw IOException("Nincs válasz az ESC v parancsra. Ha a készülék Protocol mode-ban működik, válaszd a megfelelő profilt az alkalmazásban.")
                            val status = input.read()
                            if (status < 0) throw IOException("A nyomtató bontotta a kapcsolatot.")
                            log("Datecs ESC v állapot: 0x" + status.toString(16).padStart(2, '0'))
                            // Paper or head faults abort before any image data is sent, while the
                            // low-battery bit is only logged.
                            if ((status and 0x04) != 0) throw IOException("Nincs papír vagy nyitva van a fedél.")
                            if ((status and 0x08) != 0) throw IOException("A nyomtatófej túlmelegedett.")
                            if ((status and 0x40) != 0) log("Alacsony akkumulátorfeszültség.")
                        }
                        log("Küldés: " + escPos.size + " bájt, " + bmp.width + "×" + bmp.height + " pont.",
                        )
                        // Writes in 1024-byte slices; a 2,500-byte stream goes out as 1024, 1024
                        // and 452 bytes.
                        for (index in escPos.indices step 1024) {
                            out.write(escPos, index, minOf(1024, escPos.size - index))
                        }
                        out.flush()
                        // The pause adds one millisecond per ten bytes to 1.5 s and is capped at
                        // 25 s; a 50,000-byte stream waits 6.5 s, and from 235,000 bytes on the
                        // cap applies.
                        Thread.sleep((escPos.size / 10L + 1_500L).coerceAtMost(25_000L))
                        log("Az adatok átadása befejeződött. Ellenőrizd a papírt.")
                    }
                } finally {
                    // Cancelling without interrupting stops the timer from closing the socket
                    // after a job that already finished.
                    closeTimer.cancel(false)
                }
            }
        } finally {
            watchdog.shutdownNow()
        }
    }

    @SuppressLint("MissingPermission")
    private fun connect(watchdog: ScheduledExecutorService, log: (String) -> Unit): BluetoothSocket {
        adapter.cancelDiscovery()
        var lastError: IOException? = null
        // Two attempts, each guarded by a 12-second timer that closes the socket if connect hangs;
        // an IOException is recorded and retried, a RuntimeException closes the socket and
        // propagates at once, and after both failures the last IOException becomes the cause.
        repeat(2) { attempt ->
            val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            val killTimer = watchdog.schedule({ runCatching { socket.close() } }, 12, TimeUnit.SECONDS)
            try {
                log("Párosított Bluetooth Classic SPP, kapcsolódás: ${attempt + 1}/2.")
                socket.connect()
                log("RFCOMM-kapcsolat létrejött.")
                return socket
            } catch (e: IOException) {
                lastError = e
                log("Kapcsolódási hiba: ${e.message ?: e.javaClass.simpleName}")
                runCatching { socket.close() }
            } catch (e: RuntimeException) {
                runCatching { socket.close() }
                throw e
            } finally {
                killTimer.cancel(false)
            }
        }
        throw IOException("A Bluetooth SPP kapcsolat két próbálkozás után sem jött létre.", lastError)
    }

    companion object {
        const val WIDTH_DPP250 = 384
        const val WIDTH_DPP350 = 576
        const val WIDTH_DPP350_NARROW = 408
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun bitmapToEscPos(bmp: Bitmap, compressed: Boolean, threshold: Int, pageMode: Boolean): ByteArray {
            val w = bmp.width; val h = bmp.height
            val px = IntArray(w * h)
            bmp.getPixels(px, 0, w, 0, 0, w, h)
            // The compressed path delegates encoding to DatecsRaster and passes it a per-pixel ink
            // test.
            if (compressed) return DatecsRaster.encode(w, h, pageMode) { x, y -> dark(h, px, w, threshold, x, y) }
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x1B, 0x33, 24))
            // Each band covers 24 rows as three bytes per column, with the top row in the most
            // significant bit; a 50-row image gives bands at rows 0, 24 and 48, the last one
            // padded with white.
            for (y in 0 until h step 24) {
                // Width goes out as low byte then high byte: 384 becomes 0x80, 0x01.
                out.write(byteArrayOf(0x1B, 0x2A, 33, w.toByte(), (w shr 8).toByte()))
                for (x in 0 until w) {
                    for (byteIndex in 0 until 3) {
                        var value = 0
                        for (bit in 0 until 8) if (dark(h, px, w, threshold, x, y + byteIndex * 8 + bit)) value = value or (128 shr bit)
                        out.write(value)
                    }
                }
                out.write(0x0A)
            }
            out.write(byteArrayOf(0x1B, 0x32))
            return out.toByteArray()
        }

        private fun dark(h: Int, px: IntArray, w: Int, threshold: Int, x: Int, y: Int): Boolean {
            // Rows below the image count as white, which pads the final band.
            if (y >= h) return false
            val c = px[y * w + x]
            return DatecsRaster.isInk(Color.red(c), Color.green(c), Color.blue(c), threshold)
        }
    }
}
