package ly.img.android.pesdk.backend.bgremoval

/** Whether the background of a sticker can be removed. */
enum class StickerBackgroundRemovalSupport { YES, NO, UNKNOWN }
