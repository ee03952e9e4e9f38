/*
 * Fills one chooser cell with a model's title and image, and reports taps as the row's adapter
 * position.
 */
package at.privatra.sdk.ui.features.genericchooser

import androidx.recyclerview.widget.RecyclerView
import at.privatra.sdk.ui.business.models.GenericChooserModel
import at.privatra.sdk.ui.databinding.BcuiCellGenericChooserBinding
import at.privatra.sdk.ui.presentation.extensions.loadInto
import at.privatra.sdk.ui.presentation.extensions.setBooleanVisibility
import com.bumptech.glide.Glide

internal class GenericChooserCellViewHolder(
    private val binding: BcuiCellGenericChooserBinding
) : RecyclerView.ViewHolder(binding.root) {
    fun bind(item: GenericChooserModel, action: (Int) -> Unit) {
        // The position is read when the tap happens, not at bind time, so it matches the row's
        // current place in the adapter.
        itemView.setOnClickListener {
            action.invoke(adapterPosition)
        }
        binding.title.text = item.title
        Glide.get(binding.root.context).loadInto(item.imageUrl, binding.image)
        // The image view is hidden when the model has no image URL.
        binding.image.setBooleanVisibility(item.imageUrl != null)
    }
}
