package com.nordavo.grabreak

import android.app.Activity
import android.os.Bundle

// The app's launcher entry, which the widget's tap opens.
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
