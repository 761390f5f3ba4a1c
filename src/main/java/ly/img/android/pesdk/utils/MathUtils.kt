package ly.img.android.pesdk.utils

/** Math helpers. */
object MathUtils {
  /** [value] limited to [min]..[max]. */
  fun clamp(value: Double, min: Double, max: Double) = value.coerceIn(min, max)
}
