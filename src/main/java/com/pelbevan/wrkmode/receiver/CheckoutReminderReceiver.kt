/*
 * Handles the broadcast that raises a checkout reminder, reading the weekday in the Asia/Kolkata
 * zone. On a Sunday it cancels the reminder and stops. On any other day it takes the shift end
 * time and name from the intent extras, with defaults when they are missing. A Saturday evening
 * end is shortened to 14:00. It then stores today's India date as the last checkout date and shows
 * the reminder notification.
 */
package com.pelbevan.wrkmode.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pelbevan.wrkmode.util.NotificationHelper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CheckoutReminderReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_SHIFT_END_TIME = "extra_shift_end_time"
        const val EXTRA_SHIFT_NAME = "extra_shift_name"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Verify today is NOT Sunday weekly-off
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            NotificationHelper.cancelCheckoutReminder(context)
            return
        }

        var shiftEndTime = intent.getStringExtra(EXTRA_SHIFT_END_TIME) ?: "18:00"
        
        // On Saturday a regular evening end time becomes a 14:00 half day
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            // startsWith matches both "18:00" and "18:00:00" forms, so a Saturday "18:30:00"
            // becomes "14:00:00", while "17:00" or "18:15" stay unchanged.
            if (shiftEndTime.startsWith("18:30") || shiftEndTime.startsWith("18:00")) {
                shiftEndTime = "14:00:00"
            }
        }

        val shiftName = intent.getStringExtra(EXTRA_SHIFT_NAME) ?: "General Shift"

        // Save last checkout date, the India date whose weekday was checked above
        val todayDateStr = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = cal.timeZone }.format(Date())
        NotificationHelper.setLastCheckoutDate(context, todayDateStr)

        NotificationHelper.showCheckoutReminderNotification(context, shiftEndTime, shiftName)
    }
}
