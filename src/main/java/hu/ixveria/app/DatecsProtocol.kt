/*
 * Sends a byte buffer to a Datecs printer over a framed request-and-reply link, then waits until
 * the printer stops reporting busy. print first queries status, then sends the data in 1024-byte
 * packets through exchange, resending a packet the printer temporarily refuses, and finally polls
 * status until the busy bit clears. Every reply passes through validate, which turns error status
 * bits into IOExceptions. Any IOException while printing is rethrown with the count of
 * acknowledged bytes. One input and one output stream are shared, so each request's reply must be
 * read before the next request is written.
 */
package hu.ixveria.app

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

// Datecs bájtprotokoll: csomagküldés, állapotlekérdezés és válaszellenőrzés.
class DatecsProtocol(
    input: InputStream,
    private val output: OutputStream,
    private val log: (String) -> Unit
) {
    /**
     * The DataInputStream supplies readUnsignedShort and readFully, which exchange uses to read
     * the big-endian reply length and the exact payload.
     */
    private val input = DataInputStream(input)

    fun print(data: ByteArray) {
        log("Datecs Protocol mode, 1-es csatorna. Állapot lekérdezése (04).")
        val before = status()
        // The first two status bytes form a big-endian count, so 0x04, 0x00 gives 1024. The count
        // is only logged and does not limit packet size.
        val free = ((before.data[0].toInt() and 0xFF) shl 8) or
            (before.data[1].toInt() and 0xFF)
        log("A nyomtató válaszolt. Szabad puffer: $free")
        val chunkSize = 1024
        var sent = 0
        try {
            // With 2500 bytes the loop uses offsets 0, 1024 and 2048, and the last packet holds
            // 452 bytes.
            for (offset in data.indices step chunkSize) {
                val chunk = data.copyOfRange(offset, minOf(offset + chunkSize, data.size))
                var response = exchange(2, chunk)
                // Mask 126 ignores bits 0 and 7, so status 0x02 or 0x82 is resent up to 20 times
                // (about 2 s). Status 0x22 skips the loop, and validate reports it as paper out.
                var busyWaits = 0
                // Ideiglenesen visszautasított csomag esetén rövid várakozás után újraküldés.
                while ((response.status and 126) == 2 && busyWaits < 20) {
                    busyWaits++
                    Thread.sleep(100)
                    response = exchange(2, chunk)
                }
                validate(response)
                // Only packets that passed validate are counted, so the wrapped error reports how
                // much the printer actually accepted.
                sent += chunk.size
            }
            log("A nyomtató $sent bájtot visszaigazolt.")
            // Várjuk meg, amíg a nyomtató foglalt jelzése megszűnik.
            var printerBusyWaits = 0
            // Bit 7 of the status means busy. 120 polls at 250 ms give the 30 seconds named in the
            // message.
            while ((status().status and 128) != 0) {
                if (++printerBusyWaits >= 120) {
                    throw IOException("A nyomtató 30 másodperc után is foglalt.")
                }
                Thread.sleep(250)
            }
            log("A nyomtató kész állapotot jelzett. Ellenőrizd a papírt.")
        } catch (error: IOException) {
            throw IOException(
                "Visszaigazolt adat: $sent/${data.size}. " +
                    (error.message ?: error.javaClass.simpleName),
                error
            )
        }
    }

    private data class Reply(val status: Int, val data: ByteArray)

    /**
     * A request is channel 1, the command and a big-endian 16-bit length, followed by the data.
     * The reply must come on channel 0x81 and carry at most 2048 bytes; a short stream ends in
     * EOFException from readFully.
     */
    private fun exchange(command: Int, data: ByteArray = ByteArray(0)): Reply {
        val header = byteArrayOf(
            1,
            command.toByte(),
            (data.size shr 8).toByte(),
            data.size.toByte()
        )
        output.write(header)
        output.write(data)
        output.flush()

        val channel = input.readUnsignedByte()
        val status = input.readUnsignedByte()
        val declaredLength = input.readUnsignedShort()
        if (channel != 0x81 || declaredLength > 2048) {
            throw IOException(
                "Érvénytelen Datecs válaszfejléc: csatorna=0x${channel.toString(16)}" +
                    ", hossz=$declaredLength."
            )
        }
        val payload = ByteArray(declaredLength)
        input.readFully(payload)
        return Reply(status, payload)
    }

    /**
     * Bits 0 and 1 mark a failed reply. The message is chosen by the first set bit among 32, 16, 8
     * and 4, so 0x23 reads as paper out, not a rejected packet.
     */
    private fun validate(reply: Reply) {
        val state = reply.status
        if (state and 3 != 0) {
            throw IOException(
                "Datecs: " + when {
                    state and 32 != 0 -> "papírhiány"
                    state and 16 != 0 -> "túlmelegedés"
                    state and 8 != 0 -> "alacsony akkumulátorfeszültség"
                    state and 4 != 0 -> "ismeretlen csatorna vagy parancs"
                    else -> "elutasított csomag"
                } + " (állapot: 0x${state.toString(16)})."
            )
        }
    }

    /**
     * A status reply must pass validate and carry exactly 5 bytes. Bits 2 and 1 of the third byte
     * report paper out and overheating.
     */
    private fun status(): Reply {
        val reply = exchange(4)
        validate(reply)
        if (reply.data.size != 5) {
            throw IOException("A Datecs állapotválasz hossza: ${reply.data.size}")
        }
        val flags = reply.data[2].toInt() and 0xFF
        if (flags and 4 != 0) throw IOException("A Datecs papírhiányt jelez.")
        if (flags and 2 != 0) throw IOException("A Datecs nyomtatófeje túlmelegedett.")
        return reply
    }
}
