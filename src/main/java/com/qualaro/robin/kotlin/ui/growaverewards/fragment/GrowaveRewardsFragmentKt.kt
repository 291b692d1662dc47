/*
 * Hosts the two reward tabs in a ViewPager2 and shows the point balance above them. setupTabs
 * builds the translated tab titles and balance label, falling back to string resources. It gives
 * the pager adapter a callback that writes formatted points into tvPoints, then links the tab
 * strip to the pager. It runs from onViewCreated because every step looks views up through
 * requireView.
 */
package com.qualaro.robin.kotlin.ui.growaverewards.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.mvvm.factory.GrowaveRewardsViewModelFactory
import com.qualaro.robin.kotlin.data.viewmodel.GrowaveRewardsViewModel
import com.qualaro.robin.kotlin.presentation.rewards.adapter.RewardsPagerAdapter
import com.qualaro.robin.kotlin.translation.TranslationKeys2
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontTextView
import java.math.RoundingMode
import java.text.DecimalFormat

class GrowaveRewardsFragmentKt : Fragment(), LifecycleObserver {
    // Retrieve the view model instance from the current fragment
    private val viewModel: GrowaveRewardsViewModel by lazy {
        // Created only on first access, scoped to this fragment by the provider.
        val factory = GrowaveRewardsViewModelFactory(requireContext())
        val viewModelInstance = ViewModelProvider(
            this,
            factory
        ).get(GrowaveRewardsViewModel::class.java)

        return@lazy viewModelInstance
    }


    // Set the tabs
    private fun setupTabs() {
        // fetchTranslation takes a translation key plus the resource string to use as its
        // fallback.
        val getRewards = StringUtils.fetchTranslation(
            TranslationKeys2.getRewardsKey(),
            resources.getString(R.string.str_get_rewards)
        )
        val earnRewards = StringUtils.fetchTranslation(
            TranslationKeys2.earnRewardsKey(),
            resources.getString(R.string.str_earn_rewards)
        )

        // Array order fixes tab order: position 0 is the get-rewards tab and position 1 the
        // earn-rewards tab, and configureTab indexes this same array.
        val tabTitles = arrayOf(getRewards, earnRewards)

        requireView().findViewById<FontTextView>(ViewIds.tvBalanceLabel).text = StringUtils.fetchTranslation(
            TranslationKeys2.yourBalanceKey(),
            getString(R.string.your_balance)
        )

        requireView().findViewById<ViewPager2>(ViewIds.vpRewards).adapter = RewardsPagerAdapter(
            this,
            tabTitles,
            requireView().findViewById(ViewIds.vpRewards),
            onUpdatePoints = {
                try {
                    // With pattern "0.00" and RoundingMode.DOWN the value is truncated to two
                    // decimals: 1234.567 becomes "1234.56", and 150 becomes "150.00".
                    val df = DecimalFormat("0.00")
                    df.roundingMode = RoundingMode.DOWN
                    // requireView throws if the view has already been destroyed when the callback
                    // fires; the catch below absorbs that.
                    requireView().findViewById<FontTextView>(ViewIds.tvPoints).text = df.format(it.toFloat())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        )

        // Runs after the pager's adapter is set, because TabLayoutMediator.attach throws if the
        // ViewPager2 has no adapter yet.
        TabLayoutMediator(
            requireView().findViewById(ViewIds.tabLayout),
            requireView().findViewById(ViewIds.vpRewards),
        ) { tab, position ->
            configureTab(tabTitles, tab, position)
        }.attach()
    }

    // Set the title of each tab
    private fun configureTab(tabTitles: Array<String>, tab: TabLayout.Tab, position: Int) {
        // Position comes from the mediator for each pager item, so the pager adapter must not
        // report more items than tabTitles has entries.
        tab.text = tabTitles[position]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_growave_rewards_kt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTabs()
    }

}
