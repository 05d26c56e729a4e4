/*
 * Lists the app's navigation destinations as singleton objects, each carrying a route string, a
 * title and a pair of icons. The companion holds the pattern route for the web screen with url and
 * title placeholders, the fixed list of bottom-bar destinations, and a builder that fills that
 * pattern with encoded values. Routes built by hrWebRoute must keep HrWebRoute's shape, so the two
 * have to change together.
 */
package com.pelbevan.wrkmode.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.CastForEducation
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.FolderShared
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TimeToLeave
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Assignment
import androidx.compose.material.icons.outlined.AssignmentTurnedIn
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.CastForEducation
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.FolderShared
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.TimeToLeave
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.ui.graphics.vector.ImageVector

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * Every subclass passes a Filled icon as selectedIcon and the matching Outlined icon as
 * unselectedIcon.
 */
sealed class Screen(val route: String, val title: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
    /**
     * Login has a route, title and icons like the others but is not among the bottom-bar items.
     */
    object Login : Screen("login", "Login", Icons.Filled.Lock, Icons.Outlined.Lock)
    object Home : Screen("home", "Dashboard", Icons.Filled.Dashboard, Icons.Outlined.Dashboard)
    object Attendance : Screen("attendance", "Attendance", Icons.Filled.AccessTime, Icons.Outlined.AccessTime)
    object Leaves : Screen("leaves", "Leaves", Icons.Filled.EventNote, Icons.Outlined.EventNote)
    object Tasks : Screen("tasks", "Tasks", Icons.Filled.Assignment, Icons.Outlined.Assignment)
    object Profile : Screen("profile", "ID & Profile", Icons.Filled.Badge, Icons.Outlined.Badge)

    /**
     * All destinations from here down use routes with an hr_ prefix, and none of them appears in
     * getBottomNavItems.
     */
    object HrEmployees : Screen("hr_employees", "Employees", Icons.Filled.People, Icons.Outlined.People)
    object HrPayroll : Screen("hr_payroll", "Payroll", Icons.Filled.Payments, Icons.Outlined.Payments)
    object HrLeavesHub : Screen("hr_leaves_hub", "Leave Hub", Icons.Filled.TimeToLeave, Icons.Outlined.TimeToLeave)
    object HrTasksHub : Screen("hr_tasks_hub", "Tasks Hub", Icons.Filled.AssignmentTurnedIn, Icons.Outlined.AssignmentTurnedIn)
    object HrNotices : Screen("hr_notices", "Notices & Broadcasts", Icons.Filled.Campaign, Icons.Outlined.Campaign)
    object HrInterviews : Screen("hr_interviews", "Interviews", Icons.Filled.CalendarMonth, Icons.Outlined.CalendarMonth)
    object HrInterns : Screen("hr_interns", "Interns", Icons.Filled.School, Icons.Outlined.School)
    object HrTrainers : Screen("hr_trainers", "Trainers", Icons.Filled.CastForEducation, Icons.Outlined.CastForEducation)
    object HrSettings : Screen("hr_settings", "Settings", Icons.Filled.Settings, Icons.Outlined.Settings)
    object HrAttendanceManagement : Screen("hr_attendance_manage", "Attendance Hub", Icons.Filled.EventAvailable, Icons.Outlined.EventAvailable)
    object HrApplicants : Screen("hr_applicants", "Applicants", Icons.Filled.WorkOutline, Icons.Outlined.WorkOutline)
    /**
     * HrIdCards reuses Profile's Badge icons, so the two differ only by route and title.
     */
    object HrIdCards : Screen("hr_id_cards", "ID Cards", Icons.Filled.Badge, Icons.Outlined.Badge)
    object HrDocuments : Screen("hr_documents", "Documents", Icons.Filled.FolderShared, Icons.Outlined.FolderShared)

    companion object {
        // The braces mark navigation arguments; the keys url and title must match the ones
        // hrWebRoute writes, and the values filled in must be encoded the way hrWebRoute does it.
        const val HrWebRoute = "hr_web?url={url}&title={title}"

        // Builds a new list on each call, always these five destinations in this order.
        fun getBottomNavItems(): List<Screen> {
            return listOf(Home, Attendance, Leaves, Tasks, Profile)
        }

        // URLEncoder.encode with a charset name declares this checked exception, thrown only for
        // an unsupported charset; @Throws adds it to the signature seen from Java.
        @Throws(UnsupportedEncodingException::class)
        fun hrWebRoute(url: String, title: String): String {
            // Form encoding escapes "&", "=", "?" and "/", so a url with its own query stays one
            // argument. Navigation decodes arguments without turning "+" back into a space, so
            // spaces become "%20". For example, the title "Pay & Tax" becomes "Pay%20%26%20Tax".
            val encUrl = URLEncoder.encode(url, "UTF-8").replace("+", "%20")
            val encTitle = URLEncoder.encode(title, "UTF-8").replace("+", "%20")
            // For example, url "/pay?month=3" and title "Pay" give
            // "hr_web?url=%2Fpay%3Fmonth%3D3&title=Pay".
            return "hr_web?url=$encUrl&title=$encTitle"
        }
    }
}
