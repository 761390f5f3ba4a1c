package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import androidx.annotation.Keep
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.SequenceRunnable

/**
 * This is the settings instance of a [ly.img.android.pesdk.backend.layer.StickerGlLayer].
 *
 *
 * A [ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings] holds all
 * information and methods for changing a [ly.img.android.pesdk.backend.layer.StickerGlLayer] and the
 * layer itself.
 *
 */
open class ImageStickerLayerSettings : SpriteLayerSettings {

  /**
   * Create [ImageStickerLayerSettings], optionally restored from a [Parcel].
   */
  @Keep
  @JvmOverloads
  constructor(parcel: Parcel? = null) : super(parcel)

  /**
   * Create [ImageStickerLayerSettings] with a sticker
   */
  @Keep
  constructor(stickerConfig: ImageStickerAsset) : this() {
    // Assigns the field directly, bypassing the stickerConfig setter, so there is no unwrap, no
    // lock and no CONFIG event.
    this.stickerConfigValue = stickerConfig
    variantCount = stickerConfig.variantCount
  }

  /**
   * The relative width of the sticker.
   *
   * For an aspect of 1.0 or more it is the unclamped sticker size.
   */
  val relativeWidth: Double
    get() = if (serializeAspect < 1.0) stickerSizeValue * serializeAspect else stickerSizeValue

  /**
   * The relative height of the sticker.
   *
   * For an aspect below 1.0 it is the unclamped sticker size.
   */
  val relativeHeight: Double
    get() = if (serializeAspect < 1.0) stickerSizeValue else stickerSizeValue / serializeAspect

  private var stickerSizeValue by value(0.75)
  open var stickerConfigValue: ImageStickerAsset? by value<ImageStickerAsset?>(
    null,
    revertStrategy = RevertStrategy.CLONE_REVERT
  )

  /**
   * Aspect ratio of the sticker, used for serialization and for [relativeWidth] and [relativeHeight].
   */
  var serializeAspect: Double by value(1.0, revertStrategy = RevertStrategy.NONE)

  private var variantValue by value(0)

  /**
   * A plain field, not a value() state, so it is never reverted or restored with the other
   * settings.
   */
  internal var variantCount = 1

  var removeBackground: Boolean by value(
    false,
    callOnChange = Event.REMOVE_BACKGROUND
  )

  /**
   * State of the background removal support of this sticker.
   *
   * ```backgroundRemovalState == YES``` The background of the sticker can be removed.
   * *
   * ```backgroundRemovalState == NO``` The background of the sticker can not be removed.
   * *
   * ```backgroundRemovalState == UNKNOWN``` The support is not yet known.
   *
   * If [backgroundRemovalState] is [StickerBackgroundRemovalSupport.YES] you have to enable [removeBackground]
   * to show the actual processed sticker.
   */
  var backgroundRemovalState = StickerBackgroundRemovalSupport.UNKNOWN
    set(value) {
      field = value
      // Dispatches on every assignment, even when the value is unchanged. UNKNOWN dispatches
      // nothing.
      when (value) {
        StickerBackgroundRemovalSupport.YES -> dispatchEvent(Event.BG_REMOVAL_SUPPORTED)
        StickerBackgroundRemovalSupport.NO -> dispatchEvent(Event.BG_REMOVAL_UNSUPPORTED)
        else -> {
          // DO NOTING
        }
      }
    }

  /**
   * Reentrant, so code already holding it on the same thread can lock again without deadlock.
   */
  internal val stickerConfigChangeLock = ReentrantLock()

  fun toggleRemoveBackground() {
    removeBackground = !removeBackground
  }

  /**
   * Clamped for use, e.g. a stored 3.0 reads as 2.5 and 0.01 reads as 0.05. relativeWidth and
   * relativeHeight use the unclamped value.
   */
  val stickerSize: Double
    get() = MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

  override fun setPosition(stickerX: Double, stickerY: Double, stickerAngle: Float, stickerSize: Double)
      : ImageStickerLayerSettings {
    normalizedXValue = stickerX
    normalizedYValue = stickerY
    // Stored unclamped; the clamp applies only when stickerSize is read.
    stickerSizeValue = stickerSize
    rotationValue = stickerAngle
    hasInitialPosition = true
    dispatchEvent(Event.POSITION)
    dispatchEvent(Event.PLACEMENT_INVALID)
    return this
  }

