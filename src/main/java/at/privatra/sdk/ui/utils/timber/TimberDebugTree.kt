package at.privatra.sdk.ui.utils.timber

import timber.log.Timber

/**
 * The SDK's debug logging tree: logs to logcat with the calling class as tag.
 */
class TimberDebugTree : Timber.DebugTree()
