/*
 * Acts as the process-wide application object: onCreate sets up cookie handling, fonts, the
 * default ringtone, the image loader, a preferences store and a PlivoBackEnd instance, and
 * publishes itself and its context through companion fields. Much of the class is a run of
 * properties that each read and write one key in the preferences file opened in onCreate, so none
 * of them may be touched before onCreate has run. Two activity lifecycle listeners run side by
 * side: one logs every callback and one keeps activeActivity pointing at the resumed activity. The
 * process lifecycle observer flips a persisted foreground flag. On each return to the foreground
 * it decides, from the current activity and the lock settings, whether to open AppLockMain.
 */
package com.talriria.enterprise.base

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.talriria.enterprise.R
import com.talriria.enterprise.activities.AppLockMain
import com.talriria.enterprise.plivoutil.PlivoBackEnd
import com.talriria.enterprise.plivoutil.Utils
import com.talriria.enterprise.utils.FontOverider
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

import rx.Scheduler
import rx.schedulers.Schedulers

/**
 * Registered in onCreate both as its own ActivityLifecycleCallbacks and as a LifecycleObserver of
 * ProcessLifecycleOwner, so it receives per-activity callbacks as well as whole-process start and
 * stop events.
 */
open class PeltaRaXApplication : MultiDexApplication(),
    Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Set on resume and cleared on pause by the listener in setupActivityListener, so it is null
     * between a pause and the next resume, including while the app is in the background.
     */
    var activeActivity: Activity? = null
    /**
     * Resolved from the system default ringtone in onCreate; playStopRingtone dereferences it with
     * !!, so it expects a ringtone to have been resolved there.
     */
    var appCallRingtone: Ringtone? = null
    private var backend: PlivoBackEnd? = null
    /**
     * One editor is shared by every property setter; each setter puts a single key and calls
     * commit, so writes are synchronous and visible to the next getter.
     */
    private var appSharedPreferencesEditor: SharedPreferences.Editor? = null

    /**
     * These private backing fields only cache the last value a property getter read; every getter
     * reloads from preferences, so the fields are never the source of truth.
     */
    private var accessTokenId: String? = null
    private var isActivityTaskKilled = true
    private var isFileDownloading = false
    private var IsUserLogin = false
    private var UserOrgName: String? = null
    private var LogMailId: String? = null
    private var LogPassword: String? = null
    private var TouchId = false
    private var NumberLock = false
    private var OnEnterpriseAppForegrounded = false
    private var UserNumberLock: String? = null
    private var currenChat_Key: String? = null
    private var LoginState: Boolean = false
    private var Firstname: String? = null
    private var Lastname: String? = null
    private var firebase_tokenId: String? = null
    private var DeviceKey: String? = null
    private var UserLoginType: String? = null
    private var SecureLoginUrl: String? = null
    private var DeviceID: String? = null

    private var UserId: String? = null
    private var UserKey: String? = null
    private var UserImg: String? = null

    override fun onCreate() {
        super.onCreate()
        // Both are published before the rest of the setup, and appContext must be set before the
        // preferences are opened below, since that step dereferences it with !!.
        appContext = applicationContext
        instance = this
        // This instance's own callbacks only log; tracking of the resumed activity is done by the
        // separate listener registered in setupActivityListener.
        registerActivityLifecycleCallbacks(this)//check Activity Pause & Resume

        // Process-level ON_START and ON_STOP reach onAppForegrounded and onAppBackgrounded through
        // their @OnLifecycleEvent annotations.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)//check App Forground & Background


        // Installs a process-wide default CookieHandler that accepts cookies from every host, so
        // java.net HTTP connections store and resend cookies automatically.
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(cookieManager)

        val context = this
        MultiDex.install(context)
        setupActivityListener()

        FontOverider.setDefaultFont(context, "DEFAULT", "fonts/Avenir LT 65 Medium.ttf")
        FontOverider.setDefaultFont(context, "MONOSPACE", "fonts/AvenirLTStd-Roman.otf")
        FontOverider.setDefaultFont(context, "SERIF", "fonts/Avenir Heavy.otf")
        FontOverider.setDefaultFont(context, "SANS_SERIF", "fonts/AvenirLTStd-Book.otf")

        // Holds the URI of the default call ringtone (TYPE_RINGTONE), which is then turned into
        // the Ringtone that playStopRingtone plays and stops.
        val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        appCallRingtone = RingtoneManager.getRingtone(context, notification)

        // The configuration passes the companion options as its default display options; companion
        // initialisation guarantees they are built before this call.
        initImageLoader(context)
        // Opens the preferences file in mode 0, the private mode; the property getters read
        // through this companion field and the setters write through the instance editor created
        // next.
        appSharedPreferences = appContext!!.getSharedPreferences("PASS", 0)
        appSharedPreferencesEditor = appSharedPreferences!!.edit()

        Utils.options.put("context", applicationContext);
        Utils.options.put("sharedContext", applicationContext);
        backend = PlivoBackEnd.newInstance();
        // backend is null only until this point; backend() returns whatever is held, so a caller
        // that runs before onCreate gets null.
        backend!!.init(false);
    }

    open fun backend(): PlivoBackEnd? {
        return backend;
    }

    override fun onTerminate() {
        super.onTerminate()
    }

    /**
     * Thread priority is NORM_PRIORITY - 2 = 5 - 2 = 3, and the disk cache limit is 50 * 1024 *
     * 1024 = 52,428,800 bytes. Cache files are named by the MD5 of the image URI. The
     * weak-reference memory cache holds decoded images of at most 250 x 250 and only one size per
     * image, and tasks run first in, first out.
     */
    fun initImageLoader(context: Context) {
        val config =
            ImageLoaderConfiguration.Builder(context).threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                .memoryCache(WeakMemoryCache()).defaultDisplayImageOptions(options)
                .memoryCacheExtraOptions(250, 250).tasksProcessingOrder(QueueProcessingType.FIFO).build()
        // Initialize ImageLoader with configuration.
        imageLoader = ImageLoader.getInstance()
        // imageLoader is a lateinit companion field, so reading it before this assignment throws
        // UninitializedPropertyAccessException.
        imageLoader.init(config)

    }

    /*
     * Track the currently resumed Activity.
     * */


    private fun setupActivityListener() {
        // Registered in addition to this class's own callbacks, so both receive every activity
        // event; this one only maintains activeActivity.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                activeActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Clearing on pause means that when activity A hands off to B, activeActivity is
                // null between A's pause and B's resume.
                activeActivity = null
            }

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * attachBaseContext runs before onCreate, so installing MultiDex here loads the secondary dex
     * files before any class in them is needed; onCreate installs it again.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /*
     * Save/Delete Unique Authentication Token for APIs
     * */

    fun saveAuthToken(
        unique_token: String
    ) {
        // Writes to a separate Token_pref file, not the file behind the properties, and stores the
        // value with its scheme prefix: a token abc is saved as "Bearer abc".
        val token_sharedPref = applicationContext.getSharedPreferences(
            "Token_pref", Context.MODE_PRIVATE
        )
        val token_editor = token_sharedPref.edit()
        token_editor.putString("USER_TOKEN", "Bearer $unique_token")
        // apply writes to disk asynchronously, unlike the commit used by the property setters,
        // while the in-memory value is updated at once.
        token_editor.apply()
    }

    fun clearAuthToken() {
        val token_sharedPref = applicationContext.getSharedPreferences(
            "Token_pref", Context.MODE_PRIVATE
        )
        val token_editor = token_sharedPref.edit()
        // clear removes every key in Token_pref, not only USER_TOKEN, so any other value kept in
        // that file is wiped too.
        token_editor.clear()
        token_editor.apply()
    }


    /**
     * Reads as true when PrimeLOGIN was never written, so a fresh install counts as a first login
     * until something stores false.
     */
    var isFirstLogin: Boolean
        get() {
            LoginState = appSharedPreferences!!.getBoolean("PrimeLOGIN", true)
            return LoginState
        }
        set(login) {
            appSharedPreferencesEditor!!.putBoolean("PrimeLOGIN", login)
            appSharedPreferencesEditor!!.commit()
        }

    /**
     * Falls back to "User" when unset; userLastName falls back to a single space rather than an
     * empty string.
     */
    var userFirstName: String?
        get() {
            Firstname = appSharedPreferences!!.getString("FirstName", "User")
            return Firstname
        }
        set(firstname) {
            appSharedPreferencesEditor!!.putString("FirstName", firstname)
            appSharedPreferencesEditor!!.commit()
        }

    var userLastName: String?
        get() {
            Lastname = appSharedPreferences!!.getString("LastName", " ")
            return Lastname
        }
        set(lastname) {
            appSharedPreferencesEditor!!.putString("LastName", lastname)
            appSharedPreferencesEditor!!.commit()
        }
    @get:JvmName("getUserId_2")
    var userId: String?
        get() {
            UserId = appSharedPreferences!!.getString("UserId", "")
            return UserId
        }
        set(userid) {
            appSharedPreferencesEditor!!.putString("UserId", userid)
            appSharedPreferencesEditor!!.commit()
        }
    var userKey: String?
        get() {
            UserKey = appSharedPreferences!!.getString("UserKey", "")
            return UserKey
        }
        set(userkey) {
            appSharedPreferencesEditor!!.putString("UserKey", userkey)
            appSharedPreferencesEditor!!.commit()
        }
    var userImg: String?
        get() {
            UserImg = appSharedPreferences!!.getString("UserImg", "")
            return UserImg
        }
        set(userimg) {
            appSharedPreferencesEditor!!.putString("UserImg", userimg)
            appSharedPreferencesEditor!!.commit()
        }
    var fireBase_Id: String?
        get() {
            firebase_tokenId = appSharedPreferences!!.getString("FireBaseToken", "")
            return firebase_tokenId
        }
        set(firebase_tokenid) {
            appSharedPreferencesEditor!!.putString("FireBaseToken", firebase_tokenid)
            appSharedPreferencesEditor!!.commit()
        }

    /*Access Token Id*/
    var accessToken: String?
        get() {
            accessTokenId = appSharedPreferences!!.getString("accessToken", "")
            return accessTokenId
        }
        set(accessTokenId) {
            appSharedPreferencesEditor!!.putString("accessToken", accessTokenId)
            appSharedPreferencesEditor!!.commit()
        }

    /*GET/SET ACTIVITY STATUS*/
    var activityTaskStatus: Boolean
        get() {
            isActivityTaskKilled = appSharedPreferences!!.getBoolean("TASKKILLED", true)
            return isActivityTaskKilled
        }
        set(isActivityTaskKilled) {
            appSharedPreferencesEditor!!.putBoolean("TASKKILLED", isActivityTaskKilled)
            appSharedPreferencesEditor!!.commit()
        }

    /**
     * true calls play() unconditionally; false calls stop only when isPlaying reports true, so
     * stopping an idle ringtone does nothing.
     */
    open fun playStopRingtone(playRing: Boolean) {
        if (playRing) {
            appCallRingtone!!.play()
        } else {
            if (appCallRingtone!!.isPlaying)
                appCallRingtone!!.stop()
        }
    }

    var userLoginType: String?
        get() {
            UserLoginType = appSharedPreferences!!.getString("LOGINTYPE", "")

            return UserLoginType
        }
        set(s) {
            appSharedPreferencesEditor!!.putString("LOGINTYPE", s)
            appSharedPreferencesEditor!!.commit()
        }

    var deviceKey: String?
        get() {
            DeviceKey = appSharedPreferences!!.getString("DeviceKey", "")

            return DeviceKey
        }
        set(s) {
            appSharedPreferencesEditor!!.putString("DeviceKey", s)
            appSharedPreferencesEditor!!.commit()
        }

    var secureLoginUrl: String?
        get() {
            SecureLoginUrl = appSharedPreferences!!.getString("SecureLoginUrl", "")
            return SecureLoginUrl
        }
        set(s) {
            appSharedPreferencesEditor!!.putString("SecureLoginUrl", s)
            appSharedPreferencesEditor!!.commit()
        }

    var deviceID: String?
        get() {
            DeviceID = appSharedPreferences!!.getString("DeviceID", "")
            return DeviceID
        }
        set(s) {
            appSharedPreferencesEditor!!.putString("DeviceID", s)
            appSharedPreferencesEditor!!.commit()
        }

    /**
     * Persisted with commit, so the flag survives process death; if the process dies mid-download,
     * true stays stored until something writes false.
     */
    var isfileDownloading: Boolean
        get() {
            isFileDownloading = appSharedPreferences!!.getBoolean("DOWNLOAD", false)
            return isFileDownloading
        }
        set(isfileDownloading) {
            appSharedPreferencesEditor!!.putBoolean("DOWNLOAD", isfileDownloading)
            appSharedPreferencesEditor!!.commit()
        }
    var userOrgName: String?
        get() {
            UserOrgName = appSharedPreferences!!.getString("UserOrgName", "")
            return UserOrgName
        }
        set(userorgname) {
            appSharedPreferencesEditor!!.putString("UserOrgName", userorgname)
            appSharedPreferencesEditor!!.commit()
        }
    /**
     * Defaults to false, and it is one of the settings onAppForegrounded reads before opening the
     * lock screen.
     */
    var isUserLogin: Boolean
        get() {
            IsUserLogin = appSharedPreferences!!.getBoolean("IsUserLogin", false)
            return IsUserLogin
        }
        set(isuserlogin) {
            appSharedPreferencesEditor!!.putBoolean("IsUserLogin", isuserlogin)
            appSharedPreferencesEditor!!.commit()
        }
    var userEmailId : String?
        get() {
            LogMailId = appSharedPreferences!!.getString("LOGEMAIL", "")
            return LogMailId
        }
        set(logMailId) {
            appSharedPreferencesEditor!!.putString("LOGEMAIL", logMailId)
            appSharedPreferencesEditor!!.commit()
        }
    /**
     * Stored as given under LOGPASSWORD with the same commit pattern; an unset value reads as an
     * empty string.
     */
    var userPassword : String?
        get() {
            LogPassword = appSharedPreferences!!.getString("LOGPASSWORD", "")
            return LogPassword
        }
        set(logPassword) {
            appSharedPreferencesEditor!!.putString("LOGPASSWORD", logPassword)
            appSharedPreferencesEditor!!.commit()
        }

    /**
     * Defaults to true when unset, unlike numberLock, which defaults to false. onAppForegrounded
     * skips the lock only when both are false, so once isUserLogin is true the lock can open even
     * if neither setting was ever written.
     */
    var touchId : Boolean
        get() {
            TouchId = appSharedPreferences!!.getBoolean("TouchID", true)
            return TouchId
        }
        set(touch) {
            appSharedPreferencesEditor!!.putBoolean("TouchID", touch)
            appSharedPreferencesEditor!!.commit()
        }

    var numberLock : Boolean
        get() {
            NumberLock = appSharedPreferences!!.getBoolean("NumberLock", false)
            return NumberLock
        }
        set(numberlock) {
            appSharedPreferencesEditor!!.putBoolean("NumberLock", numberlock)
            appSharedPreferencesEditor!!.commit()
        }

    /**
     * Written by the process lifecycle callbacks on every ON_START and ON_STOP, so it reflects the
     * last transition and keeps that value across restarts until the next one.
     */
    var onEnterpriseAppForegrounded : Boolean
        get() {
            OnEnterpriseAppForegrounded = appSharedPreferences!!.getBoolean("OnEnterpriseAppForegrounded", false)
            return OnEnterpriseAppForegrounded
        }
        set(onforeground) {
            appSharedPreferencesEditor!!.putBoolean("OnEnterpriseAppForegrounded", onforeground)
            appSharedPreferencesEditor!!.commit()
        }

    /**
     * An unset value reads as the string "0", not an empty string, so an emptiness check does not
     * detect it.
     */
    var userNumberLock : String?
        get() {
            UserNumberLock = appSharedPreferences!!.getString("UserNumberLock", "0")
            return UserNumberLock
        }
        set(usernumberlock) {
            appSharedPreferencesEditor!!.putString("UserNumberLock", usernumberlock)
            appSharedPreferencesEditor!!.commit()
        }

    var currentChatKey : String?
        get() {
            currenChat_Key = appSharedPreferences!!.getString("currentChatKey", "")
            return currenChat_Key
        }
        set(chatKey) {
            appSharedPreferencesEditor!!.putString("currentChatKey", chatKey)
            appSharedPreferencesEditor!!.commit()
        }


    /**
     * These overrides are this instance's registered callbacks; each only logs the activity's
     * localClassName under its own tag.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("EnterpriseActivity_6",activity.localClassName+" - onActivityCreated")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("EnterpriseActivity_2",activity.localClassName+" - onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("EnterpriseActivity_7","{"+activity.localClassName+" - onActivityResumed")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("EnterpriseActivity_1",activity.localClassName+ " - onActivityPaused")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("EnterpriseActivity_5",activity.localClassName+ " - onActivityStopped")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d("EnterpriseActivity_4",activity.localClassName+ " - onActivitySaveInstanceState")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("EnterpriseActivity_3",activity.localClassName+ " - onActivityDestroyed")
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP after the last started activity stops, with a short
     * delay so that configuration changes are not counted as backgrounding.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    open fun onAppBackgrounded() {
        Log.d("EnterpriseActivity_L1","APP BACKGROUNDED")
        onEnterpriseAppForegrounded=false
    }
    /**
     * ON_START arrives when the first activity starts, both at launch and on each return from the
     * background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    open fun onAppForegrounded() {

         Log.d("EnterpriseActivity_L2","APP FOREGROUNDED")
        onEnterpriseAppForegrounded=true
        // The top activity of the most recent task gives the fallback name, which is a fully
        // qualified class name; the resumed-activity path below gives a simple name, which is why
        // the comparison lists both forms.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val taskList = manager.getRunningTasks(1)
        val componentInfo = taskList[0].topActivity
        var activityName = componentInfo!!.className

        // activeActivity is cleared on pause and set again only on resume, which follows ON_START,
        // so on a return from the background it is usually null here and the task-based name is
        // kept.
        val currentActivity = PeltaRaXApplication.instance.activeActivity
        if (currentActivity != null)
            activityName = currentActivity!!::class.java.simpleName


        // Three empty branches skip the lock, checked in order: the current activity is one of the
        // four listed in either name form, touchId and numberLock are both false, or no user is
        // logged in. Otherwise AppLockMain starts. For example, with touchId true, numberLock
        // false and isUserLogin true, FileCabinetMain on top opens nothing, while any unlisted
        // activity opens the lock.
        if(activityName.equals("com.talriria.enterprise.activities.Splash") ||
            activityName.equals("com.talriria.enterprise.activities.ChatActivityPage") ||
            activityName.equals("com.talriria.enterprise.activities.FileCabinetMain") ||
            activityName.equals("com.talriria.enterprise.activities.FileCabinetSub") ||
            activityName.equals("Splash") ||
            activityName.equals("ChatActivityPage") ||
            activityName.equals("FileCabinetMain") ||
            activityName.equals("FileCabinetSub")
            ){

        }else if((!touchId && !numberLock)){

        }else if(!isUserLogin){

        }else {
            // NEW_TASK is required because this starts from the application context, which has no
            // task of its own. SINGLE_TOP with CLEAR_TOP reuses an existing AppLockMain and
            // removes the activities above it instead of stacking another copy.
            val lockIntent = Intent(applicationContext, AppLockMain::class.java)
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            lockIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(lockIntent)
        }

    }

    /**
     * Companion fields are process-wide; instance, appContext and appSharedPreferences are only
     * set once onCreate runs, and the lateinit fields throw if read earlier.
     */
    companion object {

      lateinit var instance : PeltaRaXApplication
      lateinit var imageLoader : ImageLoader
      private var appSharedPreferences : SharedPreferences? = null


        /**
         * Default options given to the loader configuration. grey_bg shows while loading, for an
         * empty URI and on failure. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888,
         * halving bitmap memory but dropping alpha.
         */
        var options= DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.grey_bg)
            .showImageForEmptyUri(R.drawable.grey_bg)
            .showImageOnFail(R.drawable.grey_bg)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build()
        /**
         * Same caching and decoding settings without placeholders or a view reset, so the view
         * keeps its current content until the image arrives.
         */
        var no_bg = DisplayImageOptions.Builder()
            .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
            .cacheOnDisk(true).build()

        /**
         * resetViewBeforeLoading clears the view before each load, so a reused view does not
         * briefly show its previous image.
         */
        var profile_pic_options = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_profile)
            .showImageForEmptyUri(R.drawable.ic_profile)
            .showImageOnFail(R.drawable.ic_profile)
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .resetViewBeforeLoading(true)
            .build()
        /**
         * Built with exactly the same settings as profile_pic_options, including the ic_profile
         * placeholder.
         */
        var file_pic_options = DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_profile)
            .showImageForEmptyUri(R.drawable.ic_profile)
            .showImageOnFail(R.drawable.ic_profile)
            .considerExifParams(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .resetViewBeforeLoading(true)
            .build()

        var defaultSubscribeScheduler: Scheduler? = null

        /**
         * Stores Schedulers.io() on the first call and returns the stored scheduler afterwards;
         * because the field is a public var, assigning it first makes this return another
         * scheduler.
         */
        fun defaultSubscribeScheduler(): Scheduler {
            if (defaultSubscribeScheduler == null) {
                defaultSubscribeScheduler = Schedulers.io()
            }
            return defaultSubscribeScheduler!!
        }

        /**
         * The setter is private and only onCreate assigns the application context, so the value
         * stays null until then.
         */
        var appContext: Context? = null
            private set
    }

}
