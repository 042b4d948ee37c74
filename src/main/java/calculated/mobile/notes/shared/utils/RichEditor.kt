/*
 * The html field stays the source of truth while the page loads. setHtml and insertLink update it
 * at once and reach the page only after pageLoaded is set, and then onPageFinished pushes the kept
 * HTML in. Edits made in the page flow back through onChange, and getCursorPosition answers
 * asynchronously through Callback.
 */
package calculated.mobile.notes.shared.utils

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * The note body editor: a WebView on assets/editor/rich_editor.html, whose editable body reports
 * each change through the "Editor" interface (onChange). The last HTML reported, set or inserted
 * is kept here, so getHtml answers without running any JavaScript.
 */
@SuppressLint("SetJavaScriptEnabled")
class RichEditor @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /**
     * Receives the cursor point from getCursorPosition, called on the main thread.
     */
    interface Callback {
        fun onResult(x: Double, y: Double)
    }

    /**
     * Empty until the first setHtml or onChange. It is written only on the main thread.
     */
    private var html = ""
    /**
     * Set in onPageFinished and never reset, so a reload does not hold back later calls.
     */
    private var pageLoaded = false

    init {
        settings.javaScriptEnabled = true
        // Exposes this view's @JavascriptInterface methods, such as onChange, to the page as the
        // Editor object.
        addJavascriptInterface(this, "Editor")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pageLoaded = true
                // JSONObject.quote turns the HTML into a JavaScript string literal, escaping
                // quotes, backslashes and line breaks, so any note content passes as data.
                exec("RE.setHtml(${JSONObject.quote(html)})")
            }
        }
        loadUrl("file:///android_asset/editor/rich_editor.html")
    }

    /**
     * Called by the page on every edit, on the JavaBridge thread; the HTML is taken on the main
     * thread.
     */
    @JavascriptInterface
    fun onChange(html: String) {
        // post moves the write to the main thread, so html changes there only and in order with
        // setHtml and insertLink.
        post { this.html = html }
    }

    fun getHtml(): String = html

    fun setHtml(html: String) {
        this.html = html
        // Before the page loads, only html is updated; onPageFinished sends it later.
        exec("RE.setHtml(${JSONObject.quote(html)})")
    }

    /**
     * Puts the cursor at the point (in CSS pixels of the page's viewport) and gives the page focus;
     * a point off the text, such as (-1, -1), puts it at the end.
     */
    fun focusAt(x: Double, y: Double) {
        // Doubles print with a decimal point, so the end-of-text case runs RE.focusAt(-1.0, -1.0).
        exec("RE.focusAt($x, $y)")
    }

    /**
     * Inserts the link at the cursor. The page reports the whole new HTML afterwards; until then
     * the link stands at the end of the kept HTML.
     */
    fun insertLink(href: String, title: String) {
        // htmlEncode escapes &, <, > and quotes so the kept copy stays well formed; for example,
        // the title a<b becomes a&lt;b.
        html += "<a href=\"${TextUtils.htmlEncode(href)}\">${TextUtils.htmlEncode(title)}</a>"
        exec("RE.insertLink(${JSONObject.quote(href)}, ${JSONObject.quote(title)})")
    }

    /**
     * Answers with the cursor's viewport coordinates in CSS pixels; nothing when the page has no
     * cursor.
     */
    fun getCursorPosition(callback: Callback) {
        evaluateJavascript("RE.getCursorPosition()") { value ->
            if (value != null && value.startsWith("[")) {
                // A result such as [12.5,40] gives x 12.5 and y 40.0. Null, "null" or any result
                // that is not an array gives no callback.
                val point = JSONArray(value)
                callback.onResult(point.getDouble(0), point.getDouble(1))
            }
        }
    }

    /**
     * Calls made before the page has loaded are dropped: onPageFinished sets the kept HTML.
     */
    private fun exec(script: String) {
        // The null callback discards whatever the script returns.
        if (pageLoaded) evaluateJavascript(script, null)
    }
}
