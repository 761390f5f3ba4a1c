/*
 * Lets one block serve as a Runnable or be invoked like a function.
 */
package ly.img.android.pesdk.utils

/** A named [Runnable]; invoking it runs [block] at once on the calling thread. */
class SequenceRunnable(val name: String, private val block: () -> Unit) : Runnable {
  override fun run() = block()

  operator fun invoke() = run()
}
