/*
 * Binds a nullable list of SupportedLanguage given at construction, showing each language's name.
 * A tap saves the language code to Prefs, reloads strings and locale through StringUtils, then
 * opens CountryListActivity with the language and an onboarding source.
 */
package com.qualaro.robin.kotlin.ui.language.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.remote.models.onboarding.SupportedLanguage
import com.qualaro.robin.kotlin.session.Session.FontConfig
import com.qualaro.robin.kotlin.ui.countrylistpage.activity.CountryListActivity
import com.qualaro.robin.storage.Prefs
import com.qualaro.utils.StringUtils

/**
 * The languages offered on the onboarding page. Picking one makes it the app's language and opens
 * the list of that language's countries.
 */
class LanguageAdapter(
    private val languages: List<SupportedLanguage>?,
    private val context: Context
) : RecyclerView.Adapter<LanguageAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_search_text, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! is reached only when the list is non-null, because getItemCount returns 0 for a
        // null list and then no row is bound.
        val language = languages!![position]
        holder.name.text = language.languageName
        holder.itemView.setOnClickListener {
            Prefs.putString("selected_language", language.languageCode)
            StringUtils.loadLanguage()
            StringUtils.applyLocale(context.applicationContext)
            val intent = Intent(context, CountryListActivity::class.java)
            // Both extra keys come from Session.FontConfig.OnBoarding, so the country list can
            // read the chosen language object and tell that it was opened from onboarding.
            intent.putExtra(FontConfig.OnBoarding.supportedLanguageKey(), language)
            intent.putExtra("source", FontConfig.OnBoarding.onBoardingSource())
            context.startActivity(intent)
        }
    }

    /**
     * A null list counts as empty.
     */
    override fun getItemCount(): Int = languages?.size ?: 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.item_text)
    }
}
