/*
 * States of a card's barcode; only BarcodeStateLoaded holds data, and the others are singletons
 * compared by identity.
 */
package at.privatra.sdk.ui.business.models

import at.privatra.sdk.token.BCBarcode

sealed class BarcodeState

object BarcodeStateNotLoaded : BarcodeState()

object BarcodeStateLoading : BarcodeState()

object BarcodeStateError : BarcodeState()

object BarcodeStateExpired : BarcodeState()

class BarcodeStateLoaded(val barcode: BCBarcode) : BarcodeState()
