package hu.ixveria.app

import android.graphics.Canvas
import android.graphics.Paint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas

/** Robolectric's default canvas, keeping the lines of text that are drawn on any canvas in [drawn]. */
@Implements(Canvas::class)
class ShadowTextCanvas : ShadowLegacyCanvas() {
    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        drawn += text
        super.drawText(text, x, y, paint)
    }

    companion object {
        val drawn = mutableListOf<String>()
    }
}