  open var stickerConfig: ImageStickerAsset
    get() {
      (stickerConfigValue as? MultiImageStickerAsset)?.run {
        return getVariantAsset(variant)
      }
      return stickerConfigValue ?: STICKER_NOT_LOADED_DUMMY
    }
    set(rawValue) = SequenceRunnable("Set_Sticker_Source") {
      stickerConfigChangeLock.withLock {
        // This may also set variant to the child's index in its parent, before the modulo below.
        val value = unwrapChildToParent(rawValue)

        // A layer reset is needed only when the sticker switches between GIF and non-GIF. With no
        // previous config nothing is reset.
        val needLayerReset = stickerConfigValue?.let {
          (value.stickerSource.imageFormat == ImageFileFormat.GIF) !=
            (it.stickerSource.imageFormat == ImageFileFormat.GIF)
        } ?: false

        // Detach first, then hold layerCreationLock across resetLayer and the config swap so that
        // no layer can be built from the old config.
        if (needLayerReset) {
          onDetached()
          // Held until the new config is applied
          layerCreationLock.lock()
          resetLayer()
        }
        stickerConfigValue = value
        variantCount = value.variantCount
        // Keeps the variant index within the new asset, e.g. index 3 with 2 variants gives 1. A
        // variantCount of 0 makes this Int remainder throw ArithmeticException.
        variant %= value.variantCount

        if (needLayerReset) {
          // Unlock before onAttached so the attach step can create the new layer.
          layerCreationLock.unlock()
          onAttached()
        }

        dispatchEvent(Event.CONFIG)
      }
    }()

  /**
   * A variant of a MultiImageStickerAsset is replaced by its parent, and variant is set to its
   * index. Without a parentId, without a found parent, or when the parent is not multi, the value
   * is returned unchanged.
   */
  internal fun unwrapChildToParent(value: ImageStickerAsset): ImageStickerAsset {
    value.parentId?.let { parentId ->
      settingsHandler.get(AssetConfig::class).getAssetById(ImageStickerAsset::class.java, parentId)?.let { parent ->
        if (parent is MultiImageStickerAsset) {
          repeat(parent.variantCount) { variant ->
            val variantAsset = parent.getVariantAsset(variant)
            if (variantAsset.id == value.id) {
              this.variant = variant
              return parent
            }
          }
        }
      }
    }
    return value
  }

  fun hasVariants() = variantCount > 1

  fun nextVariant() {
    // Wraps to the first variant, e.g. with 3 variants index 2 goes to 0. With one variant it
    // stays at 0.
    variant = (variant + 1) % variantCount
    dispatchEvent(Event.CONFIG)
  }

  /**
   * Index of the currently selected sticker variant, never negative.
   */
  var variant: Int
    get() = variantValue
    set(value) {
      // Only a lower bound applies here; the upper bound comes from the modulo in the
      // stickerConfig setter and in nextVariant.
      variantValue = value.coerceAtLeast(0)
    }

  /**
   * @return the current rendering interface to the GPU [LayerI]
   */
  override fun createLayer(): LayerI {
    // The getter yields the variant asset for a multi asset. Unwrapping gives back the parent, so
    // a change here means a child was stored directly.
    val parentConfig = unwrapChildToParent(stickerConfig)
    if (parentConfig != stickerConfig) {
      // The setter updates stickerConfigValue, variantCount and variant together.
      stickerConfig = parentConfig
    } else {
      variantCount = (stickerConfigValue ?: STICKER_NOT_LOADED_DUMMY).variantCount
    }

    // The animated layer is loaded by name. When the class is absent, the plain StickerGlLayer
    // below is used.
    if (product == IMGLYProduct.VESDK) {
      try {
        val layerCls = Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
        return layerCls.getConstructor(StateHandler::class.java, ImageStickerLayerSettings::class.java)
          .newInstance(settingsHandler, this) as LayerI
      } catch (e: ClassNotFoundException) {
        // The animated sticker layer is not available
      }
    }
    return StickerGlLayer(settingsHandler, this)
  }

  override fun isSingleton(): Boolean = false

