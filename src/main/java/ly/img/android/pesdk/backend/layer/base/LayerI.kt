package ly.img.android.pesdk.backend.layer.base

/** A layer of the renderer. */
interface LayerI
