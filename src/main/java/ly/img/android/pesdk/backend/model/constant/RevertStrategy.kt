package ly.img.android.pesdk.backend.model.constant

/** How a state is kept for a revert; REFERENCE is the default. */
enum class RevertStrategy { NONE, REFERENCE, CLONE_REVERT }
