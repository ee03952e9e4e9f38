/*
 * A parcelable chooser row, built from a BCUiPayableAccount by its title and image URL.
 */
package at.privatra.sdk.ui.business.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One row of the generic chooser.
 */
data class GenericChooserModel(val title: String?, val imageUrl: String?) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields must be written in the order createFromParcel reads them: title first, then
        // imageUrl.
        dest.writeString(title)
        dest.writeString(imageUrl)
    }

    override fun describeContents(): Int = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<GenericChooserModel> {
        override fun createFromParcel(source: Parcel) = GenericChooserModel(source.readString(), source.readString())

        override fun newArray(size: Int) = arrayOfNulls<GenericChooserModel>(size)
    }
}

fun BCUiPayableAccount.toGenericChooserModel(): GenericChooserModel = GenericChooserModel(title, imageUrl)
