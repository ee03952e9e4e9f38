/*
 * Supplies the legal screen's texts from BCTokenManager's legal object. On acceptance it records
 * the terms with the token manager, then asks the PIN service to navigate through
 * navigationRequest. The legal value is read once, when the view model is built, so later changes
 * in the token manager are not seen.
 */
package at.privatra.sdk.ui.features.legal

import android.app.Application
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import at.privatra.sdk.token.BCLegal
import at.privatra.sdk.token.BCTokenManager
import at.privatra.sdk.ui.R
import at.privatra.sdk.ui.business.settings.SettingsRepository
import at.privatra.sdk.ui.presentation.viewservices.ViewRequest
import at.privatra.sdk.ui.presentation.viewservices.ViewRequestImpl
import at.privatra.sdk.ui.presentation.viewservices.navigation.NavigationRequest
import at.privatra.sdk.ui.presentation.viewservices.pin.PinService
import at.privatra.sdk.ui.presentation.viewservices.progress.ProgressService

/**
 * The terms the user accepts before setting the PIN: the token manager's current legal text; the
 * button accepts them and continues to the PIN.
 */
internal class BCUiLegalViewModel(
    private val app: Application,
    private val repository: SettingsRepository,
    private val pinService: PinService,
    private val progressService: ProgressService,
) : ViewModel() {

    private val navigationRequestImpl = ViewRequestImpl<NavigationRequest>()
    val navigationRequest: ViewRequest<NavigationRequest> = navigationRequestImpl

    /**
     * This is a getter, so every use asks BCTokenManager.Instance for the current manager.
     */
    private val tokenManager get() = BCTokenManager.Instance.get()

    val legal: LiveData<BCLegal?> = MutableLiveData(tokenManager.legal)

    /**
     * Falls back to the SDK's title string when there is no legal object or the object has no
     * title.
     */
    fun getTitle(): CharSequence? = legal.value?.title ?: app.getString(R.string.bcui_legal_title)

    /**
     * Returns null when there is no legal object; a null text is parsed as an empty string and
     * gives empty content.
     */
    fun getText(): CharSequence? = legal.value?.let { HtmlCompat.fromHtml(it.text ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT) }

    fun getButtonText(): CharSequence? = app.getString(R.string.bcui_legal_button)

    /**
     * No page colours are given: both colour getters always return null.
     */
    fun getPagePrimaryColor(): Long? = null

    fun getPageSecondaryColor(): Long? = null

    fun toPinView() {
        // The terms are accepted before navigation to the PIN view is requested.
        tokenManager.acceptLegalTerms()
        pinService.toPinView(navigationRequestImpl, false, false)
    }
}
