/*
 * Maps a stored PIN length to one of two singletons, whose length gives the digit count.
 */
package at.privatra.sdk.ui.business.models

sealed class PinLength(val length: Int) {
    companion object {
        /**
         * 6 gives Pin6; any other length gives Pin4.
         */
        fun initialize(length: Int): PinLength = if (length == Pin6.length) Pin6 else Pin4
    }
}

object Pin4 : PinLength(4)

object Pin6 : PinLength(6)
