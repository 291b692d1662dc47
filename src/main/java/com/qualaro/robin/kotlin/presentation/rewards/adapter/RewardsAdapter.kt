/*
 * The constructor used sets mode, which picks the list getItemCount counts, the layout rows use
 * and the bind method that fills them. The history list also works as a ListView adapter: getView
 * runs the same create and bind steps, keeping the holder in the row's tag, and its observers hear
 * only updateItems. Callers fill the rewards and earn lists themselves, and rewards rows read
 * totalPoints, so a balance set after binding shows only when rows are bound again.
 */
package com.qualaro.robin.kotlin.presentation.rewards.adapter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.clienthistory.Reward
import com.qualaro.robin.kotlin.core.model.clienthistory.EarnRulesResponse.EarnRule
import store.core.model.CreditHistoryEntry

/**
 * The rewards lists, one per constructor:
 * - the Rewardify history of the rewards screen (a ListView): each line with its points and date;
 *   a redeemed reward also shows its code with copy (action 0) and cancel (action 1), reported to
 *   the OnActionListener with the row;
 * - the Growave rewards to buy with points: redeem when the balance allows (onRedeem gets the
 *   reward id, row and reward), the code once redeemed, else a button to the earn tab;
 * - the Growave ways to earn points: each opens its popup through onEarn (points, source and the
 *   referral texts).
 */
