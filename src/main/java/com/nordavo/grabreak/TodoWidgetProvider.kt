/*
 * Runs a home-screen widget that shows a task list and a progress image, and advances a day
 * counter once per day. Widget updates and option changes redraw each widget. The first update
 * with ids schedules a daily alarm for 23:59:50 local time and a backup alarm five minutes later,
 * tracked by the alarm_scheduled preference. When the daily alarm fires, or the backup fires
 * before today's date is recorded, performDailyUpdate advances cycle_step, rotates the task list
 * at the end of a cycle, redraws all widgets, stores the date and reschedules. Time-zone changes
 * and boot broadcasts also reach cancelAlarms, which clears the flag and schedules again.
 */
package com.nordavo.grabreak

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews

import preferences.PreferenceStore

import widget.TaskListCodec
import widget.WidgetBitmapRenderer
import widget.WidgetIds
import widget.WidgetLayouts

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TodoWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Every intent with these actions targets this provider explicitly, so the broadcasts
         * arrive in onReceive.
         */
        private const val ACTION_DAILY_UPDATE = "com.example.grabreak.DAILY_UPDATE"
        private const val ACTION_BACKUP_UPDATE = "com.example.grabreak.BACKUP_UPDATE"
        private const val ACTION_TIMEZONE_CHANGE = "com.example.grabreak.TIMEZONE_CHANGE"
        /**
         * Request codes keep the two alarm PendingIntents distinct; to cancel an alarm, an intent
         * with the same action and code must be rebuilt.
         */
        private const val REQUEST_CODE_DAILY = 1001
        private const val REQUEST_CODE_BACKUP = 1002

        /**
         * Added to the daily target, this puts the backup at 00:04:50 of the following day.
         */
        private const val BACKUP_OFFSET_MILLIS = 5 * 60 * 1000L // 5 minutes

        // Android makes a new provider for each broadcast, so onDisabled finds the receivers here.
        private var timeZoneReceiver: BroadcastReceiver? = null
        private var bootReceiver: BroadcastReceiver? = null
    }
    /**
     * Runs when the first widget instance is added; these receivers stay registered on the
     * application context until onDisabled.
     */
    override fun onEnabled(context: Context) {
        registerTimeZoneReceiver(context)
        registerBootReceiver(context)
    }
    /**
     * The alarm_scheduled flag means repeated updates schedule only once; an empty id array
     * schedules nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        if (appWidgetIds.isNotEmpty()) {
            scheduleAlarms(context)
        }
        appWidgetIds.forEach { widgetId ->
            refreshWidget(context, appWidgetManager, widgetId)
        }
    }

    /**
     * Redraws through the same path as onUpdate, without touching the alarms.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        refreshWidget(context, appWidgetManager, appWidgetId)
    }


    override fun onReceive(context: Context, intent: Intent) {
        // The superclass routes standard widget broadcasts to the callbacks above; the custom
        // actions below pass through it unhandled.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_DAILY_UPDATE -> {
                // When daily update is successfully received, cancel backup alarm
                cancelBackupAlarm(context)
                // Unlike the backup path, this runs without checking lastUpdateDate.
                performDailyUpdate(context)
            }
            ACTION_BACKUP_UPDATE -> {
                Log.w("Alarm", "Backup alarm triggered for daily update")
                // A deferred daily alarm may have come first; then today's update is done.
                if (PreferenceStore.getPreferences(context).getString("lastUpdateDate", null) != formatToday()) {
                    performDailyUpdate(context)
                }
            }
            // Sent by TimeZoneReceiver; cancelAlarms schedules afresh, so the next alarm lands at
            // 23:59:50 in the new zone.
            ACTION_TIMEZONE_CHANGE -> cancelAlarms(context)
            // A reboot drops the alarms but not the flag; the manifest delivers these to the provider.
            Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON" ->
                if (isAlarmScheduled(context)) cancelAlarms(context)
        }
    }

    override fun onDisabled(context: Context?) {
        // With a null context, only super.onDisabled runs.
        context?.applicationContext?.let { appContext ->
            val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Cancel daily alarm
            val dailyIntent = Intent(appContext, TodoWidgetProvider::class.java).apply {
                action = ACTION_DAILY_UPDATE
            }
            // Built with the same action and request code as in scheduleDailyAlarm, so it matches
            // that alarm.
            val dailyPendingIntent = PendingIntent.getBroadcast(
                appContext,
                REQUEST_CODE_DAILY,
                dailyIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(dailyPendingIntent)

            // Also cancel backup alarm if it exists
            cancelBackupAlarm(appContext)

            // Reset our tracking flag
            setAlarmScheduled(appContext, false)

            // Unregister receivers
            unregisterTimeZoneReceiver(appContext)
            unregisterBootReceiver(appContext)
        }
        super.onDisabled(context)
    }


    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, WidgetLayouts.TODO_WIDGET)
        val prefs = PreferenceStore.getPreferences(context)
        val renderer = WidgetBitmapRenderer(context, appWidgetId)
        // These defaults match advanceCycle: step 0 of a 7-day cycle when nothing is stored.
        val stepIndex = prefs.getInt("cycle_step", 0)
        val progressDuration = prefs.getInt("cycle_duration", 7)
        views.setImageViewBitmap(WidgetIds.PROGRESS, renderer.renderProgress(stepIndex, progressDuration))
        val svcIntent = Intent(context, TodoRemoteViewsService::class.java)
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        views.setRemoteAdapter(WidgetIds.TASK_LIST, svcIntent)
        // EMPTY_VIEW is shown in place of the list when the adapter has no rows.
        views.setEmptyView(WidgetIds.TASK_LIST, WidgetIds.EMPTY_VIEW)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 is shared by every widget, so with FLAG_UPDATE_CURRENT each call reuses
        // one PendingIntent.
        val openAppIntent = PendingIntent.getActivity(context, 0, intent, flags)
        views.setOnClickPendingIntent(WidgetIds.ROOT, openAppIntent)
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }


    private fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Marks the list data as changed before the views are sent again, so the rows reload along
        // with the bitmap.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, WidgetIds.TASK_LIST)
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Covers every placed instance, because alarm broadcasts carry no widget ids.
     */
    private fun updateAllWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, TodoWidgetProvider::class.java)
        )

        appWidgetIds.forEach { widgetId ->
            refreshWidget(context, appWidgetManager, widgetId)
        }
    }

    // Alarm management methods
    fun scheduleAlarms(context: Context) {
        // Returns early while the flag is set; cancelAlarms clears the flag first when it wants a
        // reschedule.
        if (isAlarmScheduled(context)) return

        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        scheduleDailyAlarm(context, alarmManager)
        scheduleBackupAlarm(context, alarmManager)

        setAlarmScheduled(context, true)
    }

    private fun scheduleDailyAlarm(context: Context, alarmManager: AlarmManager) {
        val intent = Intent(context, TodoWidgetProvider::class.java).apply {
            action = ACTION_DAILY_UPDATE
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DAILY,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val nextRefreshTime = computeNextRefreshTime()

        // Uses an exact alarm only on API 31 and up when the app may schedule one; otherwise it
        // uses an inexact alarm that the system may defer. Both variants may fire while the device
        // is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextRefreshTime,
                pendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                nextRefreshTime,
                pendingIntent
            )
        }

        Log.d("Alarm", "Primary alarm set for: ${Date(nextRefreshTime)}")
    }

    private fun scheduleBackupAlarm(context: Context, alarmManager: AlarmManager) {
        val backupIntent = Intent(context, TodoWidgetProvider::class.java).apply {
            action = ACTION_BACKUP_UPDATE
        }

        val backupPendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BACKUP,
            backupIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Set backup alarm 5 minutes after the main alarm
        val backupTime = computeNextRefreshTime() + BACKUP_OFFSET_MILLIS

        // Makes the same exact-or-inexact choice as the daily alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                backupTime,
                backupPendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                backupTime,
                backupPendingIntent
            )
        }

        Log.d("Alarm", "Backup alarm set for: ${Date(backupTime)}")
    }

    /**
     * Clears both alarms and the flag, then calls scheduleAlarms, so each call leaves a fresh pair
     * aimed at the next 23:59:50.
     */
    private fun cancelAlarms(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)

        // Cancel primary alarm
        val primaryIntent = Intent(context, TodoWidgetProvider::class.java).apply {
            action = ACTION_DAILY_UPDATE
        }
        val primaryPendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_DAILY,
            primaryIntent,
            PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager?.cancel(primaryPendingIntent)

        // Cancel backup alarm
        cancelBackupAlarm(context)

        // Must come before scheduleAlarms, which returns early while the flag is set.
        setAlarmScheduled(context, false)

        // Reschedule with new timezone
        scheduleAlarms(context)
    }

    private fun cancelBackupAlarm(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val intent = Intent(context, TodoWidgetProvider::class.java).apply {
            action = ACTION_BACKUP_UPDATE
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then nothing is
        // cancelled or logged.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE_BACKUP,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )

        pendingIntent?.let {
            alarmManager?.cancel(it)
            // Cancelling the PendingIntent itself means a later lookup finds nothing until
            // scheduleBackupAlarm creates it again.
            it.cancel()
            Log.d("Alarm", "Backup alarm cancelled")
        }
    }

    /**
     * Order: advance the cycle, redraw from the new values, record today, then reschedule.
     */
    private fun performDailyUpdate(context: Context) {
        val prefs = PreferenceStore.getPreferences(context)
        val todayKey = formatToday()
        advanceCycle(context)
        updateAllWidgets(context)
        // The backup path reads this to skip a second update on the same day.
        prefs.edit().putString("lastUpdateDate", todayKey).apply()
        cancelAlarms(context) // Reschedule: the flag is still set, so scheduleAlarms alone would return
    }

    /**
     * Kept in preferences, so a provider instance created for a later broadcast sees it.
     */
    private fun setAlarmScheduled(context: Context, scheduled: Boolean) {
        val prefs = PreferenceStore.getPreferences(context)
        prefs.edit().putBoolean("alarm_scheduled", scheduled).apply()
    }

    private fun isAlarmScheduled(context: Context): Boolean {
        val prefs = PreferenceStore.getPreferences(context)
        return prefs.getBoolean("alarm_scheduled", false)
    }

    // Timezone and boot receivers
    private fun registerTimeZoneReceiver(context: Context) {
        // Registered on the application context, so it is not tied to this provider instance.
        val receiver = TimeZoneReceiver()
        context.applicationContext.registerReceiver(
            receiver,
            IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
        )
        timeZoneReceiver = receiver
    }

    private fun unregisterTimeZoneReceiver(context: Context) {
        timeZoneReceiver?.let {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is ignored; the field is cleared either way.
                context.applicationContext.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
        }
        timeZoneReceiver = null
    }

    private fun registerBootReceiver(context: Context) {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BOOT_COMPLETED)
            addAction("android.intent.action.QUICKBOOT_POWERON")
            addAction(Intent.ACTION_LOCKED_BOOT_COMPLETED)
        }

        // Calls scheduleAlarms on the provider instance that registered it; the flag check still
        // applies, so nothing is scheduled while alarm_scheduled is true.
        bootReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("Alarm", "Device rebooted, restoring alarms")
                scheduleAlarms(context)
            }
        }

        // From API 33 the export flag is passed explicitly; NOT_EXPORTED stops other apps from
        // sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.applicationContext.registerReceiver(bootReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.applicationContext.registerReceiver(bootReceiver, filter)
        }
    }

    private fun unregisterBootReceiver(context: Context) {
        bootReceiver?.let {
            try {
                context.applicationContext.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Receiver was not registered
            }
        }
        bootReceiver = null
    }

    // Nested receiver for timezone changes
    class TimeZoneReceiver : BroadcastReceiver() {
        /**
         * Forwards the change as ACTION_TIMEZONE_CHANGE only while at least one widget exists, so
         * rescheduling runs in a provider instance.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_TIMEZONE_CHANGED) {
                val manager = AppWidgetManager.getInstance(context)
                val ids = manager.getAppWidgetIds(
                    ComponentName(context, TodoWidgetProvider::class.java)
                )

                if (ids.isNotEmpty()) {
                    val rescheduleIntent = Intent(context, TodoWidgetProvider::class.java).apply {
                        action = ACTION_TIMEZONE_CHANGE
                    }
                    context.sendBroadcast(rescheduleIntent)
                }
            }
        }
    }

    // Helper functions
    private fun formatToday(): String {
        // Locale.US keeps the digits ASCII whatever the device locale is; the default zone matches
        // the calendar in computeNextRefreshTime.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        sdf.timeZone = TimeZone.getDefault()
        return sdf.format(Date())
    }

    private fun computeNextRefreshTime(): Long {
        val now = Calendar.getInstance()
        // Targets 23:59:50.000 local time today. If that moment has passed, it moves one day on: at
        // 23:59:55, or in the daily alarm itself, it yields tomorrow's 23:59:50.
        val nextRefresh = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 50)
            set(Calendar.MILLISECOND, 0)
            if (now.after(this)) add(Calendar.DAY_OF_YEAR, 1)
        }
        return nextRefresh.timeInMillis
    }

    // Cycle logic
    private fun advanceCycle(context: Context) {
        // Steps run from 0 to cycle_duration - 1. E.g. with duration 7, steps 0 to 5 just
        // increment, and at step 6 the step resets to 0 and the task lists rotate.
        val prefs = PreferenceStore.getPreferences(context)
        val stepIndex = prefs.getInt("cycle_step", 0)
        val progressDuration = prefs.getInt("cycle_duration", 7)

        // With a duration of 1 or less, step 0 already fails this test, so the tasks rotate every
        // day.
        if (stepIndex < progressDuration - 1) {
            prefs.edit().putInt("cycle_step", stepIndex + 1).apply()
        } else {
            // Missing keys decode as empty lists. next_task is removed after the merge, so the
            // next rotation adds nothing unless it is written again.
            val nextTasks = prefs.getString("next_task", "[]")
            val taskItems = prefs.getString("task_item", "[]")
            val updated = rotateTaskItems(taskItems!!, nextTasks!!)
            prefs.edit()
                .putInt("cycle_step", 0)
                .putString("task_item", updated)
                .remove("next_task")
                .apply()
        }
    }

    /**
     * E.g. items A(true) and B(false) with next tasks [C] give [A, C].
     */
    private fun rotateTaskItems(taskItemsJson: String, nextTasksJson: String): String {
        val codec = TaskListCodec()
        val taskItems = codec.decode(taskItemsJson)
        val nextTasks = codec.decode(nextTasksJson)

        // Only task_item items whose sixth field is true are kept. next_task items are appended
        // after them in their own order.
        val keptItems = taskItems.filter { it[5] as Boolean }
        val updatedList = keptItems.toMutableList().apply { addAll(nextTasks) }

        return codec.encode(updatedList)
    }
}
