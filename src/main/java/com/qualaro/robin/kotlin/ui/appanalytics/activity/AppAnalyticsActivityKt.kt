/*
 * Hosts the app-analytics screen: it inflates that screen's layout, installs the layout's toolbar
 * as the action bar with an up arrow, and treats up navigation as a back press.
 */
package com.qualaro.robin.kotlin.ui.appanalytics.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleObserver
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds

class AppAnalyticsActivityKt : AppCompatActivity(), LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_analytics_kt)
        lifecycle.addObserver(this)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        // The !! relies on setSupportActionBar having just installed a toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
