package com.pelbevan.wrkmode

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import com.pelbevan.wrkmode.data.api.ApiClient
import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.navigation.AppNavGraph
import com.pelbevan.wrkmode.ui.theme.WrkmodeHRTheme
import com.pelbevan.wrkmode.util.NotificationHelper

class MainActivity : ComponentActivity() {

    /**
     * The result map is ignored, so these follow-up requests run once the dialog is answered,
     * whether or not each permission was granted.
     */
    private val startupPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            // Once the runtime permissions have been answered, ask for the battery optimization
            // exemption and the exact alarm permission if they are not already granted.
            if (!NotificationHelper.isBatteryOptimizationIgnored(this)) {
                NotificationHelper.requestIgnoreBatteryOptimization(this)
            }
            if (!NotificationHelper.canScheduleExactAlarms(this)) {
                NotificationHelper.requestExactAlarmPermission(this)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Lay the window out into the display cutout area.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // This window attribute exists only from API 28; short-edges mode lets content draw
            // beside cutouts on the short edges.
            window.attributes.layoutInDisplayCutoutMode = 
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // 1. Request essential runtime permissions: Location, Camera and, on Android 13+, Notifications.
        val permissionsToRequest = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
        )
        // POST_NOTIFICATIONS exists only from API 33, so it is added to the request only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The launcher is created with the activity, before it reaches STARTED, which is what
        // allows launching it here in onCreate.
        startupPermissionsLauncher.launch(permissionsToRequest.toTypedArray())

        // 2. Initialize core data services with the application context
        val sessionManager = SessionManager(applicationContext)
        // This singleton builds its own SessionManager from the application context, separate from
        // the sessionManager above.
        val apiClient = ApiClient.getInstance(applicationContext)
        val repository = HrRepository(apiClient, sessionManager)

        // 3. Route requested by the launching intent, if any
        val targetRoute = intent?.getStringExtra("target_route")

        // 4. Create notification channels and start background sync
        NotificationHelper.createNotificationChannels(applicationContext)
        NotificationHelper.startBackgroundSync(applicationContext)

        // 5. Ask to be exempted from battery optimization
        NotificationHelper.requestIgnoreBatteryOptimization(this)

        // 6. Initialize Jetpack Compose Screen Hierarchy
        setContent {
            WrkmodeHRTheme {
                AppNavGraph(
                    repository,
                    sessionManager,
                    targetRoute
                )
            }
        }
    }
}
