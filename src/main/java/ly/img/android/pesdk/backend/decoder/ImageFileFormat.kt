package ly.img.android.pesdk.backend.decoder

/** The file format of an image. */
enum class ImageFileFormat { GIF, PNG, JPEG, UNSUPPORTED }
