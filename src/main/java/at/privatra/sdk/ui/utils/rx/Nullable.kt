package at.privatra.sdk.ui.utils.rx

/**
 * A box that lets "no value" travel through Rx streams, which refuse null items.
 */
data class Nullable<T>(val value: T?)
