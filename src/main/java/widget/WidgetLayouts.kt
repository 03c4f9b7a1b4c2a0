/*
 * Names the widget's layout resource once, as a compile-time constant.
 */
package widget

import com.nordavo.grabreak.R

object WidgetLayouts {
    const val TODO_WIDGET = R.layout.todo_widget
}
