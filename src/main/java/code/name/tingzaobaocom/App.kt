/*
 * Sets up the process at start: theme mode, the Koin object graph and a background load of the
 * domain config. onCreate publishes the App as instance, registers one shared database and a
 * PlaylistAdder built on it, then starts the domain load on an IO scope and keeps its Job so later
 * network work can wait for it.
 */
package code.name.tingzaobaocom

import android.app.Application
import code.name.tingzaobaocom.db.RetroDatabase
import code.name.tingzaobaocom.fragments.PlaylistAdder
import code.name.tingzaobaocom.network.DomainManager
import code.name.tingzaobaocom.network.initializeDomains
import code.name.tingzaobaocom.util.theme.applyThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * Must be the manifest's Application class for instance and domainJob to be set.
 */
class App : Application() {

    /** The domain config load started at launch; the first network loads wait for it. */
    lateinit var domainJob: Job
        private set

    override fun onCreate() {
        super.onCreate()
        // Set first so code run during the remaining start-up can reach the App.
        instance = this
        applyThemeMode(this)
        // A new process has no Koin yet; stopping first keeps a second start in the same process
        // (a new Application under test) from failing.
        stopKoin()
        startKoin {
            androidContext(this@App)
            modules(module {
                // One database for the whole graph; getInstance also keeps it one per process.
                single { RetroDatabase.getInstance(androidContext()) }
                // get() resolves the database declared above.
                single { PlaylistAdder(get()) }
            })
        }
        // SupervisorJob keeps a failing load from cancelling the scope; the scope is never
        // cancelled, so the load runs for as long as the process needs.
        domainJob = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { DomainManager.initializeDomains() }
    }

    companion object {
        /**
         * Null until onCreate runs.
         */
        @JvmStatic
        var instance: App? = null
            private set
    }
}
