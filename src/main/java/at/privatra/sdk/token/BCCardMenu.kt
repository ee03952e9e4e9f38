/*
 * Models the settings menu as a wallet section plus card sections of items, and reorders the card
 * sections to follow the order of the user's cards. Only items are Parcelable, so a single entry
 * can be passed between components; sections and menus cannot.
 */
package at.privatra.sdk.token

import android.os.Parcel
import android.os.Parcelable

/**
 * The settings menu: the wallet's own section and one section per card.
 */
class BCCardMenu(val walletSection: BCCardMenuSection?, val cardSection: List<BCCardMenuSection>?)

/**
 * A menu section; for card sections the id is the card reference.
 */
class BCCardMenuSection(val id: String?, val name: String?, val logoUrl: String?, val items: MutableList<BCCardMenuSectionItem>?)

/**
 * One entry of a menu section, opening a URL.
 */
class BCCardMenuSectionItem(val id: String?, val title: String?, val url: String?, val iconUrl: String?) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Fields are written in a fixed order that createFromParcel reads back in the same order;
     * changing one side alone shifts every value.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(title)
        dest.writeString(url)
        dest.writeString(iconUrl)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BCCardMenuSectionItem> {
            override fun createFromParcel(source: Parcel) =
                BCCardMenuSectionItem(source.readString(), source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int): Array<BCCardMenuSectionItem?> = arrayOfNulls(size)
        }
    }
}

/**
 * Orders the card sections of [menu] as [cards] are ordered (section id = card reference);
 * sections of unknown cards go last. A null card list leaves the menu as it is.
 */
fun sortByCards(menu: BCCardMenu, cards: List<BCCard>?): BCCardMenu {
    if (cards == null || menu.cardSection == null) return menu
    val order = cards.map { it.reference }
    // sortedBy is stable, so sections with equal keys, such as several unknown ones, keep their
    // relative order. For example, cards [r2, r1] and sections [r1, x, r2] give [r2, r1, x].
    val sorted = menu.cardSection.sortedBy { section -> order.indexOf(section.id).let { if (it < 0) Int.MAX_VALUE else it } }
    // Returns a new menu and leaves the input menu unchanged.
    return BCCardMenu(menu.walletSection, sorted)
}
