/*
 * Back-navigation hooks that default to having no history and a step back that does nothing.
 */
package at.privatra.sdk.ui.features.common.webview

/**
 * A screen showing web content that can step back through its pages.
 */
interface BCUiWebNavigable {
    fun canGoBack(): Boolean = false
    fun goBack() {}
}
