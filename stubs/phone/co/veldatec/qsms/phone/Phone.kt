// Stand-in for the phone and the JavaScript side around the app under Robolectric, shared by the console
// and the tests: it registers the phone's databases, creates WorkManager's start-up provider as the phone
// does, gives the phone one SIM and the SMS role to offer, grants the app's permissions as a user grants them,
// launches MainActivity, calls the QSms module's methods as JS does, delivers what the app starts for
// MainActivity and answers what it starts for a result.
package co.veldatec.qsms.phone

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import co.veldatec.qsms.MainActivity
import co.veldatec.qsms.bridge.QSmsModule
import com.android.internal.telephony.ISms
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: ActivityController<MainActivity>
    const val SIM = 1
    const val SIM_NUMBER = "+15550142"

    /** Activities that the app started, other than MainActivity, newest last. */
    val started = mutableListOf<Intent>()
    private var resultRequest: Int? = null
    private var resultIntent: Intent? = null
    private var intentSender: Any? = null

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        // WorkManager's singletons are plain statics that outlive one test's application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        started.clear()
        resultRequest = null
        intentSender = null
        PhoneDatabases.register()
        Documents.refused.clear()
        Robolectric.setupContentProvider(Documents::class.java, Documents.AUTHORITY)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "co.veldatec.qsms.androidx-startup")
        // The phone's SMS service, which Robolectric lacks: it names the SIM that sends by default.
        val binder = Binder()
        val sms = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                IBinder::class.java -> binder
                Integer.TYPE -> SubscriptionManager.getDefaultSmsSubscriptionId()
                java.lang.Boolean.TYPE -> false
                else -> null
            }
        }
        ShadowServiceManager.addBinderService("isms", ISms::class.java, sms as ISms)
        // One active SIM with its number, and the SMS role, which the phone offers and the app does not hold.
        val sims = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        sims.setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(SIM).setSimSlotIndex(0)
            .setDisplayName("SIM 1").setCarrierName("Stand-in Mobile").buildSubscriptionInfo()))
        sims.setPhoneNumber(SIM, SIM_NUMBER)
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_SMS)
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    val react: ReactApplicationContext get() = (app as ReactApplication).reactHost.currentReactContext!!
    val module: QSmsModule get() = react.getNativeModule("QSms") as QSmsModule
    val events: List<String> get() = react.emittedEvents

    /** Calls a @ReactMethod of the QSms module as JS does, and runs the phone until it settles. */
    fun call(method: String, vararg args: Any?, wait: Long = 10_000): JsPromise {
        val promise = JsPromise()
        val target = QSmsModule::class.java.methods
            .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        var next = 0
        val values = target.parameterTypes.map { type ->
            when (type) {
                Promise::class.java -> promise
                java.lang.Double.TYPE -> (args[next++] as Number).toDouble()
                Integer.TYPE -> (args[next++] as Number).toInt()
                else -> args[next++]
            }
        }
        target.invoke(module, *values.toTypedArray())
        run(wait) { promise.settled || resultRequest != null }
        return promise
    }

    /**
     * Runs the main looper, with its clock, until [done] or [millis] of real time pass: background
     * work posts back to it. Activities started for MainActivity reach it as singleTask gives them.
     */
    fun run(millis: Long = 300, done: () -> Boolean = { false }): Boolean {
        val end = System.nanoTime() + millis * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            collectStarted()
            if (done()) return true
            if (System.nanoTime() > end) return false
            Thread.sleep(10)
        }
    }

    private fun collectStarted() {
        val shadow = shadowOf(activity.get())
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.className == MainActivity::class.java.name) activity.newIntent(intent)
            else started += intent
        }
        // Plain starts are listed here too, with request code -1, and a sent notification's start of MainActivity
        // with 0: only what the app starts for a result counts.
        shadow.nextStartedActivityForResult
            ?.takeIf { it.requestCode >= 0 && it.intent.component?.className != MainActivity::class.java.name }
            ?.let { resultRequest = it.requestCode; resultIntent = it.intent }
        shadow.lastIntentSenderRequest?.takeIf { it !== intentSender }?.let {
            intentSender = it
            resultRequest = it.requestCode
            resultIntent = null
        }
    }

    /**
     * Answers the activity that the app last started for a result: with [data], RESULT_OK and the
     * grant flags that a document picker gives; without it, cancelled. A role request answered OK grants the role,
     * as the system's role screen does.
     */
    fun answer(data: Uri?): Boolean {
        val request = resultRequest ?: return false
        resultRequest = null
        resultIntent?.takeIf { data != null && it.action == RoleManager.ACTION_REQUEST_ROLE }?.let {
            shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(it.getStringExtra(Intent.EXTRA_ROLE_NAME))
        }
        val result = data?.let {
            Intent().setData(it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        shadowOf(activity.get()).callOnActivityResult(request,
            if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        return true
    }
}

/** A JS promise: keeps how it settled. */
class JsPromise : Promise {
    @Volatile var settled = false
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled = true
    }

    override fun toString() = if (code == null)
        "resolved ${(value as? Number)?.let(org.json.JSONObject::numberToString) ?: org.json.JSONObject.wrap(value)}"
        else "rejected $code: $message"
}