class RewardsAdapter private constructor(
    private val context: Context,
    private val activity: Activity?,
    private val viewPager: ViewPager2?,
    private val onRedeem: ((rewardId: Int, position: Int, reward: Reward) -> Unit)?,
    private val onEarn: ((String?, String?, String?, String, String, String, String) -> Unit)?,
    private val mode: Int
) : RecyclerView.Adapter<RewardsAdapter.ViewHolder>(), ListAdapter {

    /**
     * Only history rows call it; each click reads the listener when pressed, so with none set the
     * clicks do nothing.
     */
    fun interface OnActionListener {
        fun onAction(action: Int, position: Int)
    }

    /**
     * Replaced whole by the history constructor and by updateItems; the ListView methods read it
     * whatever the mode.
     */
    private var history: List<CreditHistoryEntry> = ArrayList()
    /**
     * Filled by callers through getRewardList, which returns this same list; changes show only
     * after a notify call.
     */
    private val rewardList: MutableList<Reward> = ArrayList()
    val items: MutableList<EarnRule> = ArrayList()
    /**
     * Balance compared with each reward's cost; until updateTotalPoints it is 0, so Redeem shows
     * only for rewards costing 0 or less.
     */
    private var totalPoints = 0
    private var actionListener: OnActionListener? = null
    /**
     * Observers of the ListView side, kept apart from RecyclerView's own; RecyclerView notify
     * calls do not reach them.
     */
    private val listObservers = DataSetObservable()

    /**
     * Mode is HISTORY; the reward and earn lists stay empty.
     */
    constructor(context: Context, history: List<CreditHistoryEntry>) :
            this(context, null, null, null, null, HISTORY) {
        this.history = history
    }

    /**
     * viewPager may be null, and then the Earn points button does nothing.
     */
    constructor(
        context: Context,
        activity: Activity,
        viewPager: ViewPager2?,
        onRedeem: (rewardId: Int, position: Int, reward: Reward) -> Unit
    ) : this(context, activity, viewPager, onRedeem, null, REWARDS)

    constructor(
        context: Context,
        activity: Activity,
        onEarn: (String?, String?, String?, String, String, String, String) -> Unit
    ) : this(context, activity, null, null, onEarn, EARN)

    fun setOnActionListener(listener: OnActionListener) {
        actionListener = listener
    }

    /** New history lines; the ListView showing them is told too. */
    fun updateItems(history: List<CreditHistoryEntry>) {
        this.history = history
        // RecyclerView observers get no notice here, so a RecyclerView showing this adapter keeps
        // its old rows until told separately.
        listObservers.notifyChanged()
    }

    /**
     * Returns the live list, not a copy, so callers add rewards straight into it.
     */
    fun getRewardList(): MutableList<Reward> = rewardList

    fun updateTotalPoints(points: Int) {
        // Redraws nothing; rows show the new balance only when rebound, for example through
        // refreshItem.
        totalPoints = points
    }

    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = when (mode) {
        HISTORY -> history.size
        REWARDS -> rewardList.size
        else -> items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Rewards and earn rules share item_reward; only history uses item_credit_history.
        val layout = if (mode == HISTORY) R.layout.item_credit_history else R.layout.item_reward
        return ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val row = holder.itemView
        when (mode) {
            HISTORY -> bindHistory(row, history[position], position)
            REWARDS -> bindReward(row, rewardList[position], position)
            else -> bindEarnRule(row, items[position])
        }
    }

    private fun bindHistory(row: View, entry: CreditHistoryEntry, position: Int) {
        row.findViewById<TextView>(R.id.credit_description).text = entry.description
        row.findViewById<TextView>(R.id.credit_points).text = entry.points
        row.findViewById<TextView>(R.id.credit_date).text = entry.createdAt
        // A line with an empty code hides the whole code box.
        row.findViewById<View>(R.id.credit_code_layout).visibility =
            if (entry.code.isEmpty()) View.GONE else View.VISIBLE
        row.findViewById<TextView>(R.id.credit_code).text = entry.code
        row.findViewById<Button>(R.id.credit_copy).setOnClickListener { actionListener?.onAction(0, position) }
        row.findViewById<Button>(R.id.credit_cancel).setOnClickListener { actionListener?.onAction(1, position) }
    }

    private fun bindReward(row: View, reward: Reward, position: Int) {
        row.findViewById<TextView>(R.id.reward_title).text = reward.title
        row.findViewById<TextView>(R.id.reward_points).text = "${reward.points} points"
        val code = row.findViewById<TextView>(R.id.reward_code)
        val action = row.findViewById<Button>(R.id.reward_action)
        // Set on every bind, as rows are reused: hidden for a null or empty code.
        code.visibility = if (reward.discountCode.isNullOrEmpty()) View.GONE else View.VISIBLE
        code.text = reward.discountCode
        // Branch order decides the button. Example: a reward costing 200 with no code shows Redeem
        // at a balance of 250 and Earn points at 150; once it has a code, copy wins whatever the
        // balance.
        when {
            !reward.discountCode.isNullOrEmpty() -> {
                action.setText(android.R.string.copy)
                // Reached only when discountCode is neither null nor empty.
                action.setOnClickListener { copyToClipboard(reward.discountCode!!) }
            }
            totalPoints >= reward.points -> {
                action.text = "Redeem"
                action.setOnClickListener { onRedeem?.invoke(reward.id, position, reward) }
            }
            else -> {
                action.text = "Earn points"
                // Moves the pager to its second page; with a null viewPager nothing happens.
                action.setOnClickListener { viewPager?.currentItem = 1 }
            }
        }
    }

    private fun bindEarnRule(row: View, rule: EarnRule) {
        row.findViewById<TextView>(R.id.reward_title).text = rule.title
        // The plus sign marks points gained, against the cost shown on reward rows.
        row.findViewById<TextView>(R.id.reward_points).text = "+${rule.points} points"
        // Earn rows never show a code; set on each bind because rows are reused.
        row.findViewById<View>(R.id.reward_code).visibility = View.GONE
        val action = row.findViewById<Button>(R.id.reward_action)
        action.text = rule.title
        action.setOnClickListener {
            // Arguments in order: points as text, source and refer_title, which may be null, then
            // description, link, sender and receiver values, with null passed as empty text.
            onEarn?.invoke(
                rule.points.toString(), rule.source, rule.refer_title, rule.refer_description ?: "",
                rule.referal_link ?: "", rule.refer_sender_val ?: "", rule.refer_receiver_val ?: ""
            )
        }
    }

    private fun copyToClipboard(code: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
    }

    // ListView side, used by the rewards screen's history list

    override fun getCount(): Int = itemCount

    /**
     * Reads history whatever the mode.
     */
    override fun getItem(position: Int): Any = history[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemViewType(position: Int): Int = 0

    override fun getViewTypeCount(): Int = 1

    override fun isEmpty(): Boolean = itemCount == 0

    override fun areAllItemsEnabled(): Boolean = true

    override fun isEnabled(position: Int): Boolean = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the holder kept in a recycled row's tag; otherwise makes a new row the
        // RecyclerView way.
        val holder = convertView?.tag as? ViewHolder ?: onCreateViewHolder(parent, 0)
        holder.itemView.tag = holder
        onBindViewHolder(holder, position)
        return holder.itemView
    }

    /**
     * The ListView registers here; these are the observers updateItems notifies.
     */
    override fun registerDataSetObserver(observer: DataSetObserver) {
        listObservers.registerObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        listObservers.unregisterObserver(observer)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Modes set by the constructors and never changed afterwards.
     */
    private companion object {
        const val HISTORY = 0
        const val REWARDS = 1
        const val EARN = 2
    }
}
