/*
 * Gathers these view ids as compile-time constants in one object for the widget code.
 */
package widget

import com.nordavo.grabreak.R

// The views of res/layout/todo_widget.xml.
object WidgetIds {
    const val ROOT = R.id.widget_root
    const val PROGRESS = R.id.progress_image
    const val TASK_LIST = R.id.task_list
    const val EMPTY_VIEW = R.id.empty_view
}
