/*
 * Displays a title and body received as intent extras, with a back button that finishes the
 * activity; callers build the launch Intent through the companion's intent function, so the extra
 * keys stay private.
 */
package top.tormelor.kuaidui.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import top.tormelor.kuaidui.R

class SimpleTextActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_text)
        // If no title extra is present, a fixed default title is used. The title is set on both
        // the window and the on-screen header.
        val t = intent.getStringExtra(EXTRA_TITLE) ?: "说明"
        title = t
        findViewById<TextView>(R.id.titleView).text = t
        findViewById<TextView>(R.id.bodyView).text = intent.getStringExtra(EXTRA_BODY) ?: ""
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_BODY = "body"

        fun intent(ctx: Context, title: String, body: String) =
            Intent(ctx, SimpleTextActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
    }
}
