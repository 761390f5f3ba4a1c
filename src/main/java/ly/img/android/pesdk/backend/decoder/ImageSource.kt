/*
 * Wraps a resource id as a Parcelable image source, and only the id goes into a parcel. The format
 * is read once, when imageFormat is first used, through the Context that StateHandler stores, so a
 * StateHandler must have been made first.
 */
package ly.img.android.pesdk.backend.decoder

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.layer.parcelableCreator
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** An image in the app's resources. */
class ImageSource private constructor(private val resourceId: Int) : Parcelable {

  /** The format, read from the resource's first bytes when first asked. */
  val imageFormat: ImageFileFormat by lazy {
    // ISO-8859-1 maps each byte to one char, so the signature checks compare raw bytes.
    val head = StateHandler.appContext.resources.openRawResource(resourceId).use { String(it.readNBytes(4), Charsets.ISO_8859_1) }
    when {
      head.startsWith("GIF8") -> ImageFileFormat.GIF
      head.startsWith("\u0089PNG") -> ImageFileFormat.PNG
      head.startsWith("\u00FF\u00D8\u00FF") -> ImageFileFormat.JPEG
      else -> ImageFileFormat.UNSUPPORTED
    }
  }

  override fun describeContents() = 0

  override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeInt(resourceId)

  companion object {
    /** A source for the resource [resourceId]. */
    fun create(resourceId: Int) = ImageSource(resourceId)

    @JvmField
    val CREATOR = parcelableCreator { ImageSource(it.readInt()) }
  }
}
