/*
 * Keeps assets by id, where a repeated id replaces the earlier asset, and a lookup of an unknown
 * id or of another class gives null.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset

/** The registry of the editor's assets, by id. */
class AssetConfig {
  private val assets = HashMap<String, ImageStickerAsset>()

  /** Registers [asset] under its id. */
  fun addAsset(asset: ImageStickerAsset) {
    assets[asset.id] = asset
  }

  /** The asset with [id] when it is a [type], else null. */
  fun <T> getAssetById(type: Class<T>, id: String): T? = assets[id]?.takeIf(type::isInstance)?.let(type::cast)
}
