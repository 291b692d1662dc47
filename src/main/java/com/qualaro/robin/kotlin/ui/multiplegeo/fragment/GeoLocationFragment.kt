/*
 * Shows a vertical list of entries read from the multiple_geos array in
 * FeatureFlags.addonConfigJson. Once the view exists, onViewCreated calls loadGeoLocations, which
 * turns each JSON object into an ActionItem, then creates a GeoLocationAdapter, attaches it to the
 * rvGeoLocation RecyclerView and fills it. The adapter field is replaced each time the view is
 * created.
 */
package com.qualaro.robin.kotlin.ui.multiplegeo.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.shared.geo.adapter.GeoLocationAdapter

import app.core.model.FeatureFlags
import model.ActionItem

class GeoLocationFragment : Fragment() {
    private var adapter: GeoLocationAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
            = inflater.inflate(R.layout.fragment_geo_location, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadGeoLocations()
    }

    private fun loadGeoLocations() {
        try {
            // A missing multiple_geos key, or an entry without appid, display_name or image_url,
            // throws a JSONException; the catch below then prints it and the list is left
            // unfilled.
            val arrGeoLocations = FeatureFlags.addonConfigJson.getJSONArray("multiple_geos")

            val actionItems = ArrayList<ActionItem>()
            var i = 0
            val length = arrGeoLocations.length()
            // Needed because do-while runs its body before testing; an empty array would otherwise
            // call getJSONObject(0) and throw.
            if (length > 0) {
                do {
                    val jsonInner1 = arrGeoLocations.getJSONObject(i)
                    var actionItem = ActionItem()

                    actionItem.setAppid(jsonInner1.getString("appid"))
                    actionItem.setDisplay_name(jsonInner1.getString("display_name"))
                    actionItem.setImageUrl(jsonInner1.getString("image_url"))
                    actionItems.add(actionItem)

                    i += 1
                } while (i < length)
            }
            adapter = GeoLocationAdapter(requireContext())

            val layoutManager = LinearLayoutManager(requireContext())
            requireView().findViewById<RecyclerView>(ViewIds.rvGeoLocation).setLayoutManager(layoutManager)
            requireView().findViewById<RecyclerView>(ViewIds.rvGeoLocation).setAdapter(adapter)
            // Items are added to the adapter's own list after it is attached, so
            // notifyDataSetChanged is required to redraw them.
            adapter!!.getItems().addAll(actionItems)
            adapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }




}
