// Stand-in for androidx.appcompat's AppCompatActivity (not served here): only the member the app calls.
package androidx.appcompat.app

import android.app.Activity

/**
 * Extends Activity directly, unlike androidx, where it extends FragmentActivity.
 */
open class AppCompatActivity : Activity() {
    val supportActionBar: ActionBar?
        get() = actionBar?.let { ActionBar(it) }
}
