/*
 * Tests the image sticker settings. attached() registers the three-variant group and a GIF asset
 * named "gif" in a fresh StateHandler's AssetConfig, records event names, attaches, then clears
 * the record so each test sees only its own events.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings.Event
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings.TintMode
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageStickerLayerSettingsTest {
  /**
   * JUnit makes a new instance per test, so this list starts empty for each one.
   */
  private val events = ArrayList<String>()
  private fun png(id: String) = ImageStickerAsset(id, ImageSource.create(android.R.drawable.star_on))
  private fun gif(id: String) = ImageStickerAsset(id, ImageSource.create(R.drawable.imgly_icon_wait))
  /**
   * Its init sets the parentId of a, b and c to "multi".
   */
  private val multi = MultiImageStickerAsset("multi", listOf(png("a"), png("b"), png("c")))

  private fun attached(asset: ImageStickerAsset = multi, product: IMGLYProduct = IMGLYProduct.PESDK) =
    ImageStickerLayerSettings(asset).also {
      StateHandler(RuntimeEnvironment.getApplication(), product).apply {
        get(AssetConfig::class).addAsset(multi)
        get(AssetConfig::class).addAsset(gif("gif"))
        addListener { name -> events += name }
        attachLayer(it)
      }
      events.clear()
    }

  @Test
  fun placing() {
    val settings = attached().setPosition(0.25, 0.5, 90f, 3.0)
    // Expects POSITION then PLACEMENT_INVALID, in that order.
    assertEquals(listOf(Event.POSITION, Event.PLACEMENT_INVALID), events)
    with(settings) {
      assertEquals(listOf(0.25, 0.5, 90f, true), listOf(normalizedXValue, normalizedYValue, rotationValue, hasInitialPosition))
      // Expects a size of 3.0 to be stored as 2.5, and later 0.01 as 0.05.
      assertEquals(2.5, stickerSize, 0.0)
      serializeAspect = 2.0
      // Aspect 2.0 gives 3.0 by 1.5 and aspect 0.5 gives the same pair swapped, so their ratio
      // follows serializeAspect.
      assertEquals(listOf(3.0, 1.5), listOf(relativeWidth, relativeHeight))
      serializeAspect = 0.5
      assertEquals(listOf(1.5, 3.0), listOf(relativeWidth, relativeHeight))
      setPosition(0.0, 0.0, 0f, 0.01)
      assertEquals(0.05, stickerSize, 0.0)
    }
  }

  @Test
  fun changingTheSticker() {
    val settings = attached(gif("first"))
    val gifLayer = settings.layer
    settings.stickerConfig = gif("second")
    settings.onAttached()
    // Swapping one GIF sticker for another and attaching again keeps the same layer object.
    assertSame(gifLayer, settings.layer)
    settings.stickerConfig = multi.getVariantAsset(2)
    // Setting a PNG variant instead gives a new layer.
    assertNotSame(gifLayer, settings.layer)
    // The registered parent is stored, its index becomes the variant, and stickerConfig gives back
    // the child.
    assertSame(multi, settings.stickerConfigValue)
    assertEquals(2, settings.variant)
    assertSame(multi.getVariantAsset(2), settings.stickerConfig)
    assertTrue(Event.CONFIG in events)
    settings.stickerConfig = MultiImageStickerAsset("pair", listOf(png("x"), png("y")))
    // A new group resets the variant to 0.
    assertEquals(0, settings.variant)
  }

  @Test
  fun variants() {
    val settings = attached()
    assertTrue(settings.hasVariants())
    settings.variant = 2
    settings.nextVariant()
    // nextVariant from the last index of three wraps to 0.
    assertEquals(0, settings.variant)
    settings.variant = -1
    // A negative index is stored as 0, not wrapped.
    assertEquals(0, settings.variant)
    settings.refreshContent()
    // Exactly two CONFIG events are expected for the four calls above.
    assertEquals(listOf(Event.CONFIG, Event.CONFIG), events)
  }

  @Test
  fun backgroundRemoval() {
    val settings = attached()
    settings.toggleRemoveBackground()
    assertTrue(settings.removeBackground)
    settings.backgroundRemovalState = StickerBackgroundRemovalSupport.YES
    settings.backgroundRemovalState = StickerBackgroundRemovalSupport.NO
    settings.backgroundRemovalState = StickerBackgroundRemovalSupport.UNKNOWN
    // Expects the toggle's event, one event for YES and one for NO, and none after UNKNOWN.
    assertEquals(listOf(Event.REMOVE_BACKGROUND, Event.BG_REMOVAL_SUPPORTED, Event.BG_REMOVAL_UNSUPPORTED), events)
  }

  @Test
  fun layerUnwrapsAChildUnderEachProduct() {
    for (product in IMGLYProduct.values()) {
      val settings = attached(multi.getVariantAsset(1), product)
      // Under each product the layer is a StickerGlLayer bound to these settings, and the variant
      // is unwrapped to its group at index 1.
      assertSame(settings, (settings.layer as StickerGlLayer).settings)
      assertSame(multi, settings.stickerConfigValue)
      assertEquals(1, settings.variant)
    }
    // Settings made without a sticker build their layer from the placeholder.
    val empty = ImageStickerLayerSettings()
    StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.PESDK).attachLayer(empty)
    // The placeholder has the id "sticker_not_loaded" and one variant.
    assertEquals(listOf("sticker_not_loaded", 1), listOf(empty.stickerConfig.id, empty.variantCount))
  }

  @Test
  fun tint() {
    val settings = attached()
    assertEquals(TintMode.NONE, settings.tintMode)
    settings.colorizeColor = Color.RED
    settings.colorizeColor = Color.RED
    // The second RED changes nothing, so only one COLORIZE_COLOR event is recorded.
    assertEquals(TintMode.COLORIZED, settings.tintMode)
    settings.solidColor = Color.BLUE
    // With both colours set, the mode is SOLID.
    assertEquals(TintMode.SOLID, settings.tintMode)
    assertEquals(listOf(Event.COLORIZE_COLOR, Event.SOLID_COLOR), events)
  }

  @Test
  fun licenceRefusesStickers() = assertFalse(attached().isAllowedWithLicensed())

  @Test
  fun parcelRestoresTheStates() {
    val settings = attached().setPosition(0.1, 0.2, 30f, 1.0)
    settings.variant = 1
    settings.toggleRemoveBackground()
    val parcel = Parcel.obtain()
    settings.writeToParcel(parcel, 0)
    parcel.setDataPosition(0)
    with(ImageStickerLayerSettings.CREATOR.createFromParcel(parcel)) {
      assertEquals("multi", (stickerConfigValue as MultiImageStickerAsset).id)
      // Variant 1 restores child "b" together with its parent id.
      assertEquals(listOf("b", "multi"), listOf(stickerConfig.id, stickerConfig.parentId))
      assertEquals(ImageFileFormat.PNG, stickerConfig.stickerSource.imageFormat)
      assertEquals(listOf(1, 0.1, 0.2, 30f, 1.0, true), listOf(variant, normalizedXValue, normalizedYValue, rotationValue, stickerSize, removeBackground))
      // The copy is never attached, and the test fails only if toggling it throws.
      toggleRemoveBackground()
    }
  }

  @Test
  fun unwrapKeepsAssetsWithoutAMultiParent() {
    val settings = attached()
    // No parentId, a parent that is not registered, a parent that is no MultiImageStickerAsset.
    for (parentId in listOf(null, "missing", "gif")) {
      val asset = png("child").apply { this.parentId = parentId }
      assertSame(asset, settings.unwrapChildToParent(asset))
    }
  }
}
