package ly.img.android

/** The editor product: PESDK edits photos, VESDK videos. */
enum class IMGLYProduct { PESDK, VESDK }
