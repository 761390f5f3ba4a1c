package ly.img.android.pesdk.annotations

/** Marks an object that holds event names. */
annotation class ImglyEvents
