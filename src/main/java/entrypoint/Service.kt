/*
 * Starts the server process, either from main or through WindowsServiceEntry. configure must run
 * first: it forces headless AWT, sets up logging and narrows the default Locale. startServer then
 * creates the Server and keeps it in server so the stop path can reach it. It blocks in run until
 * the server ends.
 */
package entrypoint

import com.garvivel.app.profile.ServiceLogger
import com.garvivel.server.LogSetup
import com.garvivel.server.Server
import java.io.IOException
import java.util.Locale
import kotlin.jvm.JvmStatic
import proguard.annotation.Keep
import proguard.annotation.KeepApplication
import proguard.annotation.KeepName

@KeepApplication
object Service {
    private val windowsServiceHandler = WindowsServiceEntry()

    private fun defaultLocale(): Locale {
        return try {
            val l = Locale.getDefault()
            // Only French, English and Arabic are kept, along with their country. Any other
            // language, such as de_DE, becomes plain French.
            if (l != null && (l.language == Locale.FRENCH.language ||
                            l.language == Locale.ENGLISH.language ||
                            "ar" == l.language)
            ) l else Locale.FRENCH
        } catch (e: Exception) {
            ServiceLogger.log.error("invalid locale, fallback to FRENCH", e)
            Locale.FRENCH
        }
    }

    internal fun configure(doNotShowSplashScreen: Boolean) {
        System.setProperty("java.awt.headless", "true")
        LogSetup.configure(doNotShowSplashScreen)

        Locale.setDefault(defaultLocale())
        ServiceLogger.log.debug("Default Locale is {}", Locale.getDefault())
    }

    internal var server: Server? = null
    internal fun startServer() {
        try {
            // Assigned before run, so a stop command can reach the running server's sessions and
            // close it. Only IOException is caught; other failures propagate.
            server = Server()
            server!!.run()
            ServiceLogger.log.debug("server did end running")
        } catch (ex: IOException) {
            ServiceLogger.log.error("server die", ex)
        }
    }

    @JvmStatic
    @Keep
    @KeepName
    fun windowsService(args: Array<String>) {
        windowsServiceHandler.windowsService(args)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // A "-d" anywhere in the arguments suppresses the splash screen; the Windows start path
        // always passes false.
        val doNotShowSplashScreen = args.contains("-d")
        configure(doNotShowSplashScreen)
        startServer()
    }
}
