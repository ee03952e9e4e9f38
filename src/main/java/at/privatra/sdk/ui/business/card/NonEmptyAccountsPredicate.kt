/*
 * Returns true when the list holds at least one payable account, and false when it is empty.
 */
package at.privatra.sdk.ui.business.card

import at.privatra.sdk.ui.business.models.BCUiPayableAccount

object NonEmptyAccountsPredicate : (List<BCUiPayableAccount>) -> Boolean {
    override fun invoke(accounts: List<BCUiPayableAccount>) = accounts.isNotEmpty()
}
