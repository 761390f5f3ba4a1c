package ly.img.android

/** A licensed feature of the editor. */
enum class Feature { STICKER }
