/*
 * Serves as the editor's root, holding one lazily built model per class and a list of listeners
 * that dispatch calls on the calling thread in the order they were added. attachLayer sets
 * settingsHandler before onAttached so that events sent while attaching reach the listeners.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import kotlin.reflect.KClass
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings

/** The editor's state root: its models, its layers and the listeners of their events. */
class StateHandler(context: Context, val product: IMGLYProduct) {
  /**
   * get builds a missing model with its no-argument constructor.
   */
  private val models = HashMap<KClass<*>, Any>()
  private val listeners = ArrayList<(String) -> Unit>()

  init {
    // Each new handler replaces the Context that ImageSource reads.
    appContext = context.applicationContext
  }

  /** The one model of [type], made on first use. */
  fun <T : Any> get(type: KClass<T>): T = type.java.cast(models.getOrPut(type) { type.java.getDeclaredConstructor().newInstance() })

  /** Calls [listener] with the name of each event dispatched from now on. */
  fun addListener(listener: (String) -> Unit) {
    listeners += listener
  }

  /** Hands [event] to every listener. */
  fun dispatch(event: String) = listeners.forEach { it(event) }

  /** Binds [settings] to this state and attaches them. */
  fun attachLayer(settings: SpriteLayerSettings) {
    settings.settingsHandler = this
    settings.onAttached()
  }

  companion object {
    /** The app's Context, from the last StateHandler made. */
    internal lateinit var appContext: Context
  }
}
