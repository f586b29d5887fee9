package casa.keys.vault

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import casa.keys.vault.device.WorkManagerJobScheduler
import casa.keys.vault.logic.AccountExpirationLogic
import casa.keys.vault.util.appState
import com.github.browep.dsdi.DependencySupplier
import com.mixpanel.android.mpmetrics.MixpanelAPI
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import org.json.JSONObject

/**
 * The app: builds the [ProductionDependencySupplier] that injects every screen, watches the process
 * lifecycle, and sends the analytics events of [MixPanel] and [casa.keys.vault.Branch].
 */
class Application : android.app.Application(), DependencySupplier.CanInject, Configuration.Provider {

    lateinit var dependencySupplier: ProductionDependencySupplier
    private lateinit var mixpanel: MixpanelAPI

    override fun onCreate() {
        super.onCreate()
        dependencySupplier = ProductionDependencySupplier(this)

        Branch.getAutoInstance(this)
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN, false)
        // Events go to the Mixpanel host, or where the setting "casa.mixpanel.url" points.
        System.getProperty("casa.mixpanel.url")?.let { mixpanel.setServerURL(it) }

        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // The listener checks the expiry reminders on each return to the foreground: against the store's state then.
        lifecycle.addObserver(AppLifecycleListener(this, supply(), supply(), supply(),
                object : AccountExpirationLogic(supply(), supply<WorkManagerJobScheduler>()) { override val reduxState get() = appState },
                supply<WorkManagerJobScheduler>()))
        lifecycle.addObserver(LockScreenLifecycleListener(this, supply()))
    }

    override fun inject(injectee: Any) = dependencySupplier.inject(injectee)

    /** WorkManager (the expiry and key-setup reminders) starts on first use, with its default settings. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    fun trackMixPanelEvent(name: String, properties: JSONObject? = null) = mixpanel.track(name, properties)

    fun trackBranchEvent(name: String, properties: JSONObject? = null) {
        val event = BranchEvent(name)
        properties?.keys()?.forEach { event.addCustomDataProperty(it, properties.get(it).toString()) }
        event.logEvent(this)
    }

    private inline fun <reified T : Any> supply(): T = dependencySupplier.supply(this, T::class.java)

}

/** The Mixpanel project token is not part of the sources. */
private const val MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN"
