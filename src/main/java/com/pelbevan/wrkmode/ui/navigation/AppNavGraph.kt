package com.pelbevan.wrkmode.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pelbevan.wrkmode.data.local.SessionManager
import com.pelbevan.wrkmode.data.repository.HrRepository
import com.pelbevan.wrkmode.ui.screens.attendance.AttendanceScreen
import com.pelbevan.wrkmode.ui.screens.auth.LoginScreen
import com.pelbevan.wrkmode.ui.screens.home.HomeScreen
import com.pelbevan.wrkmode.ui.screens.hr.HrAttendanceScreen
import com.pelbevan.wrkmode.ui.screens.hr.HrLeavesHubScreen
import com.pelbevan.wrkmode.ui.screens.hr.HrNoticesScreen
import com.pelbevan.wrkmode.ui.screens.hr.HrSettingsScreen
import com.pelbevan.wrkmode.ui.screens.hr.HrWebScreen
import com.pelbevan.wrkmode.ui.screens.leaves.LeavesScreen
import com.pelbevan.wrkmode.ui.screens.profile.DocumentsScreen
import com.pelbevan.wrkmode.ui.screens.profile.ProfileScreen
import com.pelbevan.wrkmode.ui.screens.tasks.TasksScreen

/** The route of the QR scanner that qrPunchIn pops when it is done. */
const val QR_SCANNER_ROUTE = "qr_scanner"

/** The HR entries that have no screen of their own: each opens its portal page in the web view. */
val portalScreens = listOf(
    Screen.HrEmployees, Screen.HrPayroll, Screen.HrInterviews, Screen.HrInterns,
    Screen.HrTrainers, Screen.HrIdCards, Screen.HrApplicants
)

/** Leaves the signed-in part of the graph for Login, with nothing to go back to. */
fun NavHostController.navigateToLogin() = navigate(Screen.Login.route) {
    popUpTo(graph.id) { inclusive = true }
}

@Composable
fun AppNavGraph(repository: HrRepository, sessionManager: SessionManager, targetRoute: String?) {
    val currentToken = remember { mutableStateOf<String?>(null) }
    val isAuthLoaded = remember { mutableStateOf(false) }
    LaunchedEffect(sessionManager) {
        sessionManager.tokenFlow.collect(AuthTokenCollector(currentToken, isAuthLoaded))
    }
    if (!isAuthLoaded.value) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    val navController = rememberNavController()
    val startDestination = rememberSaveable {
        if (currentToken.value.isNullOrBlank()) Screen.Login.route else Screen.Home.route
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    val targetOpened = rememberSaveable { mutableStateOf(false) }
    // The requested route opens once, when Home (reached only signed in) first shows.
    LaunchedEffect(currentRoute) {
        if (currentRoute == Screen.Home.route && !targetOpened.value && !targetRoute.isNullOrBlank()) {
            targetOpened.value = true
            if (targetRoute != Screen.Home.route) navController.navigate(targetRoute)
        }
    }

    val bottomItems = Screen.getBottomNavItems()
    Scaffold(
        bottomBar = {
            if (bottomItems.any { it.route == currentRoute }) {
                NavigationBar {
                    bottomItems.forEach { screen ->
                        val selected = screen.route == currentRoute
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(screen.route) {
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(if (selected) screen.selectedIcon else screen.unselectedIcon, contentDescription = null) },
                            label = { Text(screen.title, fontSize = 11.sp, maxLines = 1) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination, Modifier.padding(padding)) {
            composable(Screen.Login.route) {
                LoginScreen(repository, sessionManager, onLoginSuccess = {
                    navController.navigate(Screen.Home.route) { popUpTo(Screen.Login.route) { inclusive = true } }
                })
            }
            composable(Screen.Home.route) { HomeScreen(navController, repository) }
            composable(QR_SCANNER_ROUTE) { QrScannerScreen(navController, repository) }
            composable(Screen.Attendance.route) { AttendanceScreen(repository) }
            composable(Screen.Leaves.route) { LeavesScreen(repository) }
            composable(Screen.Tasks.route) { TasksScreen(repository, isHub = false) }
            composable(Screen.HrTasksHub.route) { TasksScreen(repository, isHub = true) }
            composable(Screen.Profile.route) { ProfileScreen(navController, repository) }
            composable(Screen.HrDocuments.route) { DocumentsScreen(repository) }
            composable(Screen.HrAttendanceManagement.route) { HrAttendanceScreen(repository) }
            composable(Screen.HrLeavesHub.route) { HrLeavesHubScreen(repository) }
            composable(Screen.HrNotices.route) { HrNoticesScreen(repository) }
            composable(Screen.HrSettings.route) { HrSettingsScreen(navController, repository) }
            composable(
                Screen.HrWebRoute,
                arguments = listOf(navArgument("url") { defaultValue = "" }, navArgument("title") { defaultValue = "" })
            ) { entry ->
                HrWebScreen(navController, entry.arguments?.getString("url").orEmpty(), entry.arguments?.getString("title").orEmpty())
            }
            portalScreens.forEach { screen ->
                composable(screen.route) {
                    // The portal is the server address without its api/ part.
                    val baseUrl by sessionManager.baseUrlFlow.collectAsState(initial = null)
                    LaunchedEffect(baseUrl) {
                        val portal = baseUrl?.removeSuffix("api/") ?: return@LaunchedEffect
                        navController.navigate(Screen.hrWebRoute(portal + screen.route + ".php", screen.title)) {
                            popUpTo(screen.route) { inclusive = true }
                        }
                    }
                }
            }
        }
    }
}
