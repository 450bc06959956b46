/*
 * Checks which lines ReceiptRenderer draws, as recorded by ShadowTextCanvas. It covers VAT payers
 * and non-payers, cancelled invoices, the fixed and the row-driven receipt layouts, and the test
 * page width.
 */
package hu.ixveria.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTextCanvas::class])
class ReceiptRendererTest {
    private val company = JSONObject().put("name", "Fibră Ștefan SRL").put("tax_number", "RO123")
    private val partner = JSONObject().put("name", "Țăranu Kft.")

    private fun invoice(vatPayer: Boolean) = JSONObject()
        .put("company", company).put("partner", partner).put("number", "A-1").put("vat_payer", vatPayer)
        .put("items", JSONArray().put(JSONObject().put("description", "Karbantartás").put("gross", "119,00")))

    /** The lines of text that rendering draws. */
    private fun drawn(render: () -> Unit): List<String> {
        // The recorded list is static and shared, so it is cleared before each rendering.
        ShadowTextCanvas.drawn.clear()
        render()
        return ShadowTextCanvas.drawn.toList()
    }

    @Test
    fun invoiceBranchesOnVatPayerAndStorno() {
        // The output width equals the requested paper width.
        val plain = drawn { assertEquals(384, ReceiptRenderer.invoice(invoice(false).toString(), 384).width) }
        assertTrue("Neplătitor de TVA" in plain)
        assertFalse("Total TVA:" in plain)
        val vatPayer = invoice(true).put("vat", JSONArray().put(JSONObject().put("rate", 19).put("net", "100,00").put("vat", "19,00")))
        val vat = drawn { ReceiptRenderer.invoice(vatPayer.toString(), 384) }
        assertTrue("Total TVA:" in vat && "TVA 19%: 100,00" in vat)
        assertFalse("*** STORNATĂ ***" in vat)
        // Status "sztornó" adds the cancellation banner.
        assertTrue("*** STORNATĂ ***" in drawn { ReceiptRenderer.invoice(vatPayer.put("status", "sztornó").toString(), 384) })
        // A VAT payer's invoice without a "vat" array fails with JSONException.
        assertThrows(JSONException::class.java) { ReceiptRenderer.invoice(invoice(true).toString(), 384) }
    }

    @Test
    fun chitantaRowsReplaceTheFixedLayout() {
        val fixed = JSONObject().put("company", company).put("partner", partner).put("number", "C-7").put("amount", "60,00 RON")
        assertTrue("Furnizor / Kiállító" in drawn { ReceiptRenderer.chitanta(fixed.toString(), 576) })
        // Each row is a label, a value and a key; a row with an empty label draws its value alone.
        val rows = JSONArray().put(JSONArray(listOf("Nr.", "C-7", "number"))).put(JSONArray(listOf("", "Köszönjük!", "text")))
        val layout = drawn { ReceiptRenderer.chitanta(fixed.put("rows", rows).toString(), 576) }
        // With rows present only the title and the rows are drawn, "Nr.: C-7" being built from
        // label and value.
        assertEquals(listOf("CHITANȚĂ / NYUGTA", "Nr.: C-7", "Köszönjük!"), layout)
        // rows is the same array already inside fixed, so this two-entry row reaches the renderer
        // and makes it throw.
        rows.put(JSONArray(listOf("Megjegyzés", "")))
        assertThrows(JSONException::class.java) { ReceiptRenderer.chitanta(fixed.toString(), 576) }
    }

    @Test
    fun testPageFillsThePaperWidth() {
        // The narrow DPP-350 width, 408, is used and also printed on the page.
        val page = drawn { assertEquals(408, ReceiptRenderer.testPage(DatecsPrinter.WIDTH_DPP350_NARROW).width) }
        assertTrue("408 pont" in page)
    }
}
