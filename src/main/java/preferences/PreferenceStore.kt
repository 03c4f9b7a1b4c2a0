package preferences

import android.content.Context
import android.content.SharedPreferences

object PreferenceStore {
    // Every key of the widget (task lists, cycle, alarm flag) lives in this one file.
    private const val PREFS_NAME = "grabreak"

    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
