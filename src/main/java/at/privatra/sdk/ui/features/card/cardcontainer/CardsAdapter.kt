/*
 * Feeds ViewPager2 one card-cell fragment per card id. Stable item ids derive from the id strings
 * so FragmentStateAdapter can keep or drop fragments when the list is replaced.
 */
package at.privatra.sdk.ui.features.card.cardcontainer

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import at.privatra.sdk.ui.features.card.cardcell.CardCellFragment

/**
 * One CardCellFragment per card id. The whole list is swapped at once, so item ids come from the
 * card ids and pages of removed cards are dropped.
 */
internal class CardsAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    private var cardIds: List<String> = emptyList()

    fun setItems(cardIds: List<String>) {
        // Does not notify the adapter; the pager sees the new list only once the caller notifies
        // it.
        this.cardIds = cardIds
    }

    override fun getItemCount(): Int = cardIds.size

    override fun createFragment(position: Int): Fragment = CardCellFragment.createInstance(cardIds[position])

    override fun getItemId(position: Int): Long = itemIdOf(cardIds[position])

    /**
     * Lets FragmentStateAdapter tell which kept fragments still belong to a card.
     */
    override fun containsItem(itemId: Long): Boolean = cardIds.any { itemIdOf(it) == itemId }

    /**
     * Shifts the hash from the Int range into 0..4294967295. For example, Int.MIN_VALUE maps to 0
     * and -1 maps to 2147483647.
     */
    private fun itemIdOf(cardId: String): Long = cardId.hashCode().toLong() - Int.MIN_VALUE
}
