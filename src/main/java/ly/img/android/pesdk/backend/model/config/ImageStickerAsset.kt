/*
 * A single sticker image whose parentId stays null until a MultiImageStickerAsset adopts it. Its
 * parcel holds id, source and then parentId, and CREATOR reads them back in that same order.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.layer.parcelableCreator

/** A sticker image. [parentId] is the id of the [MultiImageStickerAsset] it is a variant of. */
open class ImageStickerAsset(val id: String, val stickerSource: ImageSource) : Parcelable {
  var parentId: String? = null

  open val variantCount: Int
    get() = 1

  override fun describeContents() = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    stickerSource.writeToParcel(parcel, flags)
    parcel.writeString(parentId)
  }

  companion object {
    @JvmField
    val CREATOR = parcelableCreator {
      // The id must not be null, and the source is read through ImageSource.CREATOR between the
      // two strings.
      ImageStickerAsset(it.readString()!!, ImageSource.CREATOR.createFromParcel(it)).apply { parentId = it.readString() }
    }
  }
}
