/*
 * Shows the preferences fragment under a top bar whose home button closes the screen. The fragment
 * inflates the preferences from XML, opens SettingDialog when the download format entry is tapped,
 * and listens to the shared preferences from its onCreate to its onDestroy, asking Utils to apply
 * the language again whenever the language key changes. attachBaseContext wraps the base context
 * through MultiLanguages, so this screen itself is drawn in the chosen language.
 */
package com.zenravex.unitube.activitys

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceFragment

import androidx.appcompat.app.AppCompatActivity

import com.hjq.language.MultiLanguages
import com.zenravex.unitube.R
import com.zenravex.unitube.layout.FileTopBarLayout
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.view.SettingDialog

/**
 * Settings screen over the default preferences that the app reads: language, autodownload, limit,
 * onlywifi and storage, plus the download format and quality through SettingDialog.
 */
class SettingsActivity : AppCompatActivity() {

    class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_preferences)
            // Returning true marks the click as handled, so the preference takes no action of its
            // own.
            findPreference("download_format").setOnPreferenceClickListener {
                SettingDialog(activity).show()
                true
            }
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onDestroy() {
            // Removed before super.onDestroy so the shared preferences stop calling a fragment
            // that is going away.
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
            super.onDestroy()
        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // key may be null, for example when the preferences are cleared; the equality check
            // then simply does nothing.
            if (key == "language") {
                Utils.changeLanguage(true)
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(MultiLanguages.attach(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val fileTopBarLayout: FileTopBarLayout = findViewById(R.id.file_top_bar_layout)
        fileTopBarLayout.showInSettingActivity()
        fileTopBarLayout.changeBackIcon(R.drawable.baseline_arrow_back_24)
        fileTopBarLayout.changeTilte(getString(R.string.settings))
        fileTopBarLayout.setListener(object : FileTopBarLayout.FileTopBarLayoutListener {
            override fun buttonTap(buttonData: FileTopBarLayout.ButtonData) {
                if (buttonData.type == FileTopBarLayout.ButtonType.HOME) {
                    finish()
                }
            }

            override fun statusChange(status: FileTopBarLayout.TopBarStatus) {
            }
        })
        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would build a second fragment and drop the restored one's state.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }
}
