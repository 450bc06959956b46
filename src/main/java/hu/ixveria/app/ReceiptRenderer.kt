/*
 * Builds a receipt as a list of drawing commands, then paints them onto a white ARGB bitmap whose
 * width the caller fixes. The builder calls text, center, lr, sep and gap only append to a shared
 * command list. render replays that list through layout twice: first without a canvas to total the
 * height, then onto the bitmap, so both passes must see the same list. The companion factories
 * parse a JSON string, create a renderer in thermal mode, issue builder calls in document order
 * and return the rendered bitmap. Sizes are written for a width of 576 and scaled to the actual
 * width.
 */
package hu.ixveria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.json.JSONObject
import kotlin.math.ceil

/**
 * Draws receipts to a Bitmap with Android's own font rendering.
 */
class ReceiptRenderer(private val width: Int, private val thermalDocument: Boolean = false) {
    /**
     * Every size constant is multiplied by this ratio, so a renderer 384 wide draws at two thirds
     * of the size used at 576 (scale 0.667).
     */
    private val scale = width / 576f
    /**
     * Small text is 23 units in thermal mode and 21 otherwise, both scaled; at width 576 these are
     * 23 and 21 pixels.
     */
    private val small = if (thermalDocument) 23f * scale else 21f * scale
    private val normal = 25f * scale
    private val big = 34f * scale
    /**
     * Margin on each side. Thermal mode scales it (8 px at width 576), while the other mode uses a
     * fixed 4 px whatever the width. layout also adds one pad below the content.
     */
    private val pad = if (thermalDocument) 8f * scale else 4f

    /**
     * Recorded drawing commands that layout interprets, so a new kind needs its own branch in
     * layout's when.
     */
    private sealed class Op
    private class Txt(val text: String, val size: Float, val bold: Boolean, val align: Paint.Align) : Op()
    /**
     * A row of left text with right text placed on its last line; see the LR branch of layout.
     */
    private class LR(val left: String, val right: String, val size: Float, val bold: Boolean) : Op()
    private object Sep : Op()
    /**
     * The gap height is stored already scaled, so layout adds it as is.
     */
    private class Gap(val h: Float) : Op()

    /**
     * Shared by every builder call and both layout passes. Nothing clears it, so a second render
     * call redraws everything added so far.
     */
    private val ops = mutableListOf<Op>()

    fun text(t: String, size: Float = normal, bold: Boolean = false, align: Paint.Align = Paint.Align.LEFT) {
        /**
         * Blank text is dropped here, so callers can pass optional fields unchecked without adding
         * empty lines; lr, sep and gap have no such filter.
         */
        if (t.isNotBlank()) ops.add(Txt(t, size, bold, align))
    }
    fun center(t: String, size: Float = normal, bold: Boolean = false) = text(t, size, bold, Paint.Align.CENTER)
    fun lr(l: String, r: String, size: Float = normal, bold: Boolean = false) { ops.add(LR(l, r, size, bold)) }
    fun sep() { ops.add(Sep) }
    /**
     * The default 12 is in 576-width units and becomes 12 × scale pixels.
     */
    fun gap(h: Float = 12f) { ops.add(Gap(h * scale)) }

    /**
     * A fresh Paint per command. In thermal mode every text is bold, whatever the bold argument.
     */
    private fun paint(size: Float, bold: Boolean) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = size
        typeface = if (bold || thermalDocument) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Splits on newlines into paragraphs and greedily packs space-separated words into lines no
     * wider than maxW. A single word wider than maxW is cut into chunks with breakText. Each
     * paragraph, even an empty one, yields at least one line, so the result is never empty and an
     * empty paragraph becomes a blank line of full height.
     */
    private fun wrap(text: String, p: Paint, maxW: Float): List<String> {
        val out = mutableListOf<String>()
        for (para in text.split("\n")) {
            var line = ""
            for (word in para.split(" ")) {
                val cand = if (line.isEmpty()) word else "$line $word"
                if (p.measureText(cand) <= maxW) line = cand
                else {
                    if (line.isNotEmpty()) out.add(line)
                    line = word
                    while (p.measureText(line) > maxW) {
                        // breakText can return 0 when not even one character fits; forcing at
                        // least 1 shortens line on every pass, so the loop ends. Example: maxW 100
                        // and a word 250 wide give two full chunks, and the 50-wide rest stays as
                        // the open line.
                        val n = p.breakText(line, true, maxW, null).coerceAtLeast(1)
                        out.add(line.substring(0, n)); line = line.substring(n)
                    }
                }
            }
            // Flushes the paragraph's last open line, which is also what adds the empty line for
            // an empty paragraph.
            out.add(line)
        }
        return out
    }

