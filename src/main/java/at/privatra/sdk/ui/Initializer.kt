/*
 * Plugs into Jetpack App Startup: when run, it casts the application context to Application and
 * passes it to KoinContext.init, declaring no prerequisite initializers.
 */
package at.privatra.sdk.ui

import android.app.Application
import android.content.Context
import at.privatra.sdk.ui.injection.KoinContext

class Initializer : androidx.startup.Initializer<Unit> {
    override fun create(context: Context) {
        KoinContext.init(context.applicationContext as Application)
    }

    override fun dependencies(): List<Class<out androidx.startup.Initializer<*>>> {
        return emptyList()
    }
}
