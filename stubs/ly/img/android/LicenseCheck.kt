package ly.img.android

/** Stand-in for the licence check: no licence exists here, so every feature is refused. */
object LicenseCheck {
  @Suppress("UNUSED_PARAMETER")
  fun hasFeature(feature: Feature) = false
}
