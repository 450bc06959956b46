/*
 * Turns a pixel predicate into printer commands that draw the image as 1-bit bands, 24 rows high,
 * each run-length compressed. encode sets a 24-dot line step. For each band it packs pixels into
 * one reused buffer, writes it after an ESC * header and a line feed, and at the end restores the
 * default spacing. In page mode every 2400 rows are wrapped in a print area that GS FF closes.
 */
package hu.ixveria.app

import java.io.ByteArrayOutputStream

// Datecs/ESC-POS raszterkép kódolása 24 soros sávokban.
object DatecsRaster {
    private const val PAGE_ROWS = 2400

    /**
     * Luminance weights 0.299/0.587/0.114 are scaled by 1000 to stay in integers. Grey 128,128,128
     * gives 128000, which is ink only when threshold exceeds 128.
     */
    fun isInk(red: Int, green: Int, blue: Int, threshold: Int): Boolean =
        red * 299 + green * 587 + blue * 114 < threshold * 1000

    fun encode(
        width: Int,
        height: Int,
        pageMode: Boolean = false,
        dark: (x: Int, y: Int) -> Boolean
    ): ByteArray {
        require(width in 1..DatecsPrinter.WIDTH_DPP350 && height > 0)
        // A width of 10 needs 2 bytes per row. The 6 unused low bits of the last byte stay zero.
        val bytesPerRow = (width + 7) / 8
        val band = ByteArray(24 * bytesPerRow)
        val stream = ByteArrayOutputStream()
        // Állítsuk a sorlépést a 24 soros sávhoz; így nem maradnak rések a sávok között.
        stream.write(byteArrayOf(0x1B, 0x33, 24))

        for (yStart in 0 until height step 24) {
            if (pageMode && yStart % PAGE_ROWS == 0) {
                // ESC L + ESC W: oldalmód és a nyomtatási terület (szélesség, sávra kerekített magasság).
                val strip = minOf(PAGE_ROWS, ((height - yStart + 23) / 24) * 24)
                stream.write(byteArrayOf(0x1B, 0x4C))
                stream.write(
                    byteArrayOf(
                        0x1B, 0x57, 0, 0, 0, 0,
                        width.toByte(), (width shr 8).toByte(),
                        strip.toByte(), (strip shr 8).toByte()
                    )
                )
            }
            band.fill(0)
            // The last band may be partial; its missing rows stay zero from fill, so every band
            // sends the same byte count.
            val limit = minOf(24, height - yStart)
            for (line in 0 until limit) for (x in 0 until width) {
                if (dark(x, yStart + line)) {
                    val index = line * bytesPerRow + x / 8
                    // Pixels are packed most significant bit first, so x = 9 sets 0x40 in byte 1
                    // of its row.
                    band[index] = (band[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
            // Futáshossz-tömörítés: ismétlődő bájtok 0xC0|n előtaggal.
            stream.write(byteArrayOf(0x1B, 0x2A, 17, bytesPerRow.toByte()))
            var i = 0
            while (i < band.size) {
                val value = band[i].toInt() and 0xFF
                var run = 1
                // Runs are capped at 63 to fit the 6-bit count and may span row ends within a
                // band.
                while (run < 63 && i + run < band.size && band[i + run] == band[i]) run++
                if (run > 1 || value >= 0xC0) stream.write(0xC0 or run)
                stream.write(value)
                i += run
            }
            stream.write(0x0A)
            // Because 2400 is a multiple of 24, page ends fall on band edges, for example after
            // the band at row 2376, as well as after the final band.
            if (pageMode && ((yStart + 24) % PAGE_ROWS == 0 || yStart + 24 >= height)) {
                stream.write(byteArrayOf(0x1D, 0x0C))
            }
        }
        // Alapértelmezett sorköz visszaállítása.
        stream.write(byteArrayOf(0x1B, 0x32))
        return stream.toByteArray()
    }
}
