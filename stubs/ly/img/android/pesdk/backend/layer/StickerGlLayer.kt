package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** Stand-in for the GL renderer's sticker layer: it keeps what it was built with and draws nothing. */
class StickerGlLayer(val stateHandler: StateHandler, val settings: ImageStickerLayerSettings) : LayerI
