// Stand-in for androidx.appcompat's ActionBar (not served here): hands its one called member on to the platform's bar.
package androidx.appcompat.app

/**
 * Concrete, unlike androidx's abstract ActionBar.
 */
class ActionBar(private val platformBar: android.app.ActionBar) {
    fun setDisplayHomeAsUpEnabled(showHomeAsUp: Boolean) {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp)
    }
}
