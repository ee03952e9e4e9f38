/*
 * Builds a web view in code inside a FrameLayout with a centred progress bar. The bar shows while
 * a page loads, and main-frame errors and page titles are reported to the view model. Subclasses
 * hook in through setUpWebView, which runs once the view exists but before any URL loads, and
 * through onPageError. load either loads at once or keeps the URL in pendingUrl until
 * onViewCreated. onDestroyView destroys the web view and drops the references, so later calls find
 * no view.
 */
package at.privatra.sdk.ui.features.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import at.privatra.sdk.ui.injection.KoinComponent
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A web view with a progress bar. A URL given before the view exists is loaded once it does.
 */
open class BCUiWebViewFragmentImpl : BCUiWebViewFragment(), KoinComponent {

    private val viewModel: BCUiWebViewViewModel by viewModel()
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    protected var webView: WebView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Holds a URL given while there was no web view; it is cleared once that URL loads.
     */
    private var pendingUrl: String? = null
    /** The URL last given to [load]. */
    var url: String? = null
        private set

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val web = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    showProgress(true)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    showProgress(false)
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    // A null request counts as the main frame. A failed sub-resource, such as an
                    // image, leaves the progress and the page state as they are.
                    if (request?.isForMainFrame != false) {
                        showProgress(false)
                        onPageError(error?.description?.toString())
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    title?.let { viewModel.onTitle(it) }
                }
            }
        }
        webView = web
        // Called before any load, so a subclass's JavaScript interface is already in place when
        // the first page runs.
        setUpWebView(web)
        val progress = ProgressBar(context).apply { isIndeterminate = true; visibility = View.GONE }
        progressBar = progress
        return FrameLayout(context).apply {
            addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads a URL that was given before the view existed, for example by a load call made
        // right after createInstance.
        pendingUrl?.let { load(it) }
    }

    override fun onDestroyView() {
        // Destroyed rather than kept, because each onCreateView builds a new web view.
        webView?.destroy()
        webView = null
        progressBar = null
        super.onDestroyView()
    }

    protected open fun setUpWebView(webView: WebView) {}

    protected open fun onPageError(description: String?) = viewModel.onError(description)

    private fun showProgress(visible: Boolean) {
        progressBar?.visibility = if (visible && isProgressBarEnabled) View.VISIBLE else View.GONE
    }

    override fun load(url: String) {
        this.url = url
        val web = webView
        if (web == null) {
            pendingUrl = url
        } else {
            pendingUrl = null
            web.loadUrl(url)
        }
    }

    override fun canGoBack(): Boolean = webView?.canGoBack() == true

    override fun goBack() {
        webView?.goBack()
    }

    /**
     * Back first walks the web history. At the first page it returns false, so the host handles
     * back instead.
     */
    override fun onBackPressed(): Boolean = canGoBack().also { if (it) goBack() }

    companion object {
        fun createInstance(): BCUiWebViewFragment = BCUiWebViewFragmentImpl()
    }
}
