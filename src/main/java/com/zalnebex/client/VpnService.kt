/*
 * Runs an Android VPN service that hosts a sing-box instance through libbox, and is also the
 * PlatformInterface that sing-box calls back into for the tun device, socket protection, interface
 * lists and connection owners. A start intent puts the service in the foreground. A worker thread
 * then optionally records the external IP and posts startSingBoxInternal to the main thread, which
 * loads a config from MainActivity or the preference cache, patches its tun inbound, and creates
 * and starts BoxService under serviceLock. Once sing-box is running, three background threads poll
 * the local Clash API for traffic totals and ask a status endpoint whether the connection is live;
 * each thread exits when isRunning turns false or a restart swaps boxService for a new instance.
 * Running, connecting and external-IP state are written to shared preferences and reported to
 * MainActivity. Stop, restart and onDestroy each close boxService under the lock and then close
 * the tun descriptor.
 */
package com.zalnebex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extends the platform VpnService for tun creation and socket protection, and implements libbox's
 * PlatformInterface, so this one instance is both the Android service and the callback object
 * passed as this@VpnService to Libbox.newService.
 */
class VpnService : android.net.VpnService(), PlatformInterface {
    
    /**
     * The action strings are matched in onStartCommand and are also set on the notification
     * buttons' broadcasts to StopVpnReceiver; the preference keys name entries in the PREFS_NAME
     * file, which is opened with MODE_PRIVATE.
     */
    companion object {
        private const val TAG = "ZalnebexVpnService"
        const val ACTION_STOP_VPN = "com.zalnebex.client.STOP_IMGUI_VPN"
        const val ACTION_RESTART_VPN = "com.zalnebex.client.RESTART_IMGUI_VPN"
        private const val CHANNEL_ID = "ZALNEBEX_VPN_SERVICE"
        private const val NOTIFICATION_ID = 1
        private const val PREFS_NAME = "zalnebex"
        private const val PREF_CACHED_CONFIG = "cached_config"
        private const val PREF_VPN_RUNNING = "vpn_running"
        private const val PREF_VPN_CONNECTING = "vpn_connecting"
        private const val PREF_EXTERNAL_IP = "external_ip"
        private const val CLIENT_VERSION = "v3.5.0"
        // The provider's API base address; the system property zalnebex.api points it elsewhere.
        private val API_BASE: String get() = System.getProperty("zalnebex.api", "https://api.vpn-status.example")
        /**
         * These getters recompute on every access, so a change to the zalnebex.api property takes
         * effect on the next status or IP request without restarting the service.
         */
        private val STATUS_URL_BASE: String get() = "$API_BASE/api350/status.php"
        private val GETIP_URL: String get() = "$API_BASE/api350/getip.php"
    }
    
    /**
     * Volatile because the polling and status threads compare it by identity with the instance
     * they captured at launch, while stop, restart and onDestroy replace or clear it.
     */
    @Volatile
    private var boxService: BoxService? = null
    /**
     * Guards creation, start and close of boxService so that none of them can interleave with
     * another.
     */
    private val serviceLock = Object()
    /**
     * Holds the tun descriptor returned by establish() in openTun; it stays open while sing-box
     * uses the fd number and is closed on stop, restart and destroy.
     */
    private var pfd: ParcelFileDescriptor? = null
    /**
     * Every background loop reads this as its keep-going condition; it is written only through
     * setRunning.
     */
    @Volatile
    private var isRunning = false
    
    // Прокси (sing-box) трафик
    private val trafficProxyUp = AtomicLong(0)
    /**
     * Running byte totals for tunnelled traffic since the last reset in startTrafficPolling; the
     * polling thread sets them and any thread can read them through the total getters.
     */
    private val trafficProxyDown = AtomicLong(0)
    
    // Прямой трафик (обход) — из Clash API /connections (chain=DIRECT)
    private val trafficDirectUp = AtomicLong(0)
    /**
     * The same totals for connections that the poller classifies as direct.
     */
    private val trafficDirectDown = AtomicLong(0)
    
    /**
     * Byte deltas over the latest notification window of at least 2000 ms; the polling thread
     * writes them and the getCurrent*Speed helpers halve them to give bytes per second.
     */
    private var lastProxyUp = 0L
    private var lastProxyDown = 0L
    private var lastDirectUp = 0L
    private var lastDirectDown = 0L
    
    /**
     * Wall-clock time of the last window boundary; it is set when polling starts, so the first
     * notification update comes no earlier than 2000 ms later.
     */
    private var lastTrafficUpdate = 0L
    
