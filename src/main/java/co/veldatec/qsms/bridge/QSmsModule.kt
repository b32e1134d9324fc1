/*
 * Exposes the phone's SMS store, scheduled sends, SIM list, OTP overlay and local and Google Drive
 * backups to React Native JavaScript as the "QSms" module. Most calls hand a block to
 * background(), which runs it on one worker thread and settles the promise with the block's result
 * or a mapped error. Flows that open another screen (SMS role, export, import, backup file, Drive
 * consent) park their promise in a field, and activityListener completes it when onActivityResult
 * returns with the matching request code. Both the module's own writes, through changed(), and SMS
 * provider notifications, through observer, are debounced on the main handler into one emitChanged
 * run. initialize() must run before events flow, and invalidate() undoes its registrations and
 * shuts both executors.
 */
package co.veldatec.qsms.bridge

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.text.format.DateUtils
import co.veldatec.qsms.sms.Blocklist
import co.veldatec.qsms.sms.CloudBackup
import co.veldatec.qsms.sms.GoogleDriveBackup
import co.veldatec.qsms.sms.LaunchRequest
import co.veldatec.qsms.sms.LinkFetch
import co.veldatec.qsms.sms.Notifier
import co.veldatec.qsms.sms.OtpOverlay
import co.veldatec.qsms.sms.Scheduler
import co.veldatec.qsms.sms.SimDirectory
import co.veldatec.qsms.sms.SmsImporter
import co.veldatec.qsms.sms.SmsRoles
import co.veldatec.qsms.sms.SmsSender
import co.veldatec.qsms.sms.SmsStore
import co.veldatec.qsms.sms.ThreadPrefs
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * One instance serves the JS side, and initialize() publishes it through the companion's weak
 * reference for the static notify calls.
 */