  override fun getLayerToolId(): String = "imgly_tool_sticker_options"

  override fun layerCanvasMode(): Int = 4

  override fun describeContents(): Int = 0

  final override fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.STICKER)
  }

  override fun getSpriteEventName(event: String): String {
    return "ImageStickerLayerSettings.$event"
  }

  /**
   * Describe the source of the tint color.
   *
   * This property is a read only property.
   * To set a tint mode use the available property setter like [solidColor] or [colorizeColor]
   *
   */
  val tintMode: TintMode
    get() = when {
      // Solid color wins when both colors are set.
      solidColor != Color.TRANSPARENT -> TintMode.SOLID
      colorizeColor != Color.TRANSPARENT -> TintMode.COLORIZED
      else -> TintMode.NONE
    }

  /**
   * This method will dispatch the [Event.CONFIG] event
   */
  fun refreshContent() = dispatchEvent(Event.CONFIG)

  /**
   * Always reports non-default values.
   */
  override fun hasNonDefaults(): Boolean {
    return true
  }

  companion object {
    private val STICKER_NOT_LOADED_DUMMY =
      ImageStickerAsset("sticker_not_loaded", ImageSource.create(R.drawable.imgly_icon_wait))

    @JvmField
    var MIN_STICKER_SCALING = 0.05

    @JvmField
    var MAX_STICKER_SCALING = 2.5

    @JvmField
    val CREATOR = parcelableCreator { ImageStickerLayerSettings(it) }
  }

  override fun getScaleDownFactor(): Float = 1.0f

  @ImglyEvents
  object Event {
    const val CLASS = "ImageStickerLayerSettings"
    const val STATE_REVERTED = "ImageStickerLayerSettings.STATE_REVERTED"

    /**
     * This will be fired whenever the content of the sticker gets changed.
     */
    const val CONFIG = "ImageStickerLayerSettings.CONFIG"

    /**
     * This will be fired if to tint mode was changed from or two a tinting mode
     * Reasons:
     * * Colorized > Solid : because a solid color was set
     * * Colorized > NONE : because the color was reset
     * * ...
     */
    const val EDIT_MODE = "ImageStickerLayerSettings.EDIT_MODE"

    const val POSITION = "ImageStickerLayerSettings.SpriteLayer.POSITION"
    const val SOLID_COLOR = "ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR"
    const val COLORIZE_COLOR = "ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR"
    const val COLOR_FILTER = "ImageStickerLayerSettings.SpriteLayer.COLOR_FILTER"
    const val FLIP_VERTICAL = "ImageStickerLayerSettings.SpriteLayer.FLIP_VERTICAL"
    const val FLIP_HORIZONTAL = "ImageStickerLayerSettings.SpriteLayer.FLIP_HORIZONTAL"
    const val PLACEMENT_INVALID = "ImageStickerLayerSettings.SpriteLayer.PLACEMENT_INVALID"
    const val BG_REMOVAL_SUPPORTED = "ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED"
    const val BG_REMOVAL_UNSUPPORTED = "ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED"
    const val REMOVE_BACKGROUND = "ImageStickerLayerSettings.REMOVE_BACKGROUND"
    const val START_TIME = "ImageStickerLayerSettings.SpriteLayer.START_TIME"
    const val END_TIME = "ImageStickerLayerSettings.SpriteLayer.END_TIME"

    @Deprecated(
      message = "Use COLORIZE_COLOR instead.",
      replaceWith = ReplaceWith("COLORIZE_COLOR")
    )
    const val INK_COLOR = COLORIZE_COLOR

    @Deprecated(
      message = "Use SOLID_COLOR instead.",
      replaceWith = ReplaceWith("SOLID_COLOR")
    )
    const val TINT_COLOR = SOLID_COLOR
  }

  enum class TintMode(val id: String) {
    /**
     * Default mode each color is used like it is.
     * There is no tinting or colorizing
     */
    NONE("none"),

    /**
     * In this mode each pixel will be replaced only with [tintColor]
     */
    SOLID("solid"),

    /**
     * In this mode each pixel will be converted to greyscale
     * and then replaced with a color scale from black transparent to [tintColor]
     * depending on the lightness of that pixel
     */
    COLORIZED("colorized")
  }
}