    /**
     * A null canvas makes this do nothing, so the measuring pass runs the same code. In thermal
     * mode both coordinates are rounded to whole pixels.
     */
    private fun drawText(canvas: Canvas?, text: String, x: Float, baseline: Float, paint: Paint) {
        canvas?.drawText(
            text,
            if (thermalDocument) kotlin.math.round(x) else x,
            if (thermalDocument) kotlin.math.round(baseline) else baseline,
            paint
        )
    }

    /** Single source of truth — null canvas = dry run to measure height. */
    private fun layout(c: Canvas?): Float {
        // Thermal output starts at the very top, other output one pad down; the return adds one
        // pad at the bottom in both cases.
        var y = if (thermalDocument) 0f else pad
        // Usable text width; at width 576 in thermal mode this is 576 − 16 = 560.
        val full = width - 2 * pad
        for (op in ops) when (op) {
            is Txt -> {
                val p = paint(op.size, op.bold); p.textAlign = op.align
                // With textAlign set to match, x is the anchor point: the centre for CENTER, the
                // right margin for RIGHT, the left margin otherwise.
                val x = when (op.align) {
                    Paint.Align.CENTER -> width / 2f
                    Paint.Align.RIGHT -> width - pad
                    else -> pad
                }
                // Each line first moves y down by fontSpacing, then puts the baseline one descent
                // above the new y, so descenders end exactly at y.
                for (l in wrap(op.text, p, full)) { y += p.fontSpacing; drawText(c, l, x, y - p.descent(), p) }
            }
            is LR -> {
                val p = paint(op.size, op.bold)
                // The right text is never wrapped in the side-by-side case, so its full width
                // decides which of the two layouts is used.
                val rw = p.measureText(op.right)
                // When the right-hand text needs more than two thirds of the
                // line, left and right are printed on separate lines.
                if (rw + 12f > full * 2f / 3f) {
                    // Separate-lines case: both parts wrap to the full width, and each right line
                    // is right-aligned by subtracting its own width from the right margin.
                    for (line in wrap(op.left, p, full)) { y += p.fontSpacing; drawText(c, line, pad, y - p.descent(), p) }
                    for (line in wrap(op.right, p, full)) { y += p.fontSpacing; drawText(c, line, width - pad - p.measureText(line), y - p.descent(), p) }
                } else {
                    // Left text gets what remains after the right text and a 12 px gutter, but
                    // never less than a third of the line. Example: full 560 and right width 100
                    // leave 560 − 112 = 448. Since wrap always returns at least one line, the
                    // right text is always drawn.
                    val lines = wrap(op.left, p, (full - rw - 12f).coerceAtLeast(full / 3f))
                    lines.forEachIndexed { i, l ->
                        y += p.fontSpacing; drawText(c, l, pad, y - p.descent(), p)
                        // The right text shares the baseline of the last left line and is placed
                        // with left alignment so that it ends at the right margin.
                        if (i == lines.lastIndex) drawText(c, op.right, width - pad - rw, y - p.descent(), p)
                    }
                }
            }
            is Sep -> { y += 10f * scale; c?.drawRect(pad, y, width - pad, y + 2f, paint(1f, false)); y += 12f * scale }
            is Gap -> y += op.h
        }
        return y + pad
    }

