/*
 * Side-effect-free functions that copy backend DTO fields one-to-one into the public model
 * classes, keeping nulls as nulls.
 */
package at.privatra.sdk.token

// Maps the backend's answers to the public models.

internal fun toBCLimit(dto: BCTokenDtoLimit): BCLimit = BCLimit(dto.amount, dto.used, dto.currency, dto.period)

/**
 * The overlay type is matched to BCOverlayType by name, ignoring case; a null or unmatched type
 * gives a null type.
 */
internal fun toBCOverlay(dto: BCTokenDtoOverlay): BCOverlay =
    BCOverlay(dto.type?.let { type -> BCOverlayType.values().firstOrNull { it.name.equals(type, ignoreCase = true) } }, dto.title, dto.message)

/**
 * Null wallet or card sections stay null rather than becoming empty.
 */
internal fun toBCCardMenu(dto: BCTokenDtoCardMenu): BCCardMenu =
    BCCardMenu(dto.walletSection?.let { toBCCardMenuSection(it) }, dto.cardSections?.map { toBCCardMenuSection(it) })

private fun toBCCardMenuSection(dto: BCTokenDtoCardMenuSection) =
    BCCardMenuSection(dto.id, dto.name, dto.logoUrl, dto.items.map { BCCardMenuSectionItem(it.id, it.title, it.url, it.iconUrl) }.toMutableList())

internal fun toBCTutorial(dto: BCTokenDtoTutorial): BCTutorial = BCTutorial(dto.pages?.map { BCTutorialPage(it.title, it.text, it.imageUrl) })
