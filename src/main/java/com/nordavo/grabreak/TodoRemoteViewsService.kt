/*
 * Supplies the rows of the widget's task list. The service hands the host one factory per request.
 * The factory decodes the JSON list stored under task_item in the shared preferences and keeps it
 * in memory. The host calls onCreate, then onDataSetChanged whenever the data is marked changed,
 * and reads the rows by position in between.
 */
package com.nordavo.grabreak

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import preferences.PreferenceStore

import widget.TaskListCodec

class TodoRemoteViewsService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = TaskRowFactory(applicationContext)

    // One row per item of task_item, showing the item's first field.
    class TaskRowFactory(private val context: Context) : RemoteViewsFactory {
        private var items: List<List<Any?>> = emptyList()

        // Loads the list at once, so getCount is right before any data change has been signalled.
        override fun onCreate() = onDataSetChanged()

        // Read when the factory is made and again after notifyAppWidgetViewDataChanged.
        override fun onDataSetChanged() {
            val json = PreferenceStore.getPreferences(context).getString("task_item", "[]")
            items = TaskListCodec().decode(json!!)
        }

        override fun onDestroy() {}

        override fun getCount() = items.size

        override fun getViewAt(position: Int) = RemoteViews(context.packageName, R.layout.task_row).apply {
            setTextViewText(R.id.task_text, items[position][0].toString())
        }

        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount() = 1

        override fun getItemId(position: Int) = position.toLong()

        override fun hasStableIds() = false
    }
}