    /**
     * Builds the foreground notification from the current speed fields, so each call shows the
     * latest window; updateNotification calls it about every two seconds while polling runs.
     */
    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; Android 12 and later require a mutability
        // flag on every PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_IMMUTABLE
        )
        
        // PendingIntent для Stop через BroadcastReceiver
        val stopReceiverIntent = Intent(this, StopVpnReceiver::class.java).setAction(ACTION_STOP_VPN)
        // Request codes 1001 and 1002, together with the different actions, keep the stop and
        // restart broadcasts as separate PendingIntents; FLAG_UPDATE_CURRENT refreshes an existing
        // one instead of creating a duplicate.
        val stopPendingIntent = PendingIntent.getBroadcast(
            this,
            1001,
            stopReceiverIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // PendingIntent для Restart через BroadcastReceiver
        val restartIntent = Intent(this, StopVpnReceiver::class.java).setAction(ACTION_RESTART_VPN)
        val restartPendingIntent = PendingIntent.getBroadcast(
            this,
            1002,
            restartIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Two lines of text: tunnelled speeds first, then direct speeds, each formatted by
        // formatSpeed from the last window.
        val contentText = "внутрь •  ${formatSpeed(getCurrentProxyUpSpeed())} ↑  ${formatSpeed(getCurrentProxyDownSpeed())} ↓\n" +
            "прямо •  ${formatSpeed(getCurrentDirectUpSpeed())} ↑  ${formatSpeed(getCurrentDirectDownSpeed())} ↓"

        // The notification is ongoing, alert-once and has no defaults, so the frequent re-posts
        // from updateNotification replace it silently.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.note)
            .setContentTitle("Колибри")
            .setContentText(contentText)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setDefaults(0)
            .addAction(0, "Остановить", stopPendingIntent)
            .addAction(0, "Перезапуск", restartPendingIntent)
            .build()
    }
    
    /**
     * Does nothing beyond the base class; all setup happens per start command.
     */
    override fun onCreate() {
        super.onCreate()
    }
    
    /**
     * Entry point for every start intent. Stop and restart actions are sent to their handlers and
     * return at once; any other intent, including a null one, starts the foreground service and
     * then sing-box.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP_VPN) {
            stopVpn()
            return START_NOT_STICKY
        }
        
        if (intent?.action == ACTION_RESTART_VPN) {
            restartVpn()
            return START_NOT_STICKY
        }
        
        // Every failure in this path is swallowed, so the method reaches START_NOT_STICKY whatever
        // happens.
        try {
            createNotificationChannel()
            val initialNotification = createNotification()
            
            try {
                // Обязательно вызвать в течение 5 секунд после startForegroundService()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // On API 34 and later the foreground service type must be passed, and it must
                    // be one that the manifest declares for this service, or the call throws.
                    startForeground(NOTIFICATION_ID, initialNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, initialNotification)
                }
            } catch (e: Exception) {
                // Retries without a type when the typed call throws; a second failure is ignored
                // and startup continues.
                try {
                    startForeground(NOTIFICATION_ID, initialNotification)
                } catch (e2: Exception) {
                }
            }
            
            try {
                // Gives MainActivity a weak handle to this instance, so MainActivity can reach the
                // service without keeping it from being collected.
                MainActivity.lastVpnServiceRef = WeakReference(this)
            } catch (e: Throwable) {
            }
            
            // Skips a second sing-box start when a start intent arrives while one is already
            // running.
            if (!isRunning) {
                startSingBox()
            }
        } catch (e: Exception) {
        }
        
        // With START_NOT_STICKY, the system does not recreate the service on its own after the
        // process is killed.
        return START_NOT_STICKY
    }
    
    /**
     * Tears down sing-box and the tun descriptor but keeps the service and its foreground
     * notification, then starts over through startSingBox.
     */
    private fun restartVpn() {
        try {
            // Останавливаем только sing-box, сервис остается живым
            synchronized(serviceLock) {
                boxService?.let {
                    it.close()
                    boxService = null
                }
            }
            
            pfd?.let {
                it.close()
                pfd = null
            }
            
            // Clearing isRunning ends the previous start's polling and status threads; setRunning
            // also resets the connecting flag, which startSingBoxInternal sets again.
            setRunning(false)
            
            // Обновляем уведомление и запускаем sing-box заново
            try {
                // Calling startForeground again with the same id replaces the notification's
                // content, so the speed lines are refreshed from the last window.
                createNotificationChannel()
                val initialNotification = createNotification()
                
                // Обновляем уведомление
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, initialNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, initialNotification)
                }
            } catch (e: Exception) {
                // Игнорируем ошибки обновления уведомления
            }
            
            // Запускаем sing-box заново
            startSingBox()
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Full shutdown: sing-box, the tun descriptor and the state flags are cleared, then the
     * foreground is removed and stopSelf is called. startSingBoxInternal also calls this on every
     * startup failure.
     */
    private fun stopVpn() {
        
        try {
            synchronized(serviceLock) {
                boxService?.let {
                    it.close()
                    boxService = null
                }
            }
            
            pfd?.let {
                it.close()
                pfd = null
            }
            
            setRunning(false)
            setConnecting(false)
            
            // Passing true also removes the notification.
            stopForeground(true)
            stopSelf()
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * The base VpnService returns its binder only for the VpnService.SERVICE_INTERFACE action, so
     * binding is left to it.
     */
    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }
    
    /**
     * Channels exist only from API 26. Creating a channel that already exists with the same id
     * keeps the user's settings, so this is safe to call on every start and restart.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with sound, vibration, lights and badge turned off, to suit a
            // notification that is updated often.
            val channel = NotificationChannel(CHANNEL_ID, "Колибри", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                enableVibration(false)
                enableLights(false)
                setSound(null, null)
            }
            val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    /**
     * Moves the preflight off the calling thread because it makes blocking HTTP requests, which
     * Android rejects on the main thread.
     */
    private fun startSingBox() {
        try {
            // Запускаем preflight в отдельном потоке, чтобы не блокировать главный поток
            Thread {
                singBoxPreflight()
            }.start()
        } catch (e: Exception) {
        }
    }
    
    /**
     * При необходимости получает и сохраняет внешний IP до старта sing-box,
     * затем запускает sing-box в главном потоке.
     */
    private fun singBoxPreflight() {
        // Both the normal path and the catch post startSingBoxInternal, so a failed IP fetch
        // delays sing-box but does not stop it from starting.
        try {
            // Если проверить флаг не удалось, IP всё равно запрашиваем
            val fetchBeforeSingbox = try {
                MainActivity.imguiFetchExternalIpBeforeSingbox()
            } catch (e: Exception) {
                1
            }
            
            if (fetchBeforeSingbox != 0) {
                // fetchExternalIp can block for up to 10 s to connect plus 10 s to read before
                // sing-box starts; an empty result leaves any previously saved IP in place.
                val ip = fetchExternalIp()
                
                if (ip.isNotEmpty()) {
                    saveExternalIp(ip)
                }
            }
            
            // Запускаем sing-box в главном потоке
            Handler(Looper.getMainLooper()).post {
                // startSingBoxInternal runs on the main looper, the same thread as onStartCommand,
                // so its body cannot interleave with the handling of stop or restart intents.
                startSingBoxInternal()
            }
        } catch (e: Exception) {
            // продолжаем в любом случае
            Handler(Looper.getMainLooper()).post {
                startSingBoxInternal()
            }
        }
    }
    
    /**
     * Steps run in a fixed order: the connecting flag is set, libbox is set up and its memory
     * limit applied before newService, the config is chosen and patched, and only after a
     * successful start are the running flag and background threads set up.
     */
    private fun startSingBoxInternal() {
        try {
            setConnecting(true)
            setupLibbox()
            Libbox.setMemoryLimit(true)
            startNetworkMonitoring()
            val configContent = getConfig()
            val modifiedConfig = addPackageRulesToConfig(configContent)
            // The length test uses the unpatched config. A config over 150 characters is cached in
            // its patched form, which addPackageRulesToConfig can process again with the same
            // result, because it rebuilds include_package from the same rules.
            if (configContent.length > 150) {
                cacheConfig(modifiedConfig)
            }
            // Creation and start happen under serviceLock, so a concurrent stop or restart cannot
            // close a half-built service. A null result or a failed start() leaves boxService null
            // and stops the service, as any other startup failure below does.
            synchronized(serviceLock) {
                boxService = Libbox.newService(modifiedConfig, this@VpnService)
                if (boxService == null) { stopVpn(); return }
                try { boxService?.start() } catch (e: Exception) { boxService = null; stopVpn(); return }
            }
            // Running is set first: the polling thread's loop ends as soon as it sees it false.
            setRunning(true)
            // All three threads capture the current boxService, so each one must be launched after
            // it is assigned.
            startTrafficPolling()
            startDirectConnectivityCheck()
            startConnectionStatusCheck()
            // Applies speed settings from MainActivity on a separate thread and ignores any
            // failure.
            Thread {
                try {
                    MainActivity.imguiFetchAndApplySpeedSettings()
                } catch (e: Exception) {
                }
            }.start()
        } catch (e: Exception) {
            // No config, or sing-box could not be created: leave the foreground and tell the UI.
            stopVpn()
        }
    }
    
    /**
     * apply() writes asynchronously: readers in the same process see the value at once, while the
     * disk write completes later.
     */
    private fun saveExternalIp(ip: String) {
        try {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(PREF_EXTERNAL_IP, ip)
                .apply()
        } catch (e: Exception) {
        }
    }
    
    /**
     * Points libbox at the app's files, external files and cache directories. When external
     * storage is unavailable, it returns without calling Libbox.setup.
     */
    private fun setupLibbox() {
        try {
            val baseDir = filesDir
            baseDir.mkdirs()
            
            val workingDir = getExternalFilesDir(null)
            if (workingDir == null) {
                return
            }
            workingDir.mkdirs()
            
            val tempDir = cacheDir
            tempDir.mkdirs()
            
            val setupOptions = SetupOptions()
            setupOptions.setBasePath(baseDir.path)
            setupOptions.setWorkingPath(workingDir.path)
            setupOptions.setTempPath(tempDir.path)
            setupOptions.setFixAndroidStack(true)
            Libbox.setup(setupOptions)
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * Looks up the active network's interface and its index; it returns silently when there is no
     * active network or its link properties are null.
     */
    private fun startNetworkMonitoring() {
        try {
            val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork
            if (network != null) {
                val linkProperties = connectivityManager.getLinkProperties(network)
                linkProperties?.let {
                    val interfaceName = it.interfaceName
                    val networkInterface = java.net.NetworkInterface.getByName(interfaceName)
                    networkInterface?.index
                }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Prefers the live config from MainActivity when it is longer than 150 characters; a shorter
     * config or a failed call falls through to the cache. Example: a 100-character live config
     * with a 5,000-character cached config starts from the cache.
     */
    private fun getConfig(): String {
        // Сначала пытаемся получить конфиг через ImGui
        try {
            var config = MainActivity.imguiGetDefaultConfigForAndroid()
            if (config != null && config.isNotEmpty() && config.length > 150) {
                return config
            }
        } catch (e: Exception) {
        }
        
        // Иначе используем кешированную конфигурацию
        val cachedConfig = getCachedConfig()
        val remoteConfigText = if (cachedConfig.isNotEmpty() && cachedConfig.length > 0) {
            cachedConfig
        } else {
            ""
        }
        
        // This throws when there is neither a live nor a cached config. startSingBoxInternal
        // catches it and stops the service before creating BoxService, so the tunnel never opens.
        if (remoteConfigText.isEmpty()) {
            // Без конфигурации запуск невозможен
            throw IllegalStateException("Cannot start VPN without config. Please open the app first to initialize config.")
        }
        
        return remoteConfigText
    }
    
    /**
     * Collects every non-blank package_name from route.rules and writes that set as
     * include_package on the first tun inbound, replacing any earlier list, so that openTun allows
     * only those apps, plus this one, into the tunnel.
     */
    private fun addPackageRulesToConfig(configContent: String): String {
        return try {
            val config = JSONObject(configContent)
            // mutableSetOf keeps insertion order. Example: rules [{package_name:[a.b, c.d]},
            // {package_name:[a.b]}] yield [a.b, c.d], with the duplicate dropped and first-seen
            // order kept.
            val packagesToDirect = mutableSetOf<String>()
            if (config.has("route")) {
                val route = config.getJSONObject("route")
                if (route.has("rules")) {
                    val rules = route.getJSONArray("rules")
                    for (i in 0 until rules.length()) {
                        val rule = rules.getJSONObject(i)
                        if (rule.has("package_name")) {
                            // getJSONArray throws when package_name is a single string rather than
                            // an array; the catch then returns the config unchanged.
                            val packageNameArray = rule.getJSONArray("package_name")
                            for (j in 0 until packageNameArray.length()) {
                                val packageName = packageNameArray.getString(j)
                                if (packageName.isNotBlank()) {
                                    packagesToDirect.add(packageName)
                                }
                            }
                        }
                    }
                }
            }
            // When no rule names a package, the inbounds are left as they were.
            if (packagesToDirect.isNotEmpty()) {
                val inbounds = if (config.has("inbounds")) {
                    config.getJSONArray("inbounds")
                } else {
                    // Adds an empty inbounds array when none exists; with no tun inbound in it,
                    // the loop below finds nothing to patch.
                    JSONArray().also { config.put("inbounds", it) }
                }
                for (i in 0 until inbounds.length()) {
                    val inbound = inbounds.getJSONObject(i)
                    if (inbound.has("type") && inbound.getString("type") == "tun") {
                        val includePackageArray = JSONArray()
                        for (packageName in packagesToDirect) {
                            includePackageArray.put(packageName)
                        }
                        inbound.put("include_package", includePackageArray)
                        // Only the first tun inbound is patched.
                        break
                    }
                }
            }
            config.toString()
        } catch (e: Exception) {
            // Any parse error returns the input string as given.
            configContent
        }
    }
    
    /**
     * Reads package names from customapps in settings.kb3 under filesDir. Items may be plain
     * strings or objects with a package field; other items and blank names are skipped, and a read
     * or parse error returns whatever was gathered before it.
     */
    private fun loadSelectedPackagesFromSettings(): Set<String> {
        val selectedPackages = LinkedHashSet<String>()
        try {
            val file = File(filesDir, "settings.kb3")
            if (!file.exists()) {
                return emptySet()
            }
            val content = InputStreamReader(FileInputStream(file), Charset.forName("UTF-8")).use { it.readText() }
            if (content.isEmpty()) {
                return emptySet()
            }
            val settings = JSONObject(content)
            if (!settings.has("customapps")) {
                return emptySet()
            }
            val customApps = settings.optJSONArray("customapps") ?: return emptySet()
            for (i in 0 until customApps.length()) {
                // Элемент — либо имя пакета, либо объект с полем "package"
                val packageName = when (val item = customApps.get(i)) {
                    is String -> item
                    is JSONObject -> item.optString("package", "")
                    else -> continue
                }
                if (packageName.isBlank()) {
                    continue
                }
                selectedPackages.add(packageName)
            }
            return selectedPackages
        } catch (e: Throwable) {
            return selectedPackages
        }
    }
    
    /**
     * Returns an empty string when nothing is cached or the read fails, and getConfig treats that
     * as having no config.
     */
    private fun getCachedConfig(): String {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            return prefs.getString(PREF_CACHED_CONFIG, "") ?: ""
        } catch (e: Exception) {
            return ""
        }
    }
    
    private fun cacheConfig(configContent: String) {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            prefs.edit().putString(PREF_CACHED_CONFIG, configContent).apply()
        } catch (e: Exception) {
        }
    }
    
    /**
     * Resets the totals and window state, then starts a thread that polls the local Clash API
     * /connections endpoint and adds each connection's new bytes to either the direct or the
     * tunnelled totals.
     */
    private fun startTrafficPolling() {
        trafficProxyUp.set(0)
        trafficProxyDown.set(0)
        trafficDirectUp.set(0)
        trafficDirectDown.set(0)
        lastTrafficUpdate = System.currentTimeMillis()
        lastProxyUp = 0
        lastProxyDown = 0
        lastDirectUp = 0
        lastDirectDown = 0
        
        // Loopback port 9090; when nothing answers there, every poll fails and the totals stay at
        // 0.
        val client = URL("http://127.0.0.1:9090/connections")
        // Totals at the last window boundary, used to compute each window's delta.
        var prevProxyUp = 0L
        var prevProxyDown = 0L
        var prevDirectUp = 0L
        var prevDirectDown = 0L
        // Накопленные суммы за всё время опроса
        var sumProxyUp = 0L
        var sumProxyDown = 0L
        var sumDirectUp = 0L
        var sumDirectDown = 0L
        // Last cumulative (upload, download) pair per connection id, used to turn cumulative
        // counters into per-poll increments.
        val prevById = ConcurrentHashMap<String, Pair<Long, Long>>()
        // Captured so that the thread stops once a restart assigns a new BoxService.
        val owner = boxService
        Thread {
            // The loop runs once per second plus request time, with up to 1500 ms to connect and
            // 2000 ms to read. It exits after setRunning(false) or once a restart has replaced its
            // sing-box, and any parse or network error skips just that poll.
            while (isRunning && boxService === owner) {
                try {
                    val conn = client.openConnection() as HttpURLConnection
                    // Short timeouts stop a single stalled request from holding up the loop for
                    // long.
                    conn.connectTimeout = 1500
                    conn.readTimeout = 2000
                    conn.requestMethod = "GET"
                    // An HTTP error status throws here and lands in the catch, which skips this
                    // poll.
                    val body = conn.inputStream.bufferedReader(Charset.forName("UTF-8")).use { it.readText() }
                    conn.disconnect()
                    val json = JSONObject(body)
                    // A body without a connections array counts as zero connections.
                    val connections = json.optJSONArray("connections") ?: JSONArray()
                    // Case-insensitive match on outbound names and types. Example: "Direct-Out"
                    // lowercases to "direct-out" and matches, while "proxy-direct" does not.
                    fun isDirectField(value: String): Boolean {
                        val v = value.lowercase(Locale.ROOT)
                        return v == "direct" || v == "freedom" || v.startsWith("direct-") || v == "direct_out" || v == "direct-out" || v == "directout"
                    }
                    // Ids absent from this poll belong to closed connections and are dropped below.
                    val seenIds = HashSet<String>()
                    for (i in 0 until connections.length()) {
                        val entry = connections.optJSONObject(i) ?: continue
                        // When both Uplink and Downlink are present, they are added unchanged as
                        // this poll's increment; Long.MIN_VALUE marks a missing field.
                        var upload = entry.optLong("Uplink", Long.MIN_VALUE)
                        var download = entry.optLong("Downlink", Long.MIN_VALUE)
                        if (upload == Long.MIN_VALUE || download == Long.MIN_VALUE) {
                            // Счётчики нарастающим итогом: считаем приращение относительно прошлого опроса
                            val upTot = entry.optLong("UplinkTotal", Long.MIN_VALUE)
                            val downTot = entry.optLong("DownlinkTotal", Long.MIN_VALUE)
                            if (upTot != Long.MIN_VALUE && downTot != Long.MIN_VALUE) {
                                // A connection without an ID is keyed by Source->Destination, so
                                // two such connections with the same endpoints share one entry.
                                val id = entry.optString("ID", entry.optString("Source", "") + "->" + entry.optString("Destination", ""))
                                val prev = prevById[id]
                                // The first sighting counts the whole total; later polls count
                                // only the growth, clamped at 0 if the counter went down. Example:
                                // totals of 1000 and then 1500 on one id add 1000 and then 500.
                                val dUp = if (prev == null) upTot else max(0L, upTot - prev.first)
                                val dDown = if (prev == null) downTot else max(0L, downTot - prev.second)
                                upload = dUp
                                download = dDown
                                prevById[id] = Pair(upTot, downTot)
                                seenIds.add(id)
                            } else {
                                // Fallback for lower-case field names: missing counters read as 0,
                                // and the id falls back to source->destination.
                                val up2 = entry.optLong("upload", 0L)
                                val down2 = entry.optLong("download", 0L)
                                val id = entry.optString("id", entry.optString("source", "") + "->" + entry.optString("destination", ""))
                                val prev = prevById[id]
                                val dUp2 = if (prev == null) up2 else max(0L, up2 - prev.first)
                                val dDown2 = if (prev == null) down2 else max(0L, down2 - prev.second)
                                upload = dUp2
                                download = dDown2
                                prevById[id] = Pair(up2, down2)
                                seenIds.add(id)
                            }
                        }
                        // A connection is direct if its outbound type, its outbound name or any
                        // chain entry matches isDirectField; every other connection counts as
                        // tunnelled.
                        val outboundType = entry.optString("OutboundType", entry.optString("outboundType", ""))
                        val outbound = entry.optString("Outbound", entry.optString("outbound", ""))
                        var chainsArr = entry.optJSONArray("ChainList")
                        if (chainsArr == null) chainsArr = entry.optJSONArray("chains")
                        var isDirect = isDirectField(outboundType) || isDirectField(outbound)
                        if (!isDirect && chainsArr != null) {
                            for (ci in 0 until chainsArr.length()) {
                                val ch = chainsArr.optString(ci, "")
                                if (isDirectField(ch)) { isDirect = true; break }
                            }
                        }
                        if (isDirect) {
                            // Negative increments are clamped to 0, so the totals only grow
                            // between resets.
                            sumDirectUp += max(0L, upload)
                            sumDirectDown += max(0L, download)
                        } else {
                            sumProxyUp += max(0L, upload)
                            sumProxyDown += max(0L, download)
                        }
                    }
                    // Because closed ids are forgotten, an id that reappears later is counted
                    // again from its full total.
                    prevById.keys.retainAll(seenIds)
                    // Totals are published on every poll, so the total getters stay about a second
                    // fresh while speeds change only once per window.
                    trafficProxyUp.set(sumProxyUp)
                    trafficProxyDown.set(sumProxyDown)
                    trafficDirectUp.set(sumDirectUp)
                    trafficDirectDown.set(sumDirectDown)
                    
                    val now = System.currentTimeMillis()
                    // Window close: the deltas since the last boundary feed the speed getters.
                    // Example: sumProxyUp of 300000 now and 100000 at the last boundary gives
                    // lastProxyUp of 200000, shown as 97.7 KB/s.
                    if (now - lastTrafficUpdate >= 2000) {
                        lastTrafficUpdate = now
                        lastProxyUp = sumProxyUp - prevProxyUp
                        lastProxyDown = sumProxyDown - prevProxyDown
                        lastDirectUp = sumDirectUp - prevDirectUp
                        lastDirectDown = sumDirectDown - prevDirectDown
                        prevProxyUp = sumProxyUp
                        prevProxyDown = sumProxyDown
                        prevDirectUp = sumDirectUp
                        prevDirectDown = sumDirectDown
                        // updateNotification runs on this polling thread.
                        updateNotification()
                    }
                } catch (e: Throwable) {
                }
                try {
                    Thread.sleep(1000)
                } catch (e: Throwable) {
                }
            }
        }.start()
    }
    
    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches PB/s, then shows 0, 1 or 2
     * decimals for values of at least 100, at least 10, or below 10. Example: 1536000 becomes 1500
     * KB/s, then 1.46 MB/s. String.format uses the default locale, so the decimal separator can be
     * a comma.
     */
    private fun formatSpeed(speedBytesPerSec: Double): String {
        val units = arrayOf("B/s", "KB/s", "MB/s", "GB/s", "TB/s", "PB/s")
        var value = speedBytesPerSec
        var unitIndex = 0
        
        while (value >= 1024.0 && unitIndex < units.size - 1) {
            value /= 1024.0
            unitIndex++
        }
        
        val formatted = when {
            value >= 100 -> String.format("%.0f %s", value, units[unitIndex])
            value >= 10 -> String.format("%.1f %s", value, units[unitIndex])
            else -> String.format("%.2f %s", value, units[unitIndex])
        }
        return formatted
    }
    
    /**
     * Halves the last window's byte delta, treating the window as two seconds; max clamps any
     * negative value to 0.
     */
    private fun getCurrentProxyUpSpeed(): Double = max(0.0, lastProxyUp / 2.0)
    private fun getCurrentProxyDownSpeed(): Double = max(0.0, lastProxyDown / 2.0)
    private fun getCurrentDirectUpSpeed(): Double = max(0.0, lastDirectUp / 2.0)
    private fun getCurrentDirectDownSpeed(): Double = max(0.0, lastDirectDown / 2.0)
    
    /**
     * Re-posts under NOTIFICATION_ID, replacing the foreground notification in place; failures are
     * ignored.
     */
    private fun updateNotification() {
        try {
            val notification = createNotification()
            val notificationManager = getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
        }
    }
    
    // Геттеры для общего трафика (прокси + прямой)
    fun getProxyUpTotal(): Long = trafficProxyUp.get()
    /**
     * Reads from the atomics, so any thread gets the last published total; after a restart they
     * return 0 until the first poll.
     */
    fun getProxyDownTotal(): Long = trafficProxyDown.get()
    fun getDirectUpTotal(): Long = trafficDirectUp.get()
    fun getDirectDownTotal(): Long = trafficDirectDown.get()
    
    /**
     * Closes sing-box under the lock and then the tun descriptor, each in its own try so that a
     * failure in one does not skip the other, and clears the running state last.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            synchronized(serviceLock) {
                boxService?.let {
                    it.close()
                    boxService = null
                }
            }
        } catch (e: Exception) {
        }
        
        try {
            pfd?.let {
                it.close()
                pfd = null
            }
        } catch (e: Exception) {
        }
        
        setRunning(false)
    }
    
    /**
     * The only writer of isRunning. It is stored before the preference write, so background loops
     * see the change even if preferences throw, and notifyServiceState runs after the try, so it
     * is called even then.
     */
    private fun setRunning(running: Boolean) {
        try {
            isRunning = running
            
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            prefs.edit().putBoolean(PREF_VPN_RUNNING, running).apply()
            
            if (!running) {
                // Stopping also clears connecting, so stop and restart leave no stale connecting
                // flag behind.
                prefs.edit().putBoolean(PREF_VPN_CONNECTING, false).apply()
            }
        } catch (e: Exception) {
        }
        
        MainActivity.notifyServiceState(running)
    }
    
    /**
     * Only stores the flag; unlike setRunning, it does not notify MainActivity.
     */
    private fun setConnecting(connecting: Boolean) {
        try {
            val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            prefs.edit().putBoolean(PREF_VPN_CONNECTING, connecting).apply()
        } catch (e: Exception) {
        }
    }
    
    /**
     * The IP-fetch stage makes up to 10 attempts spaced 1 s apart and gives up while running is
     * false. Without an IP, the thread ends with no status change. The checks end once a restart
     * has replaced this start's sing-box.
     */
    private fun startDirectConnectivityCheck() {
        // Captured so that the status loop ends once a restart replaces sing-box.
        val owner = boxService
        Thread {
            try {
                // Reuses an IP saved by the preflight or an earlier start, which skips the fetch.
                var externalIp = getSavedExternalIp()
                
                if (externalIp.isEmpty()) {
                    // Пробуем получить IP несколько раз, так как он нужен для checkConnectivityStatus
                    var ipRetries = 0
                    while (externalIp.isEmpty() && isRunning && ipRetries < 10) {
                        try {
                            // The sleep comes before each attempt, so the first fetch waits 1 s;
                            // with 10 s timeouts, a full run of 10 attempts can take up to about
                            // 210 s.
                            Thread.sleep(1000)
                            externalIp = fetchExternalIp()
                            if (externalIp.isNotEmpty()) {
                                saveExternalIp(externalIp)
                                break
                            }
                        } catch (e: Exception) {
                        }
                        ipRetries++
                    }
                    
                    if (externalIp.isEmpty()) {
                        return@Thread
                    }
                }
                
                // Waits 5 s before the first check so the tunnel has time to come up.
                Thread.sleep(5000)
                
                var checksCount = 0
                var connected = false
                val startTime = System.currentTimeMillis()
                
                // At most 60 checks, each 500 ms apart plus the request time.
                while (isRunning && boxService === owner && checksCount < 60 && !connected) {
                    try {
                        // A server answer of 1 marks the connection as up.
                        val isConnected = checkConnectivityStatus(externalIp)
                        if (isConnected) {
                            connected = true
                            setConnecting(false)
                            try {
                                MainActivity.imguiSetConnected(true)
                            } catch (e: Exception) {
                            }
                            break
                        }
                        
                        // Если не подключились за 20 секунд и достигли минимум 10 попыток, 
                        // устанавливаем состояние как подключено
                        if (!connected && (System.currentTimeMillis() - startTime >= 20000) && checksCount >= 10) {
                            setConnecting(false)
                            try {
                                MainActivity.imguiSetConnected(true)
                            } catch (e: Exception) {
                            }
                            break
                        }
                    } catch (e: Exception) {
                    }
                    
                    checksCount++
                    Thread.sleep(500)
                }
                
                // If all 60 checks fail, the connection is still marked up once 20 s have passed;
                // otherwise the connecting flag stays set.
                if (!connected && checksCount >= 60) {
                    if (System.currentTimeMillis() - startTime >= 20000) {
                        setConnecting(false)
                        try {
                            MainActivity.imguiSetConnected(true)
                        } catch (e: Exception) {
                        }
                    }
                }
                
            } catch (e: Exception) {
            }
        }.start()
    }
    
    /**
     * This runs alongside startDirectConnectivityCheck for as long as isRunning holds and this
     * start's sing-box has not been replaced. It polls once per second and marks the connection as
     * established at most once per start, because connectedSet guards the update.
     */
    private fun startConnectionStatusCheck() {
        val owner = boxService
        Thread {
            val startTime = System.currentTimeMillis()
            val minDelay = 20000L // 20 секунд
            var connectedSet = false
            var checkCount = 0
            val minChecks = 3
            
            while (isRunning && boxService === owner) {
                var isConnected = false
                try {
                    // MainActivity's own connected state is checked first; the server is queried
                    // only while that reports false and a saved IP exists.
                    isConnected = MainActivity.imguiIsConnected()
                } catch (e: Exception) {
                }
                
                try {
                    if (!isConnected && isRunning) {
                        val externalIp = getSavedExternalIp()
                        if (externalIp.isNotEmpty()) {
                            try {
                                isConnected = checkConnectivityStatus(externalIp)
                            } catch (e: Exception) {
                            }
                        }
                    }
                    
                    // Если прошло более 20 секунд и выполнено не менее 3 проверок без результата,
                    // считаем соединение установленным
                    if (!isConnected && isRunning && !connectedSet && (System.currentTimeMillis() - startTime >= minDelay) && checkCount >= minChecks) {
                        isConnected = true
                    }
                    
                    // After connectedSet is set, the loop keeps polling, but this thread does not
                    // call setConnecting or imguiSetConnected again.
                    if (isConnected && !connectedSet) {
                        setConnecting(false)
                        try {
                            MainActivity.imguiSetConnected(true)
                        } catch (e: Exception) {
                        }
                        connectedSet = true
                    }
                    // checkCount counts loop passes, not server requests, so passes without a
                    // saved IP also count.
                    checkCount++
                } catch (e: Exception) {
                }
                
                try {
                    Thread.sleep(1000)
                } catch (e: Throwable) {
                }
            }
        }.start()
    }
    
    /**
     * Returns the trimmed body of a 200 response as the IP, without checking its format; any other
     * status, a timeout or an error gives an empty string. Each timeout is 10 s.
     */
    private fun fetchExternalIp(): String {
        try {
            val url = java.net.URL(GETIP_URL)
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = "GET"
            
            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val ip = response.trim()
                return ip
            }
        } catch (e: Exception) {
        }
        
        return ""
    }
    
    /**
     * Asks the status endpoint about externalIp and the device id. It uses a plain query when the
     * native calls are unavailable and an encrypted data parameter otherwise; it returns true only
     * for a 200 response whose trimmed body is exactly 1, and false on any error.
     */
    private fun checkConnectivityStatus(externalIp: String): Boolean {
        try {
            var deviceId: String
            var hasJniMethods: Boolean
            
            // Пытаемся получить данные через JNI методы
            try {
                // When the native call succeeds, the value from Utils.INSTANCE.imguiGetTheme()
                // serves as the device id; an empty value is replaced below by the Android id.
                deviceId = Utils.INSTANCE.imguiGetTheme()
                hasJniMethods = true
            } catch (e: UnsatisfiedLinkError) {
                // JNI методы недоступны: используем fallback значения и старый формат GET-запроса
                deviceId = getDeviceIdFromAndroid()
                hasJniMethods = false
            } catch (e: Exception) {
                // Используем fallback значения и старый формат GET-запроса
                deviceId = getDeviceIdFromAndroid()
                hasJniMethods = false
            }
            
            // Используем deviceId из Android если получили пустую строку
            val finalDeviceId = if (deviceId.isNotEmpty()) deviceId else getDeviceIdFromAndroid()
            
            // Если JNI методы не доступны, используем старый формат GET-запроса
            if (!hasJniMethods) {
                // The old format sends ip and device_id as query parameters, with device_id
                // URL-encoded.
                val url = "$STATUS_URL_BASE?ip=$externalIp&device_id=${java.net.URLEncoder.encode(finalDeviceId, "UTF-8")}"
                return checkConnectivityStatusOldFormat(url)
            }
            
            // Используем новый формат с шифрованием
            // Формируем JSON до шифрования
            val jsonPayload = JSONObject().apply {
                put("ip", externalIp)
                if (finalDeviceId.isNotEmpty()) {
                    put("device_id", finalDeviceId)
                }
            }
            
            val jsonString = jsonPayload.toString()
            
            // Шифруем JSON данные с помощью JNI функции
            val encryptedData = try {
                // If encryption fails in either way, the check falls back to the plain query
                // instead of failing.
                MainActivity.imguiEncryptJsonData(jsonString)
            } catch (e: UnsatisfiedLinkError) {
                // Если JNI функция шифрования недоступна, используем старый формат
                val url = if (finalDeviceId.isNotEmpty()) {
                    "$STATUS_URL_BASE?ip=$externalIp&device_id=${java.net.URLEncoder.encode(finalDeviceId, "UTF-8")}"
                } else {
                    "$STATUS_URL_BASE?ip=$externalIp"
                }
                return checkConnectivityStatusOldFormat(url)
            } catch (e: Exception) {
                // Если шифрование не удалось, используем старый формат
                val url = if (finalDeviceId.isNotEmpty()) {
                    "$STATUS_URL_BASE?ip=$externalIp&device_id=${java.net.URLEncoder.encode(finalDeviceId, "UTF-8")}"
                } else {
                    "$STATUS_URL_BASE?ip=$externalIp"
                }
                return checkConnectivityStatusOldFormat(url)
            }
            
            // Кодируем зашифрованные данные для URL
            val encodedData = java.net.URLEncoder.encode(encryptedData, "UTF-8")
            val url = "$STATUS_URL_BASE?data=$encodedData"
            
            val urlObj = java.net.URL(url)
            val connection = urlObj.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = "GET"
            
            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val normalizedResponse = response.trim()
                // Only an exact 1 after trimming counts as connected; any other body, including 0
                // or an empty one, gives false.
                val isConnected = normalizedResponse == "1"
                return isConnected
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }
    }
    
    /**
     * Shared plain-query request with 10 s timeouts; it returns true only for a 200 response whose
     * trimmed body is 1, and false on any exception.
     */
    private fun checkConnectivityStatusOldFormat(url: String): Boolean {
        try {
            val urlObj = java.net.URL(url)
            val connection = urlObj.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = "GET"
            
            val responseCode = connection.responseCode
            if (responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val normalizedResponse = response.trim()
                val isConnected = normalizedResponse == "1"
                return isConnected
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }
    }
    
    /**
     * Returns ANDROID_ID when available; otherwise a string built from the pid and the current
     * time, which changes on every call, so successive fallbacks differ.
     */
    private fun getDeviceIdFromAndroid(): String {
        return try {
            // Используем ANDROID_ID как fallback для device_id
            var deviceId = android.provider.Settings.Secure.getString(
                contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            if (!deviceId.isNullOrEmpty()) {
                deviceId
            } else {
                "pid-${android.os.Process.myPid()}-${System.currentTimeMillis()}"
            }
        } catch (e: Exception) {
            "pid-${android.os.Process.myPid()}-${System.currentTimeMillis()}"
        }
    }
    
    private fun getSavedExternalIp(): String {
        return try {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getString(PREF_EXTERNAL_IP, "") ?: ""
        } catch (e: Exception) {
            ""
        }
    }
    
    /**
     * Called by libbox to create the tun device. Returns 0 when VPN consent is missing, when
     * establish() yields null, or on any error; otherwise it returns the descriptor number, whose
     * ParcelFileDescriptor is kept in pfd so that it stays open.
     */
    override fun openTun(options: TunOptions): Int {
        try {
            // prepare returns an Intent when the user has not yet approved this app as the VPN; a
            // service cannot show that dialog, so the tunnel is not built.
            if (prepare(this) != null) {
                return 0
            }
            
            val builder = Builder()
                .setSession("ZalnebexVPN")
                .setMtu(options.mtu)
            
            // setMetered exists from API 29; passing false keeps the VPN from marking the network
            // as metered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }
            
            // Сначала добавляем адреса
            val inet4Address = options.inet4Address
            while (inet4Address.hasNext()) {
                val prefix = inet4Address.next()
                builder.addAddress(prefix.address(), prefix.prefix())
            }
            
            val inet6Address = options.inet6Address
            while (inet6Address.hasNext()) {
                val prefix = inet6Address.next()
                builder.addAddress(prefix.address(), prefix.prefix())
            }
            
            if (options.autoRoute) {
                // The DNS server from the options is added only together with autoRoute.
                val dnsAddress = options.dnsServerAddress.value
                builder.addDnsServer(dnsAddress)
                
                val inet4RouteRanges = options.inet4RouteRange
                var hasInet4Routes = false
                while (inet4RouteRanges.hasNext()) {
                    hasInet4Routes = true
                    val prefix = inet4RouteRanges.next()
                    val address = prefix.address()
                    val prefixLength = prefix.prefix()
                    builder.addRoute(address, prefixLength)
                }
                
                // Если маршрутов нет, добавляем маршрут по умолчанию
                if (!hasInet4Routes) {
                    builder.addRoute("0.0.0.0", 0)
                }
                
                val inet6RouteRanges = options.inet6RouteRange
                var hasInet6Routes = false
                while (inet6RouteRanges.hasNext()) {
                    hasInet6Routes = true
                    val prefix = inet6RouteRanges.next()
                    val address = prefix.address()
                    val prefixLength = prefix.prefix()
                    builder.addRoute(address, prefixLength)
                }
                
                // Если маршрутов нет, добавляем маршрут по умолчанию
                if (!hasInet6Routes) {
                    builder.addRoute("::", 0)
                }
            }
            
            try {
                val includePackage = options.includePackage
                val excludePackage = options.excludePackage
                
                // Both flags are read before either iterator is consumed.
                val hasIncludePackage = includePackage.hasNext()
                val hasExcludePackage = excludePackage.hasNext()
                
                // Если заданы пакеты, через VPN идут только они
                if (hasIncludePackage) {
                    while (includePackage.hasNext()) {
                        val packageName = includePackage.next()
                        try {
                            // An unknown package throws NameNotFoundException; each failing
                            // package is skipped so the rest are still allowed.
                            builder.addAllowedApplication(packageName)
                        } catch (e: Exception) {
                        }
                    }
                    
                    // Наш пакет ВСЕГДА через VPN 
                    builder.addAllowedApplication(packageName)
                    
                    // При использовании addAllowedApplication нельзя использовать addDisallowedApplication (взаимоисключающие)
                }
                
                // Android throws UnsupportedOperationException when disallowed apps are added
                // after allowed ones; each such throw is caught per package, so when both lists
                // are given only the allow-list takes effect.
                if (hasExcludePackage) {
                    while (excludePackage.hasNext()) {
                        val packageName = excludePackage.next()
                        try {
                            builder.addDisallowedApplication(packageName)
                        } catch (e: Exception) {
                        }
                    }
                }
                
            } catch (e: Exception) {
            }
            
            // establish returns null when the app is not prepared or its VPN permission was
            // revoked, which gives fd 0 here.
            pfd = builder.establish()
            return pfd?.fd ?: 0
            
        } catch (e: Exception) {
            return 0
        }
    }
    
    /**
     * Strips ANSI escape sequences, then checks for ERROR, then WARN, then DEBUG tags, and passes
     * the message with the matching level, or INFO, to MainActivity.imguiAddLog.
     */
    override fun writeLog(message: String) {
        try {
            val ansiRegex = Pattern.compile("\u001B\\[[;?0-9]*[ -/]*[@-~]")
            val cleanMessage = ansiRegex.matcher(message).replaceAll("")
            
            val logLevel = when {
                cleanMessage.contains("[ERROR]") -> 3  // ERROR уровень
                cleanMessage.contains("[WARN]") -> 2   // WARN уровень
                cleanMessage.contains("[DEBUG]") -> 0   // DEBUG уровень
                else -> 1  // по умолчанию INFO
            }
            
            MainActivity.imguiAddLog(cleanMessage, logLevel)
        } catch (e: Throwable) {
        }
    }
    
    /**
     * ConnectivityManager.getConnectionOwnerUid exists only from API 29, so on older versions
     * libbox is told to look up owners in /proc itself.
     */
    override fun useProcFS(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }    
    
    /**
     * Returns the owning uid from the platform on API 29 and later; it returns -1 when the
     * platform does not know the owner, on older versions, or on error.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val uid = cm.getConnectionOwnerUid(
                    ipProtocol,
                    java.net.InetSocketAddress(sourceAddress, sourcePort),
                    java.net.InetSocketAddress(destinationAddress, destinationPort)
                )
                return if (uid != android.os.Process.INVALID_UID) uid else -1
            }
        } catch (e: Exception) {
        }
        return -1
    }
    
    /**
     * Several packages can share one uid; the first one listed is returned, and an unknown uid
     * gives an empty string.
     */
    override fun packageNameByUid(uid: Int): String {
        return try {
            val pm = packageManager
            val pkgs = pm.getPackagesForUid(uid)
            if (!pkgs.isNullOrEmpty()) pkgs[0] else ""
        } catch (e: Exception) {
            ""
        }
    }
    
    /**
     * Tells libbox to hand each of its outbound sockets to autoDetectInterfaceControl.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    
    /**
     * protect() makes the socket bypass this VPN, so sing-box's own upstream traffic goes out over
     * the underlying network instead of looping back into the tun.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        protect(fd)
    }
    
    /**
     * Reports no default interface: an empty name and index -1.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        listener.updateDefaultInterface("", -1, false, false)
    }
    
    /**
     * Reports the active network's interface a single time, trying the lookup up to 10 times with
     * 100 ms between tries, which can block the caller for up to 900 ms. If the interface never
     * appears, or there is no active network, it reports an empty name and index -1.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        try {
            val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            if (network != null) {
                val linkProperties = connectivityManager.getLinkProperties(network)
                if (linkProperties != null) {
                    val interfaceName = linkProperties.interfaceName
                    // Интерфейс может появиться не сразу — несколько попыток
                    for (attempt in 0 until 10) {
                        try {
                            val networkInterface = NetworkInterface.getByName(interfaceName)
                            if (networkInterface != null) {
                                listener.updateDefaultInterface(interfaceName, networkInterface.index, false, false)
                                return
                            }
                        } catch (e: Exception) {
                        }
                        if (attempt < 9) {
                            Thread.sleep(100)
                        }
                    }
                }
            }
            listener.updateDefaultInterface("", -1, false, false)
        } catch (e: Exception) {
            listener.updateDefaultInterface("", -1, false, false)
        }
    }
    
    /**
     * Builds libbox's interface list from every network ConnectivityManager knows, skipping
     * networks that lack link properties, capabilities or a java.net interface with the same name.
     * Any exception returns an empty iterator.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        return try {
            val connectivityManager = getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val networks = connectivityManager.allNetworks
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            
            // Список всех доступных системных интерфейсов
            val interfaceList = interfaces.toList()
            
            // Список интерфейсов для libbox
            val networkInterfacesList = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            
            for (network in networks) {
                val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
                
                val interfaceName = linkProperties.interfaceName
                
                // Ищем соответствующий java.net.NetworkInterface
                val javaNetworkInterface = interfaceList.find { it.name == interfaceName } ?: continue
                
                val networkInterface = io.nekohasekai.libbox.NetworkInterface().apply {
                    name = interfaceName
                    
                    // Настраиваем DNS
                    val dnsServers = linkProperties.dnsServers.mapNotNull { it.hostAddress }
                    // Host addresses of the network's DNS servers; entries whose address string is
                    // null are dropped.
                    dnsServer = StringArray(dnsServers.iterator())
                    
                    // Определяем тип интерфейса
                    type = when {
                        // Transports are checked in the order Wi-Fi, cellular, Ethernet, so a
                        // network with several transports gets the first match.
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> Libbox.InterfaceTypeWIFI
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> Libbox.InterfaceTypeCellular
                        capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) -> Libbox.InterfaceTypeEthernet
                        else -> Libbox.InterfaceTypeOther
                    }
                    
                    index = javaNetworkInterface.index
                    
                    try {
                        mtu = javaNetworkInterface.mtu
                    } catch (e: Exception) {
                        // MTU недоступен — оставляем значение по умолчанию
                    }
                    
                    // Настраиваем адреса
                    val addresses = javaNetworkInterface.interfaceAddresses.map { toPrefix(it) }
                    // Each address is written as host/prefix by toPrefix.
                    this.addresses = StringArray(addresses.iterator())
                    
                    // Устанавливаем флаги
                    var flags = 0
                    // UP and RUNNING come only from the network's internet capability, not from
                    // the interface's own state.
                    if (capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        flags = flags or (OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
                    }
                    if (javaNetworkInterface.isLoopback) {
                        flags = flags or OsConstants.IFF_LOOPBACK
                    }
                    if (javaNetworkInterface.isPointToPoint) {
                        flags = flags or OsConstants.IFF_POINTOPOINT
                    }
                    if (javaNetworkInterface.supportsMulticast()) {
                        flags = flags or OsConstants.IFF_MULTICAST
                    }
                    this.flags = flags
                    
                    // Сеть лимитная, если нет NOT_METERED
                    metered = !capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                }
                
                networkInterfacesList.add(networkInterface)
            }
            
            // Single-pass iterator over the list built above.
            object : NetworkInterfaceIterator {
                private val iterator = networkInterfacesList.iterator()
                override fun hasNext(): Boolean = iterator.hasNext()
                override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
            }
        } catch (e: Exception) {
            // Empty iterator used when enumeration fails; next() throws, and hasNext() always
            // returns false.
            object : NetworkInterfaceIterator {
                override fun hasNext(): Boolean = false
                override fun next(): io.nekohasekai.libbox.NetworkInterface = throw NoSuchElementException()
            }
        }
    }
    /**
     * For IPv6, rebuilding the address from its raw bytes drops the scope id, so a link-local
     * address loses its %interface suffix before the prefix length is appended; IPv4 uses
     * hostAddress directly.
     */
    @Throws(UnknownHostException::class)
    private fun toPrefix(address: InterfaceAddress): String {
        return if (address.address is Inet6Address)
            InetAddress.getByAddress(address.address.address).hostAddress + "/" + address.networkPrefixLength
        else
            address.address.hostAddress + "/" + address.networkPrefixLength
    }
    
    /**
     * Fixed answers: all networks are not included, there is no DNS cache to clear, no Wi-Fi
     * state, no local DNS transport, it is not a network extension, and libbox notifications are
     * dropped.
     */
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun localDNSTransport(): LocalDNSTransport? = null
    override fun underNetworkExtension(): Boolean = false
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}
    /**
     * Empty certificate list: len() returns 0 and hasNext() returns false.
     */
    override fun systemCertificates(): StringIterator = object : StringIterator {
        override fun hasNext(): Boolean = false
        override fun len(): Int = 0
        override fun next(): String = ""
    }
    
    /**
     * Uses the overload each API level offers: PackageInfoFlags from API 33, int flags from API
     * 24, and ApplicationInfo.uid before that; an unknown package gives -1.
     */
    override fun uidByPackageName(packageName: String): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageUid(packageName, PackageManager.PackageInfoFlags.of(0))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packageManager.getPackageUid(packageName, 0)
            } else {
                val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
                applicationInfo.uid
            }
        } catch (e: Exception) {
            -1
        }
    }
    
    /**
     * Adapts a Kotlin iterator to libbox's StringIterator; len() reports 0 whatever the contents,
     * and the wrapped iterator can be walked only once.
     */
    class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun len(): Int = 0
        override fun next(): String = iterator.next()
    }
    
}
