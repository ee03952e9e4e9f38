/*
 * Declares the card screen's data source. Card ids, the current card and its header, payable
 * accounts and the wallet's lock state arrive as RxJava streams. Barcodes, QR codes, menus,
 * onboarding, card removal and payment control are reached through plain and suspend methods. The
 * current card is exposed both as an index relay and as id values.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.token.BCCardMenu
import at.privatra.sdk.token.BCTokenException
import at.privatra.sdk.token.BCTokenQRCodeResponse
import at.privatra.sdk.token.BCUiSdkConfig
import at.privatra.sdk.ui.business.models.BCUiPayableAccount
import at.privatra.sdk.ui.business.models.CardCellModel
import at.privatra.sdk.ui.business.models.CardHeaderModel
import at.privatra.sdk.ui.business.models.PaymentModel
import at.privatra.sdk.ui.business.models.WalletState
import at.privatra.sdk.ui.utils.rx.Nullable
import com.jakewharton.rxrelay3.BehaviorRelay
import io.reactivex.rxjava3.core.Observable

/**
 * The cards of the wallet, their barcodes and payments.
 */
interface CardRepository {
    val cardIds: Observable<List<String>>
    val currentCardIdRx: Observable<String>
    /**
     * This is a BehaviorRelay rather than an Observable, so any caller can push a new index, and a
     * new subscriber gets the latest index at once.
     */
    val currentCardIndex: BehaviorRelay<Int>

    /**
     * Emits only non-empty lists.
     */
    val payableAccounts: Observable<List<BCUiPayableAccount>>
    val walletState: Observable<WalletState>
    /**
     * The value is wrapped in Nullable because RxJava 3 streams cannot emit null; the wrapper lets
     * the stream carry the absence of a header.
     */
    val currentCardHeader: Observable<Nullable<CardHeaderModel>>
    val currentCardId: String?

    suspend fun getVasWebViewUrl(): String
    suspend fun getCardMenu(): BCCardMenu
    fun createSettings(menu: BCCardMenu?): BCCardMenu
    suspend fun getOnboardingUrl(): String?
    fun getCardCellModel(cardId: String): Observable<CardCellModel>
    fun getCurrentBarcode(): String?
    fun getCurrentContractId(): String?
    fun getPayableAccounts(): List<BCUiPayableAccount>
    fun onMCommerceBarcodeRequest(paymentModel: PaymentModel)
    suspend fun processQrCode(cardId: String?, qrCode: String?, miniAppId: String?): BCTokenQRCodeResponse
    suspend fun removeCard(cardId: String?)
    suspend fun shouldAutoStartOnboarding(): Boolean

    @Throws(BCTokenException::class)
    fun getCurrentPayableAccount(): BCUiPayableAccount?
    fun getCurrentCardIndex(): Int
    fun getAppType(): BCUiSdkConfig.AppType
    fun isDefaultCardAvailable(): Boolean
    fun showVasWebView(): Boolean
    fun reloadCards()

    @Throws(BCTokenException::class)
    fun canPay(): Boolean
    fun resetCurrentCardIndex()
    fun cancelPayment(cardId: String)
}