    fun render(): Bitmap {
        // The dry run must come first, because the bitmap height is the measured height rounded
        // up: 812.3 becomes 813.
        val h = ceil(layout(null)).toInt()
        val bmp = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888)
        // The white background is filled before the second layout pass draws in black.
        val c = Canvas(bmp); c.drawColor(Color.WHITE)
        layout(c)
        return bmp
    }

    /**
     * Three centred bold lines at 42, 30 and 29 units, scaled.
     */
    private fun receiptHeading(title: String, number: String, date: String) {
        center(title, 42f * scale, true)
        center(number, 30f * scale, true)
        center(date, 29f * scale, true)
    }

    /**
     * Each factory creates its own renderer, so separate calls share no commands.
     */
    companion object {
        /** Renders an invoice from its JSON description. */
        fun invoice(json: String, width: Int): Bitmap {
            // company, partner and items (and vat when VAT applies) are read with get calls, which
            // throw JSONException when missing. All other fields use opt calls and fall back to
            // empty strings, 0 or the given defaults.
            val d = JSONObject(json)
            val co = d.getJSONObject("company"); val pa = d.getJSONObject("partner")
            // Labels are optional; a missing object or key yields the built-in fallback text.
            val lb = d.optJSONObject("labels") ?: JSONObject()
            fun invoiceLabel(key: String, fallback: String) = lb.optString(key, fallback)
            // Defaults to true when absent. false removes the per-item net and VAT line, the rate
            // suffix and the VAT summary, and adds a non-payer line.
            val vatPayer = d.optBoolean("vat_payer", true)
            val r = ReceiptRenderer(width, thermalDocument = true)
            r.center(invoiceLabel("invoice", "FACTURĂ"), 42f * r.scale, true); r.sep()
            r.text("${invoiceLabel("series_number", "Seria și nr.")}: ${d.optString("number")}", 30f * r.scale, true)
            r.text("${invoiceLabel("issue_date", "Data emiterii")}: ${d.optString("issue_date")}", 29f * r.scale, true)
            r.text("${invoiceLabel("due_date", "Data scadenței")}: ${d.optString("due_date")}", r.normal, true)
            r.text("${invoiceLabel("delivery_date", "Data livrării")}: ${d.optString("fulfillment_date")}")
            // A centred banner is added only when status equals this exact string.
            if (d.optString("status") == "sztornó") r.center("*** " + invoiceLabel("storno", "STORNATĂ") + " ***", r.big, true)
            r.sep()
            // The tax number falls back to a dash both when the key is absent and when its value
            // is blank.
            r.text("${invoiceLabel("supplier", "Furnizor")}: ${co.optString("name")}"); r.text("${invoiceLabel("cui", "CIF")}: ${co.optString("tax_number", "–").ifBlank { "–" }}")
            if (co.optString("reg_com").isNotBlank()) r.text("${invoiceLabel("regcom", "Reg. com.")}: ${co.optString("reg_com")}")
            if (co.optString("address").isNotBlank()) r.text("${invoiceLabel("address", "Adresa")}: ${co.optString("address")}")
            if (co.optString("share_capital").isNotBlank()) r.text("${invoiceLabel("capital", "Cap. social")}: ${co.optString("share_capital")}")
            if (co.optString("bank_name").isNotBlank()) r.text("${invoiceLabel("bank", "Banca")}: ${co.optString("bank_name")}")
            if (co.optString("bank_account").isNotBlank()) r.text("${invoiceLabel("iban", "IBAN")}: ${co.optString("bank_account")}")
            // Joins email and phone with a space, skipping blanks and the literal text null; if
            // both are skipped, text drops the empty result.
            r.text(listOf("email", "phone").map { co.optString(it) }.filter { it.isNotBlank() && it != "null" }.joinToString(" "))
            if (!vatPayer) r.text(invoiceLabel("non_vat", "Neplătitor de TVA"))
            r.sep()
            r.text("${invoiceLabel("customer", "Client")}: ${pa.optString("name")}"); r.text("${invoiceLabel("cui", "CIF")}: ${pa.optString("tax_number", "–").ifBlank { "–" }}")
            if (pa.optString("reg_com").isNotBlank()) r.text("${invoiceLabel("regcom", "Reg. com.")}: ${pa.optString("reg_com")}")
            if (pa.optString("address").isNotBlank()) r.text("${invoiceLabel("address", "Adresa")}: ${pa.optString("address")}")
            r.sep()
            r.text(invoiceLabel("products", "Produse"), r.normal, true)
            r.lr("#  ${invoiceLabel("item_name", "Nume")}", invoiceLabel("item_value", "Valoare"), r.small, true)
            val items = d.getJSONArray("items")
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // Each item takes up to three rows: description with the gross amount, then net
                // and VAT if applicable, then quantity, unit and unit price with the rate.
                // Numbering starts at 1.
                r.lr("${i + 1}  ${item.optString("description")}", item.optString("gross"), r.normal, true)
                if (vatPayer) r.text("${invoiceLabel("value", "Valoare")}: ${item.optString("net")} · ${invoiceLabel("vat", "TVA")}: ${item.optString("vat")}", r.small)
                val vatTxt = if (vatPayer) " (${item.optInt("vat_rate")}%)" else ""
                r.text("  ${item.optString("quantity")} ${item.optString("unit")} × ${item.optString("unit_price")}$vatTxt", r.small)
            }
            r.sep()
            if (vatPayer) {
                // getJSONArray makes the vat array mandatory for VAT payers.
                val vat = d.getJSONArray("vat")
                for (i in 0 until vat.length()) {
                    val v = vat.getJSONObject(i)
                    // One row per rate: the left side holds the label, the rate with a percent
                    // sign and the net amount, and the right side holds the VAT amount.
                    r.lr("${invoiceLabel("vat", "TVA")} ${v.optInt("rate")}%: ${v.optString("net")}", v.optString("vat"), r.small)
                }
                r.lr("${invoiceLabel("total_net", "Total fără TVA")}:", d.optString("net_total"), r.small)
                r.lr("${invoiceLabel("total_vat", "Total TVA")}:", d.optString("vat_total"), r.small)
                r.gap(6f)
            }
            r.text("${invoiceLabel("total", "Total de plată")}:", r.normal, true)
            // The gross total is printed large and right-aligned under its label.
            r.text(d.optString("gross_total"), 44f * r.scale, true, Paint.Align.RIGHT)
            // isNull is checked first, so a JSON null counts as absent.
            if (!d.isNull("paid_date") && d.optString("paid_date").isNotBlank()) r.text("${invoiceLabel("paid", "Achitată la")}: ${d.optString("paid_date")}")
            if (!d.isNull("notes") && d.optString("notes").isNotBlank()) { r.sep(); r.text(d.optString("notes"), r.small) }
            r.gap(10f); r.text("${invoiceLabel("signature", "Semnătură")}: __________________", r.small); r.gap(4f)
            return r.render()
        }

        /** Label from the optional labels object, or the fallback. */
        private fun chitantaLabel(labels: JSONObject?, key: String, fallback: String): String =
            labels?.optString(key, fallback) ?: fallback

        /**
         * Two formats. If a rows array is present, each row is a three-element array of label,
         * value and kind, drives the whole layout and returns early. Otherwise a fixed layout is
         * built from company, partner and the other top-level fields.
         */
        fun chitanta(json: String, width: Int): Bitmap {
            val d = JSONObject(json)
            d.optJSONArray("rows")?.let { rows ->
                val r = ReceiptRenderer(width, thermalDocument = true)
                r.center(chitantaLabel(d.optJSONObject("labels"), "title", "CHITANȚĂ / NYUGTA"), 42f * r.scale, true)
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONArray(i)
                    val label = row.getString(0)
                    val value = row.getString(1)
                    // A blank label prints the value alone rather than with a leading colon.
                    val line = if (label.isBlank()) value else "$label: $value"
                    // getString(2) throws if a row has fewer than three elements. Unknown kinds
                    // print as plain text; date rows add a separator after, and amount rows add
                    // one before plus a large value.
                    when (row.getString(2)) {
                        "separator" -> r.sep()
                        "number" -> r.center(line, 30f * r.scale, true)
                        "date" -> { r.center(line, 29f * r.scale, true); r.sep() }
                        "amount" -> { r.sep(); if (label.isNotBlank()) r.text("$label:", r.normal, true); r.text(value, 44f * r.scale, true) }
                        else -> r.text(line, r.normal)
                    }
                }
                r.gap(6f)
                return r.render()
            }
            val co = d.getJSONObject("company")
            val pa = d.getJSONObject("partner")
            val lb = d.optJSONObject("labels")
            // Qualifying with Companion makes this two-argument helper call the three-argument
            // label function with the shared optional labels object.
            fun chitantaLabel(key: String, fallback: String) = Companion.chitantaLabel(lb, key, fallback)
            val r = ReceiptRenderer(width, thermalDocument = true)
            r.gap(12f)
            r.receiptHeading(chitantaLabel("title", "CHITANȚĂ / NYUGTA"), "${chitantaLabel("number", "Nr.")}: ${d.optString("number")}", "${chitantaLabel("date", "Data")}: ${d.optString("date")}")
            r.sep()
            r.text(chitantaLabel("issuer", "Furnizor / Kiállító"), r.normal, true)
            r.text(co.optString("name"), r.normal, true)
            if (co.optString("tax_number").isNotBlank()) r.text("${chitantaLabel("tax", "CUI")}: ${co.optString("tax_number")}", r.normal, true)
            if (co.optString("reg_com").isNotBlank()) r.text("${chitantaLabel("registry", "Reg. Com.")}: ${co.optString("reg_com")}", r.normal, true)
            // Addresses are passed unchecked; text drops them when blank.
            r.text(co.optString("address"), r.normal, true)
            if (co.optString("phone").isNotBlank()) r.text("${chitantaLabel("phone", "Telefon")}: ${co.optString("phone")}", r.normal, true)
            r.gap()
            r.text(chitantaLabel("payer", "De la / Befizető"), r.normal, true)
            r.text(pa.optString("name"), r.normal, true)
            if (pa.optString("tax_number").isNotBlank()) r.text("${chitantaLabel("tax", "CUI")}: ${pa.optString("tax_number")}", r.normal, true)
            r.text(pa.optString("address"), r.normal, true)
            r.sep()
            r.text(chitantaLabel("received", "Am primit suma de / Átvett összeg"), r.normal, true)
            r.text(d.optString("amount"), 44f * r.scale, true)
            r.text(d.optString("amount_words"), r.normal, true)
            r.sep()
            // The invoice block, with its heading and trailing gap, appears only when the array
            // exists and is not empty.
            val invoices = d.optJSONArray("invoices")
            if (invoices != null && invoices.length() > 0) {
                r.text(chitantaLabel("invoice_note", "Contravaloarea facturilor / A számlák ellenértéke"), r.normal, true)
                for (i in 0 until invoices.length()) {
                    val invoice = invoices.getJSONObject(i)
                    r.lr("${invoice.optString("number")} ${invoice.optString("period")}", invoice.optString("amount"), r.normal, true)
                }
                r.gap()
            }
            r.text("${chitantaLabel("payment", "Mod de plată / Fizetési mód")}: ${d.optString("payment_method")}", r.normal, true)
            if (d.optString("note").isNotBlank()) r.text("${chitantaLabel("note", "Mențiuni / Megjegyzés")}: ${d.optString("note")}", r.normal, true)
            r.gap(20f)
            return r.render()
        }

        /** No-receipt print test. */
        fun testPage(width: Int): Bitmap {
            // Fixed sample content: accented letters from both languages, a left-right row showing
            // the width passed in, and the heading drawn both before and after the body.
            val r = ReceiptRenderer(width, thermalDocument = true)
            r.gap(12f)
            r.receiptHeading("CHITANȚĂ", "Nr.: TESZT-0001", "Data: 29.11.2026")
            r.sep()
            r.center("DATECS DPP-350C TESZT", r.normal, true)
            r.text("Diacritice: ăâîșț ĂÂÎȘȚ", r.normal, true)
            r.text("Ékezetek: áéíóöőúüű", r.normal, true)
            r.lr("Papírszélesség:", "$width pont", r.normal, true)
            r.text("Furnizor: Fibră Ștefan", r.normal, true)
            r.text("De la: Țăranu", r.normal, true)
            r.lr("Factura TESZT-0001", "60,00 RON", r.normal, true)
            r.sep()
            r.text("Am primit suma de", r.normal, true)
            r.text("60,00 RON", 44f * r.scale, true)
            r.sep()
            r.receiptHeading("CHITANȚĂ", "Nr.: TESZT-0001", "Data: 29.11.2026")
            r.gap(20f)
            return r.render()
        }
    }
}
