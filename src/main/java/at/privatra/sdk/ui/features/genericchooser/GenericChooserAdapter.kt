/*
 * Feeds a list of chooser models into a RecyclerView, inflating one cell binding per row and
 * passing each row's click callback to its view holder. The list is replaced as a whole through
 * `update`.
 */
package at.privatra.sdk.ui.features.genericchooser

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.databinding.BcuiCellGenericChooserBinding

internal class GenericChooserAdapter(
    private var items: List<GenericChooserModel>,
    private val action: (Int) -> Unit
) : RecyclerView.Adapter<GenericChooserCellViewHolder>() {
    override fun onBindViewHolder(holder: GenericChooserCellViewHolder, position: Int) {
        holder.bind(items[position], action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenericChooserCellViewHolder {
        val binding = BcuiCellGenericChooserBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return GenericChooserCellViewHolder(binding)
    }

    override fun getItemCount() = items.size

    /**
     * Replaces the whole list and reports a full data change, so every visible row is rebound; no
     * diff is computed.
     */
    fun update(items: List<GenericChooserModel>) {
        this.items = items
        notifyDataSetChanged()
    }
}
