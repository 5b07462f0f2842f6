/*
 * Fixes the order of the lifecycle hooks. The model is readied after super.onCreate and before
 * doCreate, so the subclass always finds the weather manager there.
 */
package yo.host.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import yo.host.HostModel

/** The app's base activity: its screens do their work in doCreate and doDestroy, once the model is ready. */
abstract class HostActivity<T : Fragment>(val model: HostModel) : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This repeats on every recreation but builds the manager only the first time.
        model.ensureReady()
        doCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // This runs before super.onDestroy, while the activity is still whole.
        doDestroy()
        super.onDestroy()
    }

    protected abstract fun doCreate(savedInstanceState: Bundle?)

    protected abstract fun doDestroy()
}
