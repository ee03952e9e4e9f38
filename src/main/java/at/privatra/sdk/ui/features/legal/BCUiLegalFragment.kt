/*
 * Abstract base type for the legal-terms screen, with no members of its own.
 */
package at.privatra.sdk.ui.features.legal

import at.privatra.sdk.ui.features.base.BCUiBaseFragment

abstract class BCUiLegalFragment : BCUiBaseFragment()
