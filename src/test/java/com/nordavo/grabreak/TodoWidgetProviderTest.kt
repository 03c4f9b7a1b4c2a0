/*
 * Robolectric tests of the home-screen widget as the system drives it: placing, resizing and
 * removing widgets, firing the daily and backup alarms, changing the time zone and rebooting. The
 * helpers read state back from the shadows: alarms by action, the progress bitmap's segment
 * colours, preference keys and the receivers registered at run time. After each broadcast the main
 * looper is idled, so the receivers have run before the assertions.
 */
package com.nordavo.grabreak

import android.app.AlarmManager
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.util.ReflectionHelpers
import preferences.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class TodoWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceStore.getPreferences(app)
    private val widgets = AppWidgetManager.getInstance(app)
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The widget host places a widget: a provider of its own gets onEnabled and onUpdate.
    private fun addWidget() = shadowOf(widgets).createWidget(TodoWidgetProvider::class.java, R.layout.todo_widget)

    private fun sendToProvider(intent: Intent) {
        app.sendBroadcast(intent.setComponent(ComponentName(app, TodoWidgetProvider::class.java)))
        idle()
    }

    private fun alarm(action: String): ScheduledAlarm? =
        alarmManager.scheduledAlarms.find { shadowOf(it.operation).savedIntent.action == action }

    private fun fire(action: String) {
        alarmManager.fireAlarm(alarm(action)!!)
        idle()
    }

    private fun progress(widgetId: Int): Bitmap {
        val image = shadowOf(widgets).getViewFor(widgetId).findViewById<ImageView>(R.id.progress_image)!!
        return (image.drawable as BitmapDrawable).bitmap
    }

    // The colour of each day's segment.
    private fun segments(widgetId: Int, duration: Int): List<Int> {
        val bitmap = progress(widgetId)
        // Samples the middle pixel of each segment. For a 500 px bitmap and 7 days, segment 0 is
        // read at x = 35 and segment 6 at 6500 / 14 = 464.
        return List(duration) { bitmap.getPixel((2 * it + 1) * bitmap.width / (2 * duration), bitmap.height / 2) }
    }

    private fun text(view: View) = (view as TextView).text.toString()

    /**
     * Lists the class names of the receivers registered with the application at run time.
     */
    private fun receiverClasses() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.name }

    private fun assertAlarmsAt2359(zone: TimeZone) {
        // The daily alarm is expected ten seconds before midnight and the backup five minutes
        // after it. Both times are local wall-clock times in the given zone, and both must still
        // be in the future.
        for ((action, time) in listOf(DAILY to "23:59:50", BACKUP to "00:04:50")) {
            val trigger = alarm(action)!!.triggerAtTime
            val format = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = zone }
            assertEquals(time, format.format(Date(trigger)))
            assertTrue(trigger > System.currentTimeMillis())
        }
    }

    @Test
    fun widgetAddedShowsProgressAndTaskListAndSetsAlarms() {
        val id = addWidget()

        val colours = segments(id, 7)
        // On a new widget only the first day's segment is drawn as done; the other six share the
        // to-do colour.
        assertNotEquals(colours[0], colours[1])
        assertEquals(List(6) { colours[1] }, colours.drop(1))
        val list = shadowOf(widgets).getViewFor(id).findViewById<ListView>(R.id.task_list)!!
        assertEquals(R.id.empty_view, list.emptyView.id)

        // Exactly two alarms are expected, daily and backup, plus the flag recording that they are
        // set.
        assertEquals(2, alarmManager.scheduledAlarms.size)
        assertTrue(prefs.getBoolean("alarm_scheduled", false))
        assertAlarmsAt2359(TimeZone.getDefault())
    }

    @Test
    fun updateWhileAlarmScheduledAddsNoAlarm() {
        // With the flag already set, the update must not schedule anything, so no alarms exist at
        // all.
        prefs.edit().putBoolean("alarm_scheduled", true).commit()
        addWidget()
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun taskListHasOneRowPerItemAndFollowsDataChanges() {
        // Each item carries six fields; only the first becomes the row text.
        prefs.edit().putString("task_item", """[["Milk",1,2,3,4,true],["Bread",1,2,3,4,false]]""").commit()
        val id = addWidget()
        // The provider's RemoteViews, shown in a real host view, binds the list to the service.
        val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(widgets), "widgetInfos")
        val views = ReflectionHelpers.getField<RemoteViews>(infos[id], "lastRemoteViews")
        val list = views.apply(app, AppWidgetHostView(app)).findViewById<ListView>(R.id.task_list)!!
        assertEquals(listOf("Milk", "Bread"), List(list.adapter.count) { text(list.adapter.getView(it, null, list)) })

        // The host passes notifyAppWidgetViewDataChanged on to the factory, which Robolectric does not.
        val factory = Robolectric.setupService(TodoRemoteViewsService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        prefs.edit().putString("task_item", """[["Eggs",1,2,3,4,true]]""").commit()
        // The factory reads preferences only in onDataSetChanged, so the new list appears after
        // this call and not before.
        factory.onDataSetChanged()
        assertEquals(listOf("Eggs"), List(factory.count) { text(factory.getViewAt(it).apply(app, null)) })
        prefs.edit().putString("task_item", "[]").commit()
        factory.onDataSetChanged()
        assertEquals(0, factory.count)
    }

    @Test
    fun resizedWidgetIsRedrawnAtItsNewWidth() {
        val id = addWidget()
        val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400) }
        // Stores the options in the manager as well, since WidgetBitmapRenderer reads the width
        // from getAppWidgetOptions, not from the broadcast.
        widgets.updateAppWidgetOptions(id, options)
        sendToProvider(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
        )
        // At density 1 the expected width is 400 px; in general it is 400 dp converted the way the
        // renderer converts it.
        assertEquals((400 * app.resources.displayMetrics.density).toInt(), progress(id).width)
    }

    @Test
    fun dailyAlarmAdvancesCycleRefreshesWidgetsAndSetsAlarmsAgain() {
        val id = addWidget()
        fire(DAILY)

        // One daily alarm moves the cycle from step 0 to 1. The first two segments are then done
        // and the third is not.
        assertEquals(1, prefs.getInt("cycle_step", 0))
        val colours = segments(id, 7)
        assertEquals(colours[0], colours[1])
        assertNotEquals(colours[1], colours[2])
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The run date is stored as yyyy-MM-dd, which lets a later backup alarm tell whether
        // today's update already ran.
        assertEquals(today, prefs.getString("lastUpdateDate", null))
        assertEquals(2, alarmManager.scheduledAlarms.size)
        assertAlarmsAt2359(TimeZone.getDefault())
    }

    @Test
    fun backupAlarmDoesTheDailyUpdateUnlessOneRanToday() {
        addWidget()
        fire(BACKUP)
        // A backup alarm with no update yet today does the daily work itself.
        assertEquals(1, prefs.getInt("cycle_step", 0))
        assertEquals(2, alarmManager.scheduledAlarms.size)
        // Deferred alarms can come late and together: a backup after today's update changes nothing.
        fire(BACKUP)
        assertEquals(1, prefs.getInt("cycle_step", 0))
    }

    @Test
    fun cycleEndKeepsFlaggedItemsThenAppendsQueuedOnes() {
        // A three-day cycle one day in: the first alarm reaches step 2, the last day, and leaves
        // the queued next_task alone.
        prefs.edit()
            .putInt("cycle_duration", 3)
            .putInt("cycle_step", 1)
            .putString("task_item", """[["a",0,0,0,0,false],["b",0,0,0,0,true],["c",0,0,0,0,true]]""")
            .putString("next_task", """[["d",0,0,0,0,false]]""")
            .commit()
        addWidget()
        fire(DAILY)
        assertEquals(2, prefs.getInt("cycle_step", 0))
        assertTrue(prefs.contains("next_task"))

        fire(DAILY)
        // The read default of -1 means a removed key cannot pass for the wrapped step 0.
        assertEquals(0, prefs.getInt("cycle_step", -1))
        // At the cycle end, items whose last field is true are kept in order, here b and c. Then d
        // from next_task is appended, and the queue is removed.
        assertEquals("""[["b",0,0,0,0,true],["c",0,0,0,0,true],["d",0,0,0,0,false]]""", prefs.getString("task_item", null))
        assertFalse(prefs.contains("next_task"))
    }

    @Test
    fun timeZoneChangeResetsAlarmsInTheNewZoneWhileAWidgetExists() {
        val timeZoneChanged = Intent(Intent.ACTION_TIMEZONE_CHANGED)
        // With no widget placed, the time zone receiver sends nothing.
        TodoWidgetProvider.TimeZoneReceiver().onReceive(app, timeZoneChanged)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())

        addWidget()
        val original = TimeZone.getDefault()
        // Picks a zone on the other side of UTC from the current one, so the alarm times have to
        // be recomputed to match.
        val zone = TimeZone.getTimeZone(if (original.rawOffset > 0) "America/Anchorage" else "Asia/Tokyo")
        try {
            TimeZone.setDefault(zone)
            app.sendBroadcast(timeZoneChanged)
            idle()
            // The receiver forwards the change as a broadcast of its own. The alarms are then set
            // again in the new zone.
            assertEquals(TIMEZONE_CHANGE, shadowOf(app).broadcastIntents.last().action)
            assertTrue(prefs.getBoolean("alarm_scheduled", false))
            assertAlarmsAt2359(zone)
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(original)
        }
    }

    @Test
    fun firstWidgetRegistersReceiversAndBootRestoresAlarms() {
        sendToProvider(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // Enabling registers three receivers at run time, among them the time zone receiver, but
        // sets no daily alarm by itself.
        assertTrue(receiverClasses().contains(TodoWidgetProvider.TimeZoneReceiver::class.java.name))
        assertEquals(3, receiverClasses().size)
        assertNull(alarm(DAILY))

        // A reboot drops the alarms but keeps the flag that says they were set.
        prefs.edit().putBoolean("alarm_scheduled", true).commit()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(2, alarmManager.scheduledAlarms.size)
    }

    @Test
    fun lastWidgetRemovedCancelsAlarmsAndUnregistersReceivers() {
        addWidget()
        sendToProvider(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertFalse(prefs.getBoolean("alarm_scheduled", true))
        // Only the provider's own entry remains among the run-time receivers.
        assertEquals(listOf(TodoWidgetProvider::class.java.name), receiverClasses())
    }

    @Test
    fun tapOpensMainActivity() {
        val id = addWidget()
        // The root view's click must start MainActivity, which is then built to check that it
        // shows the app name.
        shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals(app.getString(R.string.app_name), text(content))
    }

    private companion object {
        /**
         * Alarms are found by comparing these action strings, so they must equal the provider's
         * exactly.
         */
        const val DAILY = "com.example.grabreak.DAILY_UPDATE"
        const val BACKUP = "com.example.grabreak.BACKUP_UPDATE"
        const val TIMEZONE_CHANGE = "com.example.grabreak.TIMEZONE_CHANGE"
    }
}
