/*
 * Keeps a sprite layer's settings as delegated states that subclasses declare through value().
 * Each state starts from the next value of the constructor's Parcel when one is given, and
 * writeToParcel writes them back in creation order. A state with an event name hands its changes
 * to dispatchEvent, which reaches a StateHandler only after attachLayer has set settingsHandler.
 * onAttached builds the layer once and caches it until resetLayer.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.LicenseCheck
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Base of the settings of a layer that shows a sprite: its states, its position, its tint and its layer.
 * Restored from [parcel] when one is given.
 */
abstract class SpriteLayerSettings(private val parcel: Parcel?) : Parcelable {
  /**
   * Creation order is the parcel order, so adding or reordering value() properties shifts which
   * parcel value each state reads.
   */
  private val states = ArrayList<State<*>>()

  /** The state this layer is bound to. */
  lateinit var settingsHandler: StateHandler
    internal set

  /**
   * This throws before attachLayer, because settingsHandler is lateinit.
   */
  val product get() = settingsHandler.product

  /**
   * The position states carry no event name, so changing them dispatches nothing on its own.
   */
  var normalizedXValue: Double by value(0.0)
    protected set
  var normalizedYValue: Double by value(0.0)
    protected set
  var rotationValue: Float by value(0f)
    protected set
  var hasInitialPosition: Boolean by value(false)
    protected set

  var solidColor: Int by value(Color.TRANSPARENT, callOnChange = getSpriteEventName("SpriteLayer.SOLID_COLOR"))
  var colorizeColor: Int by value(Color.TRANSPARENT, callOnChange = getSpriteEventName("SpriteLayer.COLORIZE_COLOR"))

  val layerCreationLock = ReentrantLock()

  /** The current layer, built on attach. */
  var layer: LayerI? = null
    private set
  var isAttached = false
    private set

  /** A state: saved to a Parcel in declaration order; a change to another value dispatches [callOnChange]. */
  private inner class State<T>(var value: T, val callOnChange: String?) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      // An equal value (by ==) is ignored, so setting colorizeColor to RED twice sends one event.
      if (value == this.value) return
      this.value = value
      callOnChange?.let(::dispatchEvent)
    }
  }

  @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
  protected fun <T> value(
    initial: T,
    revertStrategy: RevertStrategy = RevertStrategy.REFERENCE,
    callOnChange: String? = null
  ): ReadWriteProperty<Any?, T> {
    // The read is positional and the cast unchecked, so the parcel must come from writeToParcel of
    // the same class.
    val start = if (parcel == null) initial else parcel.readValue(javaClass.classLoader) as T
    return State(start, callOnChange).also { states += it }
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) = states.forEach { parcel.writeValue(it.value) }

  /** Hands [name] to the bound state; before binding no one is told. */
  fun dispatchEvent(name: String) {
    if (::settingsHandler.isInitialized) settingsHandler.dispatch(name)
  }

  /** Marks the settings attached and builds the layer if none is cached. */
  open fun onAttached() {
    isAttached = true
    // Under the lock, concurrent attaches build at most one layer, and onDetached keeps it, so a
    // later attach reuses it.
    layerCreationLock.withLock { if (layer == null) layer = createLayer() }
  }

  open fun onDetached() {
    isAttached = false
  }

  /** Drops the cached layer; the next attach builds a new one. */
  fun resetLayer() {
    layer = null
  }

  fun hasFeature(feature: Feature) = LicenseCheck.hasFeature(feature)

  abstract fun setPosition(stickerX: Double, stickerY: Double, stickerAngle: Float, stickerSize: Double): SpriteLayerSettings

  abstract fun createLayer(): LayerI
  abstract fun isSingleton(): Boolean
  abstract fun getLayerToolId(): String
  abstract fun layerCanvasMode(): Int
  abstract fun isAllowedWithLicensed(): Boolean
  abstract fun getSpriteEventName(event: String): String
  abstract fun hasNonDefaults(): Boolean
  abstract fun getScaleDownFactor(): Float
}