class QSmsModule(
  private val appContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(appContext) {

  /**
   * Single worker, so background() blocks run one at a time in submission order: a setThreadFlag
   * followed by listThreads always lists the updated flag.
   */
  private val io = Executors.newSingleThreadExecutor()
  /**
   * Link fetches get their own three threads so a slow page never waits behind SMS work or holds
   * it up. invalidate() shuts them down too.
   */
  private val linkIo = Executors.newFixedThreadPool(3)

  /**
   * Shared by the dialogs, the overlay preview, the debounce timer and the ContentObserver, so
   * observer callbacks and emitChanged both run on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  companion object {
    const val EVENT_CHANGED = "QSmsChanged"
    const val EVENT_AUTH_CALLBACK = "QSmsAuthCallback"

    // Weak so the static hooks never keep a dead module alive; when it is null or cleared,
    // notifyLaunch and notifyAuthCallback drop the event silently, and JS can still read the
    // pending request through consumeLaunch or consumeAuthCallback.
    private var instance: WeakReference<QSmsModule>? = null
    fun notifyLaunch() {
      instance?.get()?.emit(EVENT_LAUNCH)
    }
    const val EVENT_LAUNCH = "QSmsLaunch"

    fun notifyAuthCallback() {
      instance?.get()?.emit(EVENT_AUTH_CALLBACK)
    }

    // Request codes route results in activityListener; each flow needs its own distinct value or
    // one flow's result would settle another's promise.
    private const val REQUEST_ROLE = 4301
    private const val REQUEST_EXPORT = 7302
    private const val REQUEST_IMPORT = 7303
    private const val REQUEST_BACKUP_FILE = 7304
    private const val REQUEST_DRIVE_AUTH = 7305
  }

  override fun getName(): String = "QSms"

  /**
   * Must run before any static notify call can reach this module, because that is when the weak
   * reference is set.
   */
  override fun initialize() {
    super.initialize()
    instance = WeakReference(this)
    appContext.addActivityEventListener(activityListener)
    runCatching {
      appContext.contentResolver.registerContentObserver(Uri.parse("content://sms"), true, observer)
    }
  }

  /**
   * Pending debounced emits are dropped; shutdown() lets queued tasks finish but makes later
   * execute() calls throw, which background() turns into a rejection.
   */
  override fun invalidate() {
    runCatching { appContext.contentResolver.unregisterContentObserver(observer) }
    appContext.removeActivityEventListener(activityListener)
    main.removeCallbacks(emitChanged)
    io.shutdown()
    linkIo.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun isDefault(promise: Promise) {
    promise.resolve(SmsRoles.isDefault(appContext))
  }

  @ReactMethod
  fun requestDefault(promise: Promise) {
    // Only one role request is tracked at a time, and a superseded caller gets false;
    // activityListener settles the stored promise under REQUEST_ROLE.
    val activity = appContext.currentActivity
    val intent = SmsRoles.buildRequestIntent(appContext)
    if (intent != null && activity != null) {
      rolePromise?.resolve(false) // a new request supersedes an unanswered one
      rolePromise = promise
      try {
        activity.startActivityForResult(intent, REQUEST_ROLE)
        return
      } catch (e: Exception) {
        rolePromise = null
        promise.reject("role_unavailable", e.message, e)
        return
      }
    }
    // No role request or no activity: resolve with the current state.
    promise.resolve(SmsRoles.isDefault(appContext))
  }

  @ReactMethod
  fun openSettings(kind: String, promise: Promise) {
    // Intents are tried in order and the first one that starts wins, so "defaultApps" falls back
    // to the app info screen; any other kind goes straight to app info.
    val targets = if (kind == "defaultApps") {
      listOf(SmsRoles.defaultAppsIntent(), SmsRoles.appInfoIntent(appContext))
    } else {
      listOf(SmsRoles.appInfoIntent(appContext))
    }
    for (intent in targets) {
      try {
        appContext.startActivity(intent)
        promise.resolve(true)
        return
      } catch (_: Exception) {
      }
    }
    // Resolves false rather than rejecting when no target could start, so callers only ever see a
    // boolean.
    promise.resolve(false)
  }

  @ReactMethod
  fun listThreads(promise: Promise) = background(promise) {
    // Ids and dates travel as doubles because bridge maps carry no 64-bit integer; doubles hold
    // integers exactly up to 2^53, which covers epoch milliseconds and row ids.
    val arr = Arguments.createArray()
    for (t in SmsStore.listThreads(appContext)) {
      val m = Arguments.createMap()
      m.putDouble("threadId", t.threadId.toDouble())
      m.putString("address", t.address)
      m.putString("name", t.name)
      m.putString("snippet", t.snippet)
      m.putDouble("date", t.date.toDouble())
      m.putInt("unread", t.unread)
      m.putInt("count", t.count)
      m.putInt("lastType", t.lastType)
      m.putBoolean("pinned", t.pinned)
      m.putBoolean("muted", t.muted)
      m.putBoolean("archived", t.archived)
      m.putBoolean("blocked", t.blocked)
      arr.pushMap(m)
    }
    arr
  }

  private fun messageMap(msg: SmsStore.Message) = Arguments.createMap().apply {
    putDouble("id", msg.id.toDouble())
    putDouble("threadId", msg.threadId.toDouble())
    putString("address", msg.address)
    putString("body", msg.body)
    putDouble("date", msg.date.toDouble())
    putInt("type", msg.type)
    putBoolean("read", msg.read)
    putInt("subId", msg.subId)
  }

  @ReactMethod
  fun listMessages(threadId: Double, promise: Promise) = background(promise) {
    val arr = Arguments.createArray()
    for (m in SmsStore.listMessages(appContext, threadId.toLong())) arr.pushMap(messageMap(m))
    arr
  }

  @ReactMethod
  fun search(query: String, promise: Promise) = background(promise) {
    // Per-call cache of contact names: 40 hits from 3 senders cost 3 lookups; getOrPut treats a
    // stored null as absent, so an address with no contact name is looked up again for every hit.
    val names = HashMap<String, String?>()
    val arr = Arguments.createArray()
    for (m in SmsStore.search(appContext, query.trim())) {
      val map = messageMap(m)
      val name = names.getOrPut(m.address) {
        SmsStore.contactName(appContext, m.address)
      }
      map.putString("name", name)
      arr.pushMap(map)
    }
    arr
  }

  @ReactMethod
  fun deleteMessage(id: Double, promise: Promise) = background(promise) {
    SmsStore.deleteMessage(appContext, id.toLong())
  }

  @ReactMethod
  fun setThreadFlag(threadId: Double, kind: String, on: Boolean, promise: Promise) =
    background(promise) {
      // JS sends ids as doubles; toLong() drops any fraction.
      val tid = threadId.toLong()
      ThreadPrefs.set(appContext, kind, tid, on)
      // Muting also removes the thread's current notification; unmuting leaves notifications as
      // they are.
      if (kind == ThreadPrefs.MUTED && on) Notifier.cancel(appContext, tid)
      changed()
      null
    }

  @ReactMethod
  fun setBlocked(address: String, on: Boolean, promise: Promise) = background(promise) {
    // Trimmed so " 555" and "555" address the same blocklist entry.
    Blocklist.set(appContext, address.trim(), on)
    changed()
    null
  }

  @ReactMethod
  fun copyText(text: String, promise: Promise) {
    // Runs on the calling bridge thread rather than background(); the clip label is "Message".
    val cm = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("Message", text))
    promise.resolve(null)
  }

  @ReactMethod
  fun getSettings(promise: Promise) = background(promise) {
    val map = Arguments.createMap()
    for ((k, v) in ThreadPrefs.settings(appContext)) map.putString(k, v)
    map
  }

  @ReactMethod
  fun fetchLinkPage(url: String, promise: Promise) {
    // Runs on linkIo instead of background(), so a SecurityException here is reported as
    // link_error, not not_permitted.
    linkIo.execute {
      try {
        // The fetch result is passed to JS as its toString() form.
        promise.resolve(LinkFetch.fetch(appContext, url).toString())
      } catch (e: Exception) {
        promise.reject("link_error", e.message ?: "That link could not be loaded.", e)
      }
    }
  }

  @ReactMethod
  fun setSetting(key: String, value: String, promise: Promise) = background(promise) {
    ThreadPrefs.setSetting(appContext, key, value)
    null
  }

  /**
   * Same field shape that listScheduled and schedule return, with "at" as epoch millis.
   */
  private fun scheduledMap(it: Scheduler.Item) = Arguments.createMap().apply {
    putDouble("id", it.id.toDouble())
    putString("address", it.address)
    putString("body", it.body)
    putInt("subId", it.subId)
    putDouble("at", it.at.toDouble())
  }

  @ReactMethod
  fun listScheduled(promise: Promise) = background(promise) {
    val arr = Arguments.createArray()
    for (s in Scheduler.list(appContext)) arr.pushMap(scheduledMap(s))
    arr
  }

  @ReactMethod
  fun schedule(address: String, body: String, subId: Double, at: Double, promise: Promise) =
    background(promise) {
      // subId is truncated to Int and "at" to Long; the address is trimmed as in send().
      val item = Scheduler.add(appContext, address.trim(), body, subId.toInt(), at.toLong())
      changed() // the list on other listeners refreshes too
      // The reply also carries "exact" from Scheduler.exact, so JS can tell the user whether the
      // send time is exact.
      scheduledMap(item).also { it.putBoolean("exact", Scheduler.exact(appContext)) }
    }

  @ReactMethod
  fun cancelScheduled(id: Double, promise: Promise) = background(promise) {
    // True only when Scheduler.remove returned an item; an unknown id resolves false but still
    // triggers changed().
    val removed = Scheduler.remove(appContext, id.toLong()) != null
    changed()
    removed
  }

  @ReactMethod
  fun sendScheduledNow(id: Double, promise: Promise) = background(promise) {
    Scheduler.fire(appContext, id.toLong())
    changed()
    null
  }

  // Native date picker followed by a time picker; resolves with epoch millis,
  // or null when either dialog is cancelled.
  @ReactMethod
  fun pickDateTime(promise: Promise) {
    // Without an activity no dialog can be shown, so the result is null, the same as a cancel.
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.resolve(null)
      return
    }
    // ReactMethods run off the main thread, and the dialogs must be created and shown on it.
    main.post {
      // settled ensures the promise resolves once even if several listeners fire, such as a cancel
      // after a time was chosen.
      var settled = false
      fun resolve(value: Double?) {
        if (!settled) {
          settled = true
          promise.resolve(value)
        }
      }
      val calendar = Calendar.getInstance()
      try {
        val dateDialog = DatePickerDialog(
          activity,
          { _, year, month, day ->
            val timeDialog = TimePickerDialog(
              activity,
              { _, hour, minute ->
                val chosen = Calendar.getInstance()
                // Picker months are 0-based like Calendar's, so they pass through unchanged;
                // seconds and millis are zeroed, giving the chosen minute at :00.000 in the
                // device's default time zone.
                chosen.set(year, month, day, hour, minute, 0)
                chosen.set(Calendar.MILLISECOND, 0)
                resolve(chosen.timeInMillis.toDouble())
              },
              calendar.get(Calendar.HOUR_OF_DAY),
              calendar.get(Calendar.MINUTE),
              true,
            )
            // The date dialog has already closed by then, so cancelling the time step is the only
            // way to get null at this stage.
            timeDialog.setOnCancelListener { resolve(null) }
            timeDialog.show()
          },
          calendar.get(Calendar.YEAR),
          calendar.get(Calendar.MONTH),
          calendar.get(Calendar.DAY_OF_MONTH),
        )
        // Earlier days are blocked while today stays selectable; the time picker has no lower
        // bound, so a time earlier today can still be returned.
        dateDialog.datePicker.minDate = calendar.timeInMillis - DateUtils.SECOND_IN_MILLIS
        dateDialog.setOnCancelListener { resolve(null) }
        dateDialog.show()
      } catch (_: Exception) {
        resolve(null)
      }
    }
  }

  @ReactMethod
  fun exportBackup(promise: Promise) {
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.reject("sms_error", "qSMS is not open.")
      return
    }
    // Locale.US keeps the date digits in ASCII, giving titles such as qsms-backup- followed by
    // yyyy-MM-dd and .json.
    val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/json")
      .putExtra(Intent.EXTRA_TITLE, "qsms-backup-$stamp.json")
    // The displaced caller gets null, the same value as a cancelled picker.
    exportPromise?.resolve(null) // a new export supersedes an unanswered one
    exportPromise = promise
    try {
      activity.startActivityForResult(intent, REQUEST_EXPORT)
    } catch (e: Exception) {
      exportPromise = null
      promise.reject("sms_error", "No app on this phone can save files.", e)
    }
  }

  @ReactMethod
  fun chooseCloudBackupFile(promise: Promise) {
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.reject("backup_folder", "qSMS is not open.")
      return
    }
    // The grant flags ask for persistable access; the flags on the returned intent are passed to
    // CloudBackup.saveTarget when the result arrives.
    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("application/json")
      .putExtra(Intent.EXTRA_TITLE, "qsms-backup.json")
      .addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
      )
    // A new file choice resolves any earlier pending one with null.
    backupFilePromise?.resolve(null)
    backupFilePromise = promise
    try {
      activity.startActivityForResult(intent, REQUEST_BACKUP_FILE)
    } catch (e: Exception) {
      backupFilePromise = null
      promise.reject(
        "backup_folder",
        "No document picker is available on this phone.",
        e,
      )
    }
  }

  @ReactMethod
  fun getCloudBackupStatus(promise: Promise) = background(promise) {
    // lastBackup is sent as a double like the other timestamps.
    val status = CloudBackup.status(appContext)
    Arguments.createMap().apply {
      putBoolean("enabled", status.enabled)
      putString("destination", status.destination)
      putDouble("lastBackup", status.lastBackup.toDouble())
      putString("error", status.error)
    }
  }

  @ReactMethod
  fun setCloudBackupEnabled(enabled: Boolean, promise: Promise) = background(promise) {
    // Enabling needs a saved backup URI first; error() throws IllegalStateException, which
    // background() rejects as sms_error with this message. Disabling is never refused.
    if (enabled && CloudBackup.backupUri(appContext) == null) {
      error("Choose a cloud backup file first.")
    }
    CloudBackup.enable(appContext, enabled)
    null
  }

  @ReactMethod
  fun cloudBackupNow(promise: Promise) = background(promise) {
    CloudBackup.backupNow(appContext)
  }

  @ReactMethod
  fun connectGoogleDriveBackup(promise: Promise) {
    requestDriveAuthorization(promise, "connect")
  }

  @ReactMethod
  fun restoreGoogleDriveBackup(promise: Promise) {
    requestDriveAuthorization(promise, "restore")
  }

  @ReactMethod
  fun getGoogleDriveBackupStatus(promise: Promise) = background(promise) {
    val status = GoogleDriveBackup.status(appContext)
    Arguments.createMap().apply {
      putBoolean("enabled", status.enabled)
      putString("account", status.account)
      putDouble("lastBackup", status.lastBackup.toDouble())
      putString("error", status.error)
    }
  }

  @ReactMethod
  fun setGoogleDriveBackupEnabled(enabled: Boolean, promise: Promise) = background(promise) {
    // Only turns the background work on or off; no authorization is requested here.
    GoogleDriveBackup.enableWork(appContext, enabled)
    null
  }

  @ReactMethod
  fun googleDriveBackupNow(promise: Promise) = background(promise) {
    // Runs a backup right away, and the promise resolves with whatever backupAuthorized returns.
    GoogleDriveBackup.backupAuthorized(appContext)
  }

  /**
   * Parks the promise and action, then asks for Drive authorization. If consent UI is needed, it
   * is launched and activityListener finishes the flow under REQUEST_DRIVE_AUTH; if access is
   * already granted, the action runs at once. The Task listeners run on the main thread.
   */
  private fun requestDriveAuthorization(promise: Promise, action: String) {
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.reject("drive_backup", "Open qSMS to connect a Google account.")
      return
    }
    // A displaced Drive request resolves null.
    drivePromise?.resolve(null)
    drivePromise = promise
    driveAction = action
    val request = GoogleDriveBackup.authorizationRequest(true)
    Identity.getAuthorizationClient(activity)
      .authorize(request)
      .addOnSuccessListener { result ->
        if (result.hasResolution()) {
          try {
            // A null pendingIntent throws at the !! and lands in the catch, so the caller gets a
            // rejection rather than a hang.
            activity.startIntentSenderForResult(
              result.pendingIntent!!.intentSender,
              REQUEST_DRIVE_AUTH,
              null,
              0,
              0,
              0,
            )
          } catch (e: Exception) {
            drivePromise = null
            driveAction = null
            promise.reject(
              "drive_backup",
              "Could not open Google account selection.",
              e,
            )
          }
        } else {
          // The action is queued on io, and clearing the fields afterwards is safe because
          // background() already holds the promise.
          finishDriveAction(action, result, promise)
          drivePromise = null
          driveAction = null
        }
      }
      .addOnFailureListener { error ->
        drivePromise = null
        driveAction = null
        promise.reject(
          "drive_backup",
          error.message ?: "Could not connect to Google Drive.",
          error,
        )
      }
  }

  /**
   * Runs the parked action on io. "connect" returns the account and the count it backed up;
   * "restore" also calls changed() because rows were added. A null or unknown action, such as one
   * lost before the result arrived, is rejected.
   */
  private fun finishDriveAction(
    action: String?,
    result: AuthorizationResult,
    promise: Promise,
  ) = background(promise) {
    when (action) {
      "connect" -> {
        val backedUp = GoogleDriveBackup.connect(appContext, result)
        Arguments.createMap().apply {
          putString("account", GoogleDriveBackup.status(appContext).account)
          putInt("backedUp", backedUp)
        }
      }
      "restore" -> {
        val imported = GoogleDriveBackup.restore(appContext, result)
        changed()
        Arguments.createMap().apply {
          putInt("imported", imported.imported)
          putInt("skipped", imported.skipped)
          putInt("unreadable", imported.unreadable)
        }
      }
      else -> error("Unknown Google Drive action.")
    }
  }

  @ReactMethod
  fun send(address: String, body: String, subId: Double, promise: Promise) =
    background(promise) {
      val cleanAddress = address.trim()
      // subId is truncated to Int, and the promise resolves with the thread id as a double so JS
      // can open the conversation.
      val sentUri = SmsSender.send(appContext, cleanAddress, body, subId.toInt())
      // Falls back to a lookup by address when the sent URI yields no thread.
      (SmsStore.threadIdOf(appContext, sentUri) ?: SmsStore.threadIdFor(appContext, cleanAddress))
        .toDouble()
    }

  @ReactMethod
  fun markThreadRead(threadId: Double, promise: Promise) = background(promise) {
    // The notification is cancelled before the store update, so it is gone even if marking read
    // then throws.
    val tid = threadId.toLong()
    Notifier.cancel(appContext, tid)
    SmsStore.markThreadRead(appContext, tid)
  }

  @ReactMethod
  fun deleteThread(threadId: Double, promise: Promise) = background(promise) {
    // Thread preferences and the notification are cleared before the messages, so a failure in
    // deleteThread still leaves no flags or notification for the id.
    val tid = threadId.toLong()
    Notifier.cancel(appContext, tid)
    ThreadPrefs.clear(appContext, tid)
    SmsStore.deleteThread(appContext, tid)
  }

  @ReactMethod
  fun threadIdFor(address: String, promise: Promise) = background(promise) {
    // The address is trimmed the same way as in send(), so both return the same thread for the
    // same number.
    SmsStore.threadIdFor(appContext, address.trim()).toDouble()
  }

  @ReactMethod
  fun contactName(address: String, promise: Promise) = background(promise) {
    SmsStore.contactName(appContext, address.trim())
  }

  @ReactMethod
  fun getSims(promise: Promise) = background(promise) {
    val arr = Arguments.createArray()
    // refresh() runs on every call, so each result reflects the SIMs known at that moment.
    for (sim in SimDirectory.refresh(appContext)) {
      arr.pushMap(Arguments.createMap().apply {
        putInt("subId", sim.subId)
        putInt("slot", sim.slot)
        putString("label", sim.label)
        putString("carrier", sim.carrier)
        putString("number", sim.number)
        putString("detectedNumber", sim.detectedNumber)
        putBoolean("active", sim.active)
        putDouble("lastSeen", sim.lastSeen.toDouble())
      })
    }
    arr
  }

  @ReactMethod
  fun setSimNumber(subId: Double, number: String, promise: Promise) = background(promise) {
    SimDirectory.setNumber(appContext, subId.toInt(), number)
    null
  }

  @ReactMethod
  fun markAllRead(promise: Promise) = background(promise) {
    // Every notification is cancelled, not just those of read threads.
    Notifier.cancelAll(appContext)
    SmsStore.markAllRead(appContext)
  }

  @ReactMethod
  fun insightRows(days: Double, promise: Promise) = background(promise) {
    // The window is days times 86,400,000 ms back from now: 7 gives 604,800,000 ms and 0.5 gives
    // 43,200,000, since fractional days are allowed.
    val since = System.currentTimeMillis() - (days * DateUtils.DAY_IN_MILLIS).toLong()
    val arr = Arguments.createArray()
    for (r in SmsStore.insightRows(appContext, since)) {
      arr.pushMap(Arguments.createMap().apply {
        putDouble("threadId", r.threadId.toDouble())
        putString("address", r.address)
        putDouble("date", r.date.toDouble())
        putInt("type", r.type)
        putInt("subId", r.subId)
        putString("body", r.body)
      })
    }
    arr
  }

  @ReactMethod
  fun canDrawOverlays(promise: Promise) {
    // Answered synchronously because the check needs no worker thread.
    promise.resolve(OtpOverlay.allowed(appContext))
  }

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    // If the overlay permission screen cannot start, openSettings("appInfo") settles the same
    // promise with true or false, so it still settles only once.
    try {
      appContext.startActivity(OtpOverlay.permissionIntent(appContext))
      promise.resolve(true)
    } catch (_: Exception) {
      openSettings("appInfo", promise)
    }
  }

  @ReactMethod
  fun previewOtpPopup(promise: Promise) {
    // Without overlay permission nothing is shown and the result is false.
    if (!OtpOverlay.allowed(appContext)) {
      promise.resolve(false)
      return
    }
    // The overlay is UI work, so it is posted to main, and the promise resolves true before it
    // actually appears.
    main.post { OtpOverlay.show(appContext, "qSMS preview", "482913") }
    promise.resolve(true)
  }

  @ReactMethod
  fun importBackup(promise: Promise) {
    val activity = appContext.currentActivity
    if (activity == null) {
      promise.reject("sms_error", "qSMS is not open.")
      return
    }
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(
        "application/json", "text/xml", "application/xml", "application/x-ndjson",
        "text/plain", "application/octet-stream",
      ))
    importPromise?.resolve(null) // a new import supersedes an unanswered one
    importPromise = promise
    try {
      activity.startActivityForResult(intent, REQUEST_IMPORT)
    } catch (e: Exception) {
      importPromise = null
      promise.reject("sms_error", "No app on this phone can open files.", e)
    }
  }

  @ReactMethod
  fun consumeLaunch(promise: Promise) {
    // Null when no launch request is pending.
    val launch = LaunchRequest.consume()
    if (launch == null) {
      promise.resolve(null)
      return
    }
    val map = Arguments.createMap()
    // threadId is written as an explicit null, so JS always finds the key.
    if (launch.threadId != null) map.putDouble("threadId", launch.threadId.toDouble())
    else map.putNull("threadId")
    map.putString("address", launch.address)
    map.putString("body", launch.body)
    promise.resolve(map)
  }

  @ReactMethod
  fun consumeAuthCallback(promise: Promise) {
    promise.resolve(LaunchRequest.consumeAuth())
  }

  // --- plumbing

  private val activityListener = object : BaseActivityEventListener() {
    // Each branch reads and clears its own parked promise before acting, so a late duplicate
    // result finds null and returns without settling anything twice.
    override fun onActivityResult(
      activity: Activity,
      requestCode: Int,
      resultCode: Int,
      data: Intent?,
    ) {
      when (requestCode) {
        REQUEST_ROLE -> {
          // The role state is checked again, so the caller also gets true when the result code is
          // not OK but the app already holds the role.
          rolePromise?.resolve(resultCode == Activity.RESULT_OK
            || SmsRoles.isDefault(appContext))
          rolePromise = null
        }
        REQUEST_EXPORT -> {
          val promise = exportPromise ?: return
          exportPromise = null
          val uri = data?.data
          if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null) // cancelled / nowhere to save
            return
          }
          // use() closes the stream even when export throws, and the promise resolves with the
          // return value of SmsStore.export.
          background(promise) {
            val out = appContext.contentResolver.openOutputStream(uri)
              ?: error("Could not write to that file.")
            out.use { SmsStore.export(appContext, it) }
          }
        }
        REQUEST_BACKUP_FILE -> {
          val promise = backupFilePromise ?: return
          backupFilePromise = null
          val uri = data?.data
          if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null)
            return
          }
          try {
            // Runs on the main thread; a missing or blank display name falls back to "Selected
            // folder", which is both saved and returned.
            val name = appContext.contentResolver
              .query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
              ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
              }
            val displayName = name?.takeIf { it.isNotBlank() } ?: "Selected folder"
            CloudBackup.saveTarget(
              appContext,
              uri,
              displayName,
              data?.flags ?: 0,
            )
            promise.resolve(displayName)
          } catch (error: Exception) {
            promise.reject(
              "backup_folder",
              error.message ?: "Could not use that backup file.",
              error,
            )
          }
        }
        REQUEST_IMPORT -> {
          val promise = importPromise ?: return
          importPromise = null
          val uri = data?.data
          if (resultCode != Activity.RESULT_OK || uri == null) {
            promise.resolve(null)
            return
          }
          background(promise) {
            val input = appContext.contentResolver.openInputStream(uri)
              ?: error("Could not open that file.")
            val result = input.use { SmsImporter.import(appContext, it) }
            // Imported rows change the store, so listeners are told even if the provider sends no
            // notification.
            changed()
            Arguments.createMap().apply {
              putInt("imported", result.imported)
              putInt("skipped", result.skipped)
              putInt("unreadable", result.unreadable)
            }
          }
        }
        REQUEST_DRIVE_AUTH -> {
          val promise = drivePromise ?: return
          // The action is read before the fields are cleared, because finishDriveAction needs it.
          val action = driveAction
          drivePromise = null
          driveAction = null
          if (resultCode != Activity.RESULT_OK || data == null) {
            promise.resolve(null)
            return
          }
          try {
            // Uses the activity handed to this callback, not currentActivity.
            val result = Identity.getAuthorizationClient(activity)
              .getAuthorizationResultFromIntent(data)
            finishDriveAction(action, result, promise)
          } catch (error: Exception) {
            promise.reject(
              "drive_backup",
              error.message ?: "Google Drive authorization failed.",
              error,
            )
          }
        }
      }
    }
  }

  /**
   * Each field holds at most one pending promise for its flow; the request method sets it, and the
   * listener or a failed launch clears it.
   */
  private var rolePromise: Promise? = null
  private var exportPromise: Promise? = null
  private var importPromise: Promise? = null
  private var backupFilePromise: Promise? = null
  private var drivePromise: Promise? = null
  private var driveAction: String? = null

  // Posted with a delay after changes: tells JS the store changed and
  // schedules both backups.
  private val emitChanged = Runnable {
    emit(EVENT_CHANGED)
    CloudBackup.schedule(appContext)
    GoogleDriveBackup.schedule(appContext)
  }

  // Coalesces bursts of SMS provider notifications into one delayed event.
  private val observer = object : ContentObserver(main) {
    // Each notification restarts a 150 ms timer: notifications 10 ms apart produce one emit 150 ms
    // after the last of them.
    override fun onChange(selfChange: Boolean) {
      main.removeCallbacks(emitChanged)
      main.postDelayed(emitChanged, 150L)
    }
  }

  // Runs work on the single io thread and settles the promise with its result.
  private fun background(promise: Promise, block: () -> Any?) {
    try {
      io.execute {
        try {
          promise.resolve(block())
        } catch (e: SecurityException) {
          promise.reject(
            "not_permitted",
            "qSMS needs to be the default SMS app to do that.",
            e,
          )
        } catch (e: Exception) {
          promise.reject("sms_error", e.message ?: "Something went wrong", e)
        }
      }
    } catch (e: Exception) {
      // After invalidate() the executor is shut down and rejects new work.
      promise.reject("sms_error", e.message, e)
    }
  }

  /**
   * Safe to call from the io thread because Handler posting works from any thread. It shares
   * emitChanged with the observer, so the most recent post, whether 50 or 150 ms, sets when it
   * fires.
   */
  private fun changed() {
    main.removeCallbacks(emitChanged)
    main.postDelayed(emitChanged, 50L)
  }

  private fun emit(event: String) {
    // With no active React instance, such as during a reload, the event is dropped rather than
    // queued.
    if (!appContext.hasActiveReactInstance()) return
    appContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, null)
  }

  // Required NativeEventEmitter surface.
  @ReactMethod
  fun addListener(eventName: String) {}

  /**
   * Both methods are empty because JS subscriptions need no native tracking here; events are
   * emitted whether or not anyone listens.
   */
  @ReactMethod
  fun removeListeners(count: Int) {}
}
