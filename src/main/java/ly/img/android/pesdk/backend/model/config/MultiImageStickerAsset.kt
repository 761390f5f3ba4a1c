/*
 * Groups variant assets under one id and shows the first variant's source. Construction stamps
 * each variant's parentId with the group id, and the parcel holds only the id and the variants, so
 * restoring stamps them again.
 */
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import ly.img.android.pesdk.backend.model.state.layer.parcelableCreator

/** A sticker made of variants; it shows the first variant's image. */
class MultiImageStickerAsset(id: String, private val variants: List<ImageStickerAsset>) :
  ImageStickerAsset(id, variants[0].stickerSource) {

  /**
   * An empty list has already thrown on variants[0] before this runs.
   */
  init {
    variants.forEach { it.parentId = id }
  }

  override val variantCount: Int
    get() = variants.size

  fun getVariantAsset(index: Int) = variants[index]

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeTypedList(variants)
  }

  companion object {
    @JvmField
    val CREATOR = parcelableCreator {
      MultiImageStickerAsset(it.readString()!!, it.createTypedArrayList(ImageStickerAsset.CREATOR)!!)
    }
  }
}
