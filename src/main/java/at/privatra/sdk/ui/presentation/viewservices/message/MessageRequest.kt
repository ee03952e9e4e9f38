package at.privatra.sdk.ui.presentation.viewservices.message

import at.privatra.sdk.ui.business.models.BCUiDialogModel

/**
 * A message that a view model or provider raises and the [MessageService] shows.
 */
sealed class MessageRequest

/** Shows a dialog built from [model]. */
class DialogRequest(val model: BCUiDialogModel) : MessageRequest()

/** Closes every dialog the service shows. */
object DismissRequest : MessageRequest()
