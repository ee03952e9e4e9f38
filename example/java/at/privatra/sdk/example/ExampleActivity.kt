/*
 * Hosts the SDK's main fragment full screen and passes each back press to it, finishing the
 * activity only when the fragment does not take the press.
 */
package at.privatra.sdk.example

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import at.privatra.sdk.ui.features.privatra.BCUiPrivatraFragment

/** The host app's one screen: it shows the SDK's main fragment and hands it the back presses. */
class ExampleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would throw that state away.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BCUiPrivatraFragment.createInstance())
                .commit()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val sdk = supportFragmentManager.findFragmentById(android.R.id.content) as? BCUiPrivatraFragment
                // This callback is always enabled, so it replaces the default back handling; a
                // missing fragment or a false answer therefore has to finish the activity here.
                if (sdk?.onBackPressed() != true) finish()
            }
        })
    }
}
