package hu.ixveria.app

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Stand-in for a paired Datecs DPP printer (the device), attached to Robolectric's Bluetooth
 * socket. In simple mode it takes ESC/POS and answers ESC v with [status]; in Protocol mode it
 * reads packets (01 cmd lenHi lenLo data) and answers each (81 status lenHi lenLo data): command 4
 * with free buffer, [flags] (bit 0 battery low, 1 too hot, 2 no paper), voltage and temperature,
 * command 2 by keeping its data. [bytes] gives what it was sent.
 */
class PrinterStandIn(private val protocol: Boolean) {
    @Volatile var status = 0
    @Volatile var flags = 0
    @Volatile var channel = 0x81
    private val received = ByteArrayOutputStream()

    /** Pairs the printer with this host's adapter; one connection a pairing, as Robolectric's socket allows. */
    fun pair(name: String, address: String): BluetoothDevice {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ShadowBluetoothDevice.reset()
        val device = ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(setOf(device))
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        val input = DataInputStream(socket.outputStreamSink)
        val output = socket.inputStreamFeeder
        thread(isDaemon = true) { runCatching { if (protocol) packets(input, output) else escPos(input, output) } }
        return device
    }

    private fun escPos(input: DataInputStream, output: OutputStream) {
        var last = -1
        while (true) {
            val byte = input.readUnsignedByte()
            synchronized(received) { received.write(byte) }
            if (last == 0x1B && byte == 'v'.code) output.write(status).also { output.flush() }
            last = byte
        }
    }

    private fun packets(input: DataInputStream, output: OutputStream) {
        while (true) {
            check(input.readUnsignedByte() == 1)
            val command = input.readUnsignedByte()
            val data = ByteArray(input.readUnsignedShort()).also(input::readFully)
            val (state, reply) = when (command) {
                4 -> 0 to byteArrayOf(0x10, 0x00, flags.toByte(), 74, 30)
                2 -> 0 to ByteArray(0).also { synchronized(received) { received.write(data) } }
                else -> 4 to ByteArray(0)
            }
            output.write(byteArrayOf(channel.toByte(), state.toByte(), (reply.size shr 8).toByte(), reply.size.toByte()) + reply)
            output.flush()
        }
    }

    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }
}
