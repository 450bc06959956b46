/*
 * Prints through the page's Printer bridge onto PrinterStandIn over Robolectric's Bluetooth
 * socket. It compares the bytes the printer received with what the app's own encoder produces.
 * Profiles are picked by index in the "Nyomtató" dialog: index / 3 chooses the model and index % 3
 * the mode. So indexes 0, 4 and 8 give DPP-250 in simple mode, DPP-350 with the status check, and
 * the narrow DPP-350 in Protocol mode. The failure cases check the text appended to the print
 * dialog.
 */
package hu.ixveria.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    /**
     * init and feed are the fixed prefix and suffix each print job is expected to have around its
     * raster.
     */
    private val init = byteArrayOf(0x1B, 0x40)
    private val feed = byteArrayOf(0x1B, 0x64, 4)
    private val invoice = """{"company":{"name":"Fibră SRL"},"partner":{"name":"Țăranu"},"number":"A-1","vat_payer":false,
        "items":[{"description":"Karbantartás","gross":"119,00","quantity":"1"}],"gross_total":"119,00"}"""
    private val chitanta = """{"company":{"name":"Fibră SRL"},"partner":{"name":"Țăranu"},"number":"C-7","amount":"60,00 RON"}"""
    private val rows = """{"rows":[["Nr.","C-7","number"],["Összeg","60,00 RON","amount"]]}"""

    /** Chooses the paired printer and the [profile]th of "Nyomtató"'s profiles, as the user does. */
    private fun choose(activity: MainActivity, profile: Int) {
        shadowOf(activity).clickMenuItem(MainActivity.MENU_PRINTER)
        // Index 0 is the only device, because pair replaces the bonded set with a single one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(profile)
    }

    private fun page(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("Printer") as MainActivity.PrinterBridge

    @Test
    fun testPagePrintsInSimpleMode() {
        val printer = PrinterStandIn(protocol = false).apply { pair("DPP-250", ADDRESS) }
        val activity = startMain()
        choose(activity, 0)
        page(activity).testPage()
        awaitDialog("Az adatok átadása befejeződött.")
        val sent = printer.bytes()
        // Rounds the page height up to whole 24-row bands.
        val bands = (ReceiptRenderer.testPage(384).height + 23) / 24
        assertArrayEquals(init + byteArrayOf(0x1B, 0x33, 24, 0x1B, 0x2A, 33, 0x80.toByte(), 1), sent.copyOf(10))
        // The expected length allows, for each band, a 5-byte header, 3 bytes for each of the 384
        // columns and one trailing byte. It adds 3 bytes before the bands and 2 after them.
        assertEquals(init.size + 3 + bands * (5 + 384 * 3 + 1) + 2 + feed.size, sent.size)
        assertArrayEquals(byteArrayOf(0x1B, 0x32) + feed, sent.copyOfRange(sent.size - 5, sent.size))
    }

    @Test
    fun invoicePrintsAfterTheStatusCheck() {
        val printer = PrinterStandIn(protocol = false).apply { pair("DPP-350", ADDRESS) }
        val activity = startMain()
        choose(activity, 4)
        page(activity).invoice(invoice)
        assertTrue("ESC v állapot: 0x00" in awaitDialog("Az adatok átadása befejeződött."))
        // The expected raster comes from the same encoder, so this checks order and framing: ESC v
        // before init, then the raster and the feed.
        val raster = DatecsPrinter.bitmapToEscPos(ReceiptRenderer.invoice(invoice, 576), true, 155, true)
        assertArrayEquals(byteArrayOf(0x1B, 0x76) + init + raster + feed, printer.bytes())
        assertArrayEquals(byteArrayOf(0x1D, 0x0C, 0x1B, 0x32), raster.copyOfRange(raster.size - 4, raster.size))
        // The leftmost pixel of each 8-pixel group is the high bit.
        val band = byteArrayOf(0x1B, 0x2A, 17, 2, 0x80.toByte(), 0xEF.toByte(), 0, 0x0A)
        // A 9-by-1 image with only column 0 black encodes to a single band, framed the same way as
        // a full page.
        assertArrayEquals(byteArrayOf(0x1B, 0x33, 24) + band + byteArrayOf(0x1B, 0x32), DatecsRaster.encode(9, 1) { x, _ -> x == 0 })
    }

    @Test
    fun chitantaPrintsInProtocolModeInBothLayouts() {
        val activity = startMain()
        for (json in listOf(chitanta, rows)) {
            // A pairing allows one connection, so each print needs a fresh pairing and a fresh
            // choice.
            val printer = PrinterStandIn(protocol = true).apply { pair("DPP-350", ADDRESS) }
            choose(activity, 8)
            page(activity).chitanta(json)
            awaitDialog("A nyomtató kész állapotot jelzett.")
            // The narrow DPP-350 layout is rendered at 408 dots.
            val raster = DatecsPrinter.bitmapToEscPos(ReceiptRenderer.chitanta(json, 408), true, 155, true)
            assertArrayEquals(init + raster + feed, printer.bytes())
        }
    }

    @Test
    fun failuresAreShownInTheDialog() {
        val activity = startMain()
        page(activity).testPage()
        // With no printer chosen, the dialog says so and nothing is sent.
        awaitDialog("Nincs kiválasztott nyomtató")
        val cases = listOf(
            Triple(1, PrinterStandIn(protocol = false).apply { status = 0x04 }, "Hiba: Nincs papír"),
            Triple(2, PrinterStandIn(protocol = true).apply { flags = 0x04 }, "Hiba: A Datecs papírhiányt jelez."),
            Triple(2, PrinterStandIn(protocol = true).apply { channel = 0x80 }, "Hiba: Érvénytelen Datecs válaszfejléc"),
        )
        for ((profile, printer, error) in cases) {
            printer.pair("DPP-250", ADDRESS)
            choose(activity, profile)
            page(activity).testPage()
            awaitDialog(error)
        }
    }

    private companion object {
        const val ADDRESS = "00:11:22:33:44:55"
    }
}
