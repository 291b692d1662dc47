package com.qualaro.robin.kotlin.views.productdetails.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.data.model.response.QuestionsData
import com.qualaro.robin.kotlin.data.model.response.VotableItem

/**
 * The product's questions with their answers. Tapping the up or down count of an answer reports
 * the vote to send: a first vote, its cancellation, or a swap from the other side.
 */
class QuestionsAdapter(
    private val questions: ArrayList<QuestionsData>,
    private val context: Context,
    private val onVote: (position: Int, voteAction: String, item: VotableItem) -> Unit
) : RecyclerView.Adapter<QuestionsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_question, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = questions[position]
        holder.question.text = item.question
        holder.answer.text = item.answer
        holder.answer.visibility = if (item.answer.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.meta.text = listOfNotNull(item.name, item.createdAt).joinToString(" · ")
        bindVotes(holder.up, holder.down, item)
        holder.up.setOnClickListener { onVote(holder.adapterPosition, upVoteAction(item), item) }
        holder.down.setOnClickListener { onVote(holder.adapterPosition, downVoteAction(item), item) }
    }

    override fun getItemCount(): Int = questions.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val question: TextView = view.findViewById(R.id.question_text)
        val answer: TextView = view.findViewById(R.id.answer_text)
        val meta: TextView = view.findViewById(R.id.question_meta)
        val up: TextView = view.findViewById(R.id.vote_up)
        val down: TextView = view.findViewById(R.id.vote_down)
    }

    companion object {
        /** The vote an up tap sends, given the shopper's current vote. */
        fun upVoteAction(item: VotableItem): String = when {
            item.upVoted -> "upvote-cancel"
            item.downVoted -> "swap-to-upvote"
            else -> "upvote"
        }

        /** The vote a down tap sends, given the shopper's current vote. */
        fun downVoteAction(item: VotableItem): String = when {
            item.downVoted -> "downvote-cancel"
            item.upVoted -> "swap-to-downvote"
            else -> "downvote"
        }

        /** Up and down counts, the shopper's own vote in bold. */
        fun bindVotes(up: TextView, down: TextView, item: VotableItem) {
            up.text = "\u25B2 ${item.votesUp ?: 0}"
            down.text = "\u25BC ${item.votesDown ?: 0}"
            up.setTypeface(null, if (item.upVoted) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
            down.setTypeface(null, if (item.downVoted) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
    }
}
