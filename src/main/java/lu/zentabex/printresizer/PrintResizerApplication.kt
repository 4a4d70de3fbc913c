/*
 * Sets up the process-wide singletons when the application object is created: the application
 * itself, the preference settings, and the app context built from a new bitmap cache, those same
 * settings and the JNI image operations. The companion's lateinit properties can only be set here,
 * and reading any of them before onCreate has run throws UninitializedPropertyAccessException.
 */
package lu.zentabex.printresizer

import android.app.Application
import lu.zentabex.printresizer.context.AndroidAppContext
import lu.zentabex.printresizer.context.AppContext
import lu.zentabex.printresizer.context.BitmapCache
import lu.zentabex.printresizer.imaging.jni.JniImageOperations
import lu.zentabex.printresizer.settings.PreferenceSettings

/**
 * Creates the app-wide settings and app context once, before any activity starts.
 */
class PrintResizerApplication : Application() {

    companion object {
        lateinit var instance: PrintResizerApplication
            private set
        lateinit var settings: PreferenceSettings
            private set
        lateinit var storage: AppContext
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        settings = PreferenceSettings(this)
        storage = AndroidAppContext(this, BitmapCache(), settings, JniImageOperations())
    }
}
