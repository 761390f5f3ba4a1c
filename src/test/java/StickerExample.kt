/*
 * Runs the sticker jobs in order on one handler. It registers a three-variant group and attaches
 * image sticker settings, then places the sticker, cycles and sets variants, swaps in another
 * image, toggles background removal, tints it and round-trips a parcel. After each job, step
 * prints the values, whether settings.layer is a new object and the events since the previous
 * step.
 */
import android.graphics.Color
import android.os.Parcel
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The caller's part: state, sticker settings and each job, one printed line a step. */
@RunWith(RobolectricTestRunner::class)
class StickerExample {
  @Test
  fun run() {
    val events = ArrayList<String>()
    // The handler is made first because it sets the Context that ImageSource needs to read a
    // format.
    val handler = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.PESDK)
    handler.addListener { events += it }
    val star = ImageSource.create(android.R.drawable.star_on)
    // All three variants share one source, and the group's init sets their parentId to "stars".
    val multi = MultiImageStickerAsset("stars", listOf("small", "medium", "large").map { ImageStickerAsset(it, star) })
    handler.get(AssetConfig::class).addAsset(multi)
    val settings = ImageStickerLayerSettings(multi)
    // Holds the layer seen at the last step, so step can tell a rebuilt layer by identity.
    var layer = settings.layer
    fun step(name: String, values: String) {
      val newLayer = if (settings.layer === layer) "kept" else "new"
      layer = settings.layer
      println("$name: $values; layer ${layer?.javaClass?.simpleName} ($newLayer); events $events")
      // Cleared so that each line lists only its own step's events.
      events.clear()
    }
    handler.attachLayer(settings)
    step("attach", "sticker ${settings.stickerConfig.id}, variant ${settings.variant}")
    settings.setPosition(0.5, 0.5, 45f, 3.0)
    step("place", "size ${settings.stickerSize}, width ${settings.relativeWidth}, height ${settings.relativeHeight}")
    settings.nextVariant()
    step("next variant", "variant ${settings.variant}, sticker ${settings.stickerConfig.id}")
    settings.stickerConfig = multi.getVariantAsset(2)
    step("set variant", "stored ${settings.stickerConfigValue?.id}, variant ${settings.variant}")
    settings.stickerConfig = ImageStickerAsset("wait", ImageSource.create(R.drawable.imgly_icon_wait))
    step("switch to GIF", "format ${settings.stickerConfig.stickerSource.imageFormat}")
    settings.toggleRemoveBackground()
    step("toggle background removal", "removeBackground ${settings.removeBackground}")
    settings.colorizeColor = Color.RED
    step("colorize", "tint mode ${settings.tintMode}")
    step("licence", "isAllowedWithLicensed ${settings.isAllowedWithLicensed()}")
    val parcel = Parcel.obtain()
    settings.writeToParcel(parcel, 0)
    // Rewind before reading, or the read starts past the written data.
    parcel.setDataPosition(0)
    // The copy is never attached, so any event it dispatches reaches no listener.
    with(ImageStickerLayerSettings.CREATOR.createFromParcel(parcel)) {
      step(
        "restore",
        "sticker ${stickerConfig.id}, position $normalizedXValue/$normalizedYValue at $rotationValue, " +
          "size $stickerSize, removeBackground $removeBackground, tint mode $tintMode"
      )
    }
  }
}
