/*
 * Renders the heat grid widget: every trigger (an update, a resize, the midnight alarm or an
 * in-app call) is queued onto one background thread. That thread reads the stored snapshot, draws
 * a light and a dark bitmap for each widget at its reported size, and pushes them with a tap
 * action that opens the app. Each render ends by arming an alarm just after the next local
 * midnight, and its broadcast comes back through onReceive to redraw all widgets.
 */
package com.norbenor.os

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import java.io.File
import java.time.LocalDate
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Home-screen heat grid widget. Renders light and dark bitmaps of the cells on a background
 * thread and redraws shortly after local midnight.
 */
class HeatWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        refresh(context, ids)

    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        options: Bundle,
    ) = refresh(context, intArrayOf(appWidgetId))

    override fun onReceive(context: Context, intent: Intent) {
        // The midnight alarm carries no widget ids, so it redraws every placed instance; other
        // actions fall through to the framework dispatch that calls onUpdate and the other
        // callbacks.
        if (intent.action == ACTION_MIDNIGHT) {
            refresh(context, null)
            return
        }
        super.onReceive(context, intent)
    }

    private fun refresh(context: Context, only: IntArray?) {
        val app = context.applicationContext
        // goAsync keeps the broadcast alive after onReceive returns; finish in the finally block
        // releases it even when render throws.
        val pending = goAsync()
        worker.execute {
            try {
                render(app, only)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val ACTION_MIDNIGHT = "com.norbenor.os.HEAT_MIDNIGHT"
        /**
         * A single thread serializes every render, so two renders never run at the same time.
         */
        internal val worker: ExecutorService = Executors.newSingleThreadExecutor()

        internal fun store(context: Context): WidgetHeatStore =
            WidgetHeatStore(File(context.noBackupFilesDir, "widget-heat.json"))

        internal fun refreshAll(context: Context) {
            val app = context.applicationContext
            // No goAsync is taken here, and runCatching drops any render failure.
            worker.execute { runCatching { render(app, null) } }
        }

        private fun render(context: Context, only: IntArray?) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = only ?: manager.getAppWidgetIds(ComponentName(context, HeatWidget::class.java))
            if (ids.isEmpty()) return

            val state = store(context).read()
            // The date comes from the snapshot's zone, so the grid's today and the midnight alarm
            // follow the same day boundary.
            val today = LocalDate.now(state.zone)
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(Intent.ACTION_VIEW, Uri.parse("cando-os://today"), context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            for (id in ids) {
                val options = manager.getAppWidgetOptions(id)
                // Width uses the minimum reported width and height uses the maximum; a missing or
                // zero option falls back to 250 by 110 dp.
                val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 } ?: 250
                val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 } ?: 110
                val views = RemoteViews(context.packageName, R.layout.widget_heat).apply {
                    setImageViewBitmap(R.id.heat_light, draw(context, state, today, width.toFloat(), height.toFloat(), dark = false))
                    setImageViewBitmap(R.id.heat_dark, draw(context, state, today, width.toFloat(), height.toFloat(), dark = true))
                    setOnClickPendingIntent(R.id.heat_root, open)
                    setContentDescription(R.id.heat_root, label(state, today))
                }
                // Each update runs in its own runCatching, so one failed widget does not skip the
                // rest or the alarm rescheduling after the loop.
                runCatching { manager.updateAppWidget(id, views) }
            }
            scheduleMidnight(context)
        }

        private fun label(state: WidgetHeatState, today: LocalDate): String = when (state) {
            WidgetHeatState.SignedOut -> "温故：登录 cando-os 后显示"
            WidgetHeatState.None -> "温故：打开一次 cando-os"
            is WidgetHeatState.Data -> {
                // A null level means the snapshot has no entry for today; otherwise the level
                // indexes four phrases, so it must lie in 0..3.
                val level = state.snapshot.level(today)
                if (level == null) "温故：打开 cando-os 更新今天的记录"
                else "温故：今天" + listOf("还没记", "有记录，还没达标", "达标一项", "两项都达标")[level]
            }
        }

        private fun draw(
            context: Context,
            state: WidgetHeatState,
            today: LocalDate,
            widthDp: Float,
            heightDp: Float,
            dark: Boolean,
        ): Bitmap {
            val density = context.resources.displayMetrics.density
            // Sizes go from dp to pixels and are clamped to 1..1600, so a zero size still yields a
            // valid bitmap and huge options cannot allocate an oversized one.
            val width = (widthDp * density).toInt().coerceIn(1, 1600)
            val height = (heightDp * density).toInt().coerceIn(1, 1600)
            // On Android 12 and later the corner radius matches the system widget background;
            // older versions assume 16 dp.
            val system = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.resources.getDimension(android.R.dimen.system_app_widget_background_radius)
            } else 16f * density
            val layout = HeatLayout.of(width.toFloat(), height.toFloat(), 14f * density, 3f * density, system)
            val message = when (state) {
                WidgetHeatState.SignedOut -> "登录 cando-os 后显示"
                WidgetHeatState.None -> "打开一次 cando-os"
                is WidgetHeatState.Data -> null
            }
            val cells = HeatGrid.cells(
                (state as? WidgetHeatState.Data)?.snapshot,
                today,
                layout.columns,
            )
            val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(image)
            val palette = if (dark) WenguPalette.dark else WenguPalette.light
            val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.5f * density
                color = if (dark) 0xFF5A5A62.toInt() else 0xFFB4B4BA.toInt()
                pathEffect = DashPathEffect(floatArrayOf(layout.gap, 2f * density), 0f)
            }
            // x is the column and y the row, so each inner list is one column drawn from top to
            // bottom.
            cells.forEachIndexed { x, column ->
                column.forEachIndexed { y, cell ->
                    val left = layout.left + x * (layout.cell + layout.gap)
                    val top = layout.top + y * (layout.cell + layout.gap)
                    // Only the four grid-corner cells take the outer radius; for example, the
                    // top-right one is where x is columns - 1 and y is 0, and y 6 is the bottom
                    // row.
                    val tl = if (x == 0 && y == 0) layout.outer else layout.inner
                    val tr = if (x == layout.columns - 1 && y == 0) layout.outer else layout.inner
                    val br = if (x == layout.columns - 1 && y == 6) layout.outer else layout.inner
                    val bl = if (x == 0 && y == 6) layout.outer else layout.inner
                    // Unknown cells are inset by half the stroke, so the dashed outline, which is
                    // centered on the path, stays inside the cell square.
                    val inset = if (cell is HeatCell.Unknown) ring.strokeWidth / 2f else 0f
                    val path = Path().apply {
                        addRoundRect(
                            RectF(left + inset, top + inset, left + layout.cell - inset, top + layout.cell - inset),
                            floatArrayOf(tl, tl, tr, tr, br, br, bl, bl),
                            Path.Direction.CW,
                        )
                    }
                    when (cell) {
                        HeatCell.Future -> Unit
                        HeatCell.Unknown -> canvas.drawPath(path, ring)
                        is HeatCell.Level -> {
                            // While a message is shown, every Level cell is painted in the level-0
                            // color at half alpha, which keeps the pill readable over a neutral
                            // grid.
                            fill.color = palette[if (message == null) cell.level else 0].toInt()
                            fill.alpha = if (message == null) 255 else 128
                            canvas.drawPath(path, fill)
                        }
                    }
                }
            }
            message?.let { drawMessage(canvas, it, width, height, density, dark) }
            return image
        }

        private fun drawMessage(
            canvas: Canvas,
            text: String,
            width: Int,
            height: Int,
            density: Float,
            dark: Boolean,
        ) {
            val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 12f * density
                typeface = Typeface.DEFAULT_BOLD
                color = if (dark) 0xFFF2F2F7.toInt() else 0xFF111113.toInt()
            }
            val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (dark) 0xFF1C1C1E.toInt() else 0xFFFFFFFF.toInt()
            }
            val measured = ink.measureText(text)
            val horizontal = 10f * density
            val vertical = 6f * density
            val box = RectF(
                width / 2f - measured / 2f - horizontal,
                height / 2f - ink.textSize / 2f - vertical,
                width / 2f + measured / 2f + horizontal,
                height / 2f + ink.textSize / 2f + vertical,
            )
            canvas.drawRoundRect(box, box.height() / 2f, box.height() / 2f, pill)
            // Subtracting the average of ascent and descent centers the glyphs vertically on the
            // baseline; x starts half the measured width left of center.
            canvas.drawText(text, width / 2f - measured / 2f, height / 2f - (ink.descent() + ink.ascent()) / 2f, ink)
        }

        private fun scheduleMidnight(context: Context) {
            val alarms = context.getSystemService(AlarmManager::class.java) ?: return
            val zone = store(context).read().zone
            // The target is the start of tomorrow in the stored zone plus one minute; an RTC alarm
            // does not wake the device, so a sleeping device redraws once it wakes.
            val next = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            // The same request code, intent and flags give a matching PendingIntent each time, so
            // this call replaces the previous alarm rather than adding another.
            alarms.set(
                AlarmManager.RTC,
                next + 60_000,
                PendingIntent.getBroadcast(
                    context,
                    1,
                    Intent(context, HeatWidget::class.java).setAction(ACTION_MIDNIGHT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
    }
}
