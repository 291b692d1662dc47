/*
 * Shows the current user's rewards in a list and lets the user redeem one. onViewCreated calls
 * setupViews, which builds the adapter with a redeem callback, attaches it to the list, shows the
 * progress dialog and starts loadRewards. A successful load appends the rewards to the adapter's
 * list, sets the total points and passes them to onUpdateUI. A redeem goes through the same view
 * model, and on a "success" status it stores the discount code on that reward and redraws its row.
 */
package com.qualaro.robin.kotlin.ui.growaverewards.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.qualaro.robin.R
import com.qualaro.robin.ViewIds
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as crashLogger
import com.qualaro.robin.kotlin.mvvm.factory.GrowaveRewardsViewModelFactory
import com.qualaro.robin.kotlin.clienthistory.Reward
import com.qualaro.robin.kotlin.data.viewmodel.GrowaveRewardsViewModel
import com.qualaro.robin.kotlin.presentation.rewards.adapter.RewardsAdapter
import com.qualaro.robin.kotlin.customWidget.ProgressDialogManager
import app.core.model.UserSession

/**
 * Rewards list page inside the pager. onUpdateUI receives the total points, and only after a
 * non-empty rewards response. The defaults are for a page the system recreates, which has neither.
 */
class GetRewardsFragment(
    private val viewPager: ViewPager2? = null,
    // Called with the total points once the rewards are loaded
    private val onUpdateUI: (point: Int) -> Unit = {}
) : Fragment(), LifecycleObserver {
    // Assigned in setupViews before any fetch starts; both view model callbacks dereference it
    // with !!, so they rely on setupViews having run first.
    private var adapter: RewardsAdapter? = null

    // Retrieve the view model instance from the current fragment
    private val viewModel: GrowaveRewardsViewModel by lazy {
        // Built on first access, which needs the fragment attached because requireContext throws
        // otherwise; ViewModelProvider(this) scopes the instance to this fragment's store.
        val factory = GrowaveRewardsViewModelFactory(requireContext())
        val viewModelInstance = ViewModelProvider(
            this,
            factory
        ).get(GrowaveRewardsViewModel::class.java)

        return@lazy viewModelInstance
    }


    // Reads the signed-in user's email and asks the view model for rewards; every outcome,
    // including a synchronous throw, dismisses the dialog that setupViews opened.
    private fun loadRewards() {
        try {
            val email = UserSession.getCurrentUser().email

            viewModel.fetchRewards(
                email,
                {
                    ProgressDialogManager.dismiss()
                    // An empty response leaves the list as it is and skips onUpdateUI, so the
                    // points callback fires only when at least one reward arrives.
                    if (it.rewards.isNotEmpty()) {
                        // Appends to whatever the adapter already holds instead of replacing it,
                        // then a full notifyDataSetChanged redraws every row.
                        adapter!!.getRewardList().addAll(it.rewards)
                        adapter!!.updateTotalPoints(it.totalPoints.toInt())
                        adapter!!.notifyDataSetChanged()
                        onUpdateUI(it.totalPoints.toInt())
                    }
                },
                {
                    ProgressDialogManager.dismiss()
                }
            )
        } catch (e: Exception) {
            // Covers exceptions thrown before the request is handed off, such as from
            // getCurrentUser, so the dialog does not stay on screen.
            ProgressDialogManager.dismiss()
            crashLogger.logException(e, true)
            e.printStackTrace()
        }
    }

    // The adapter must exist before it is attached and before loadRewards runs, and the dialog is
    // shown before the fetch so the callbacks have something to dismiss.
    private fun setupViews() {
        adapter = RewardsAdapter(
            requireContext(),
            requireActivity(),
            viewPager,
            { rewardId, position, reward ->
                redeemReward(rewardId, position, reward)
            }
        )

        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(ViewIds.rvRewards).layoutManager =
            layoutManager
        requireView().findViewById<RecyclerView>(ViewIds.rvRewards).adapter = adapter

        ProgressDialogManager.show(requireContext())
        loadRewards()
    }

    // Called by the adapter with the reward's id, its row position and the reward object itself.
    private fun redeemReward(rewardId: Int, position: Int, reward: Reward) {
        try {
            val email = UserSession.getCurrentUser().email

            viewModel.redeemReward(
                rewardId,
                email,
                onSuccess = {
                    ProgressDialogManager.dismiss()
                    if (it.status == "success") {
                        ProgressDialogManager.dismiss()
                        // Mutates the Reward passed in from the adapter, then
                        // refreshItem(position) redraws only that row so it shows the new code.
                        reward.discountCode = it.data!!.discountCode
                        adapter!!.refreshItem(position)
                    }
                },
                onFailure = {
                    ProgressDialogManager.dismiss()
                }
            )
        } catch (e: Exception) {
            ProgressDialogManager.dismiss()
            crashLogger.logException(e, true)
            e.printStackTrace()
        }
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
        return inflater.inflate(R.layout.fragment_get_rewards, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Runs here and not in onCreateView because setupViews reads the list through
            // requireView; failures are logged and the empty page stays up.
            setupViews()
        } catch (e: Exception) {
            crashLogger.logException(e, true)
            e.printStackTrace()
        }

    }

}
