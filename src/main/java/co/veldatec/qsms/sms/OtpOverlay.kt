/*
 * Shows a one-time code in a window drawn over other apps, built in code. allowed checks the
 * overlay permission and permissionIntent opens the settings screen that grants it; maybeShow does
 * nothing without it, while show expects it granted. The window stacks the title, the code in
 * large text and a row with Copy and Close. Both buttons remove the window, and Copy first puts
 * the code on the clipboard; each call to show adds another window.
 */
package co.veldatec.qsms.sms

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import co.veldatec.qsms.R

/** A small window over other apps showing a one-time code. */
object OtpOverlay {
    fun allowed(context: Context): Boolean = Settings.canDrawOverlays(context)

    // Started from the application context, so it needs a new task.
    fun permissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun maybeShow(context: Context, sender: String, code: String) {
        if (allowed(context)) show(context, sender, code)
    }

    /** Must run on the main thread. */
    fun show(context: Context, title: String, code: String) {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val accent = context.getColor(R.color.qs_accent)
        // 16 dp in pixels; at density 2.75 this gives 44.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(context.getColor(R.color.qs_bg))
        box.setPadding(pad, pad, pad, pad)
        // Generic so a Button keeps its type through apply and can take its own settings.
        fun <T : TextView> styled(view: T, text: String) = view.apply {
            this.text = text
            setTextColor(accent)
        }
        box.addView(styled(TextView(context), title))
        box.addView(styled(TextView(context), code).apply { textSize = 28f })
        val row = LinearLayout(context)
        // Each label is paired with whether its button copies the code.
        for ((label, copy) in listOf("Copy" to true, "Close" to false)) {
            row.addView(styled(Button(context), label).apply {
                setBackgroundColor(context.getColor(R.color.qs_surface))
                setOnClickListener {
                    if (copy) (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("code", code))
                    // box is the view that was added, so removing it closes the whole overlay.
                    wm.removeView(box)
                }
            })
        }
        box.addView(row)
        // Not focusable, so keys and touches outside the window still reach the app below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        // With MATCH_PARENT width, the window spans the top of the screen.
        params.gravity = Gravity.TOP
        wm.addView(box, params)
    }
}
