/*
 * Draws the widget's cycle progress as a bitmap of equal segments, one per day, with a small gap
 * between them. The bitmap takes the widget's current minimum width from its options, or 250 dp
 * when no width is set.
 */
package widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

class WidgetBitmapRenderer(private val context: Context, private val appWidgetId: Int) {

    companion object {
        private const val DEFAULT_WIDTH_DP = 250
        private const val HEIGHT_DP = 12
        private const val GAP_DP = 2
        private val DONE_COLOR = Color.rgb(0x2E, 0x7D, 0x32)
        private val TODO_COLOR = Color.rgb(0xC8, 0xC8, 0xC8)
    }

    // One segment per day of the cycle: days up to and including stepIndex are done.
    fun renderProgress(stepIndex: Int, duration: Int): Bitmap {
        val density = context.resources.displayMetrics.density
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            .takeIf { it > 0 } ?: DEFAULT_WIDTH_DP
        // createBitmap rejects a zero width or height, hence the floor of 1 px on both.
        val width = (widthDp * density).toInt().coerceAtLeast(1)
        val height = (HEIGHT_DP * density).toInt().coerceAtLeast(1)
        val gap = GAP_DP * density

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        // Example: 250 dp at density 2 is 500 px with 4 px gaps. For 7 days each segment is (500 -
        // 4 * 6) / 7 = 68 px, so day 3 starts at 3 * 72 = 216.
        val segment = (width - gap * (duration - 1)) / duration
        for (day in 0 until duration) {
            paint.color = if (day <= stepIndex) DONE_COLOR else TODO_COLOR
            val left = day * (segment + gap)
            canvas.drawRect(left, 0f, left + segment, height.toFloat(), paint)
        }
        return bitmap
    }
}
