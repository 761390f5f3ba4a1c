/*
 * Turns a read lambda into a Creator, where reified T lets newArray make a typed array and
 * crossinline lets the object call create.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable

/** A [Parcelable.Creator] that reads a [T] with [create]. */
inline fun <reified T> parcelableCreator(crossinline create: (Parcel) -> T) = object : Parcelable.Creator<T> {
  override fun createFromParcel(parcel: Parcel) = create(parcel)

  override fun newArray(size: Int) = arrayOfNulls<T>(size)
}
