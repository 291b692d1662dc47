package com.qualaro.robin.kotlin.presentation.rewards.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.qualaro.robin.kotlin.ui.growaverewards.fragment.EarnRewardsFragment
import com.qualaro.robin.kotlin.ui.growaverewards.fragment.GetRewardsFragment

/**
 * The two Growave tabs, one per title: the rewards to buy with points, whose loaded balance goes
 * to onUpdatePoints, then the ways to earn points.
 */
class RewardsPagerAdapter(
    fragment: Fragment,
    private val tabTitles: Array<String>,
    private val viewPager: ViewPager2,
    private val onUpdatePoints: (Int) -> Unit
) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tabTitles.size

    override fun createFragment(position: Int): Fragment =
        if (position == 0) GetRewardsFragment(viewPager, onUpdatePoints) else EarnRewardsFragment()
}
