/*
 * Shows the question list for one product and lets the user post new questions and vote on
 * existing ones. onViewCreated calls setViews, which styles and wires the buttons, reads productId
 * from the host activity's intent and then calls fetchQuestions. Questions are posted from the
 * inline post button, from a dialog for a signed-in user, or from an email dialog when there is no
 * current user, and each successful post calls fetchQuestions again. Votes go from an adapter row
 * through submitVote and handleVoteResponse to updateVoteCounts, which changes the row's item and
 * refreshes the adapter that fetchQuestions last built.
 */
package com.qualaro.robin.kotlin.ui.productdetails.fragment

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.R
import com.qualaro.robin.kotlin.customWidget.CustomTextInputEditText
import com.qualaro.robin.kotlin.customWidget.CustomTextInputLayout
import com.qualaro.robin.kotlin.data.factory.ViewModelFactory
import com.qualaro.robin.kotlin.data.model.request.AskQuestionRequest
import com.qualaro.robin.kotlin.data.model.request.VoteRequest
import com.qualaro.robin.kotlin.data.model.response.QuestionsData
import com.qualaro.robin.kotlin.data.model.response.QuestionsResponse
import com.qualaro.robin.kotlin.data.model.response.VotableItem
import com.qualaro.robin.kotlin.data.viewmodel.AskQuestionViewModel
import com.qualaro.robin.kotlin.MyApplicationKt.Companion as exceptionReporter
import com.qualaro.robin.kotlin.labels.Labels
import com.qualaro.robin.kotlin.labels.TranslationKeys
import com.qualaro.robin.kotlin.session.ActionLogger
import com.qualaro.robin.kotlin.views.productdetails.adapter.QuestionsAdapter
import com.qualaro.utils.StoreUiHelper
import com.qualaro.utils.StringUtils
import com.qualaro.widget.other.FontEditText
import com.qualaro.widget.other.FontTextView
import services.EventTracker
import app.core.model.AppConfig
import app.core.model.FeatureFlags
import app.core.model.UserSession
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Every view lookup goes through requireView, so these methods may run only while the fragment's
 * view exists.
 */
class AskQuestionFragment : Fragment() {
    /**
     * Empty until setViews copies the "productId" intent extra into it. If that extra is missing,
     * the !! throws inside setViews' try, so the button listeners and the first fetch are skipped.
     */
    var productId: String = ""
    /**
     * Built on first use and scoped to this fragment through the factory. requireContext means the
     * first use must happen while the fragment is attached.
     */
    private val viewModel: AskQuestionViewModel by lazy {
        val factory = ViewModelFactory(requireContext())
        ViewModelProvider(this, factory).get(AskQuestionViewModel::class.java)
    }
    /**
     * Replaced by a new adapter after each successful fetch. updateVoteCounts refreshes whichever
     * adapter is current.
     */
    var adapter: QuestionsAdapter?=null


    /**
     * Path for a signed-in user: the question is typed into the dialog's own field, not
     * etQuestion, and the name and email come from the current UserSession user.
     */
    private fun showAskQuestionDialog() {
        try {
            val dialogAskQuestion = Dialog(requireContext(), android.R.style.Theme_Material_Light_Dialog)
        dialogAskQuestion.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogAskQuestion.setContentView(R.layout.layout_ask_question_dialog)
        dialogAskQuestion.setCancelable(true)
        // The window's current attributes are copied first, so that only width, height and gravity
        // change. The dialog then fills the screen width and is only as tall as its content.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialogAskQuestion.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialogAskQuestion.window!!.attributes = lp
        dialogAskQuestion.show()
        dialogAskQuestion.findViewById<FontTextView>(R.id.ask_now).setOnClickListener {
            if (dialogAskQuestion.findViewById<CustomTextInputEditText>(R.id.tiEtQuestion).text!!.isEmpty()) {
                StoreUiHelper.showToast(requireContext(), getString(R.string.enter_question))
            } else {
                val questionText=dialogAskQuestion.findViewById<CustomTextInputEditText>(R.id.tiEtQuestion).text.toString()
                val userEmail = UserSession.getCurrentUser().email
                val userName = UserSession.getCurrentUser().name
                val appId =AppConfig.APP_ID
                val productId =this.productId

                val postQuestionRequest = AskQuestionRequest(questionText,userEmail,userName,appId,productId)
                // On success the response body is parsed as JSON and its "message" is shown
                // (optString gives an empty string if the key is absent). fetchQuestions then
                // reloads the list so the new question appears.
                viewModel.submitQuestion(postQuestionRequest, {body: ResponseBody ->

                    val jsonObj = JSONObject(body.string())
                    StoreUiHelper.showToast(requireContext(),jsonObj.optString("message") )
                    EventTracker.trackEvent("ask_a_question")
                    fetchQuestions()
            },{error->
                    StoreUiHelper.showToast(activity, error.toString())

                })

                // The dialog closes as soon as the request is sent, without waiting for a result.
                // The callbacks do not use the dialog, so they still run after it is gone.
                dialogAskQuestion.dismiss()
            }
        }

        dialogAskQuestion.findViewById<FontTextView>(R.id.dismiss).setOnClickListener {
            dialogAskQuestion.dismiss()
        }
        }catch (e:Exception){
            exceptionReporter.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Path when there is no current user: the question text is read from the fragment's etQuestion
     * field, the email from this dialog, and the name is sent as an empty string.
     */
    private fun showAskEmailDialog() {

        try {
            val dialogAskEmail = Dialog(requireContext(), android.R.style.Theme_Material_Light_Dialog)

            dialogAskEmail.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogAskEmail.setContentView(R.layout.layout_ask_questions_dialog)
            dialogAskEmail.setCancelable(true)
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(dialogAskEmail.window!!.attributes)
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            dialogAskEmail.window!!.attributes = lp
            // Uses the translated hint when one exists for the key, otherwise the bundled
            // email_hint string.
            dialogAskEmail.findViewById<CustomTextInputLayout>(R.id.email_hint_dialog_layout).hint = StringUtils.fetchTranslation(TranslationKeys.emailHintKey(),
                requireContext().getString(R.string.email_hint))
            dialogAskEmail.show()
            dialogAskEmail.findViewById<FontTextView>(R.id.post).setOnClickListener {
                // The request is sent only if the email passes isValidEmail and is not empty. Any
                // other input leaves the dialog open and shows enter_email_message.
                if (StoreUiHelper.isValidEmail(dialogAskEmail.findViewById<CustomTextInputEditText>(R.id.tiEtEmail).text.toString()) && dialogAskEmail.findViewById<CustomTextInputEditText>(R.id.tiEtEmail).text!!.isNotEmpty()) {


                    val questionText=requireView().findViewById<FontEditText>(R.id.etQuestion).text.toString()
                    val userEmail = dialogAskEmail.findViewById<CustomTextInputEditText>(R.id.tiEtEmail).text.toString()
                    val userName = ""
                    val appId =AppConfig.APP_ID
                    val productId =this.productId

                    val postQuestionRequest = AskQuestionRequest(questionText,userEmail,userName,appId,productId)
                    viewModel.submitQuestion(postQuestionRequest, {body: ResponseBody ->

                            val jsonObj = JSONObject(body.string())
                        StoreUiHelper.showToast(requireContext(),jsonObj.optString("message") )
                        EventTracker.trackEvent("ask_a_question")
                        // etQuestion is cleared only on success, so after a failed post the typed
                        // question stays there for another try.
                        requireView().findViewById<FontEditText>(R.id.etQuestion).setText("")
                        fetchQuestions()
                        },{error->
                        StoreUiHelper.showToast(activity, error.toString())
                    })
                    dialogAskEmail.dismiss()

                } else {
                    StoreUiHelper.showToast(requireContext(), getString(R.string.enter_email_message))
                }
            }

            dialogAskEmail.findViewById<FontTextView>(R.id.dismiss).setOnClickListener {
                dialogAskEmail.dismiss()
            }
        }catch (e:Exception){
            exceptionReporter.reportException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Loads the questions for productId. On success it rebuilds the layout manager and adapter
     * each time and switches between the list and the empty state. Both an empty result and an
     * error show the empty state through showAskView.
     */
    private fun fetchQuestions() {
        try {
            viewModel.getQuestions(productId,{ body ->

                requireView().findViewById<RecyclerView>(R.id.question_list_rv).layoutManager =
                    LinearLayoutManager(requireContext())
                // Added only once, since this runs again after every posted question
                if (requireView().findViewById<RecyclerView>(R.id.question_list_rv).itemDecorationCount == 0) {
                    requireView().findViewById<RecyclerView>(R.id.question_list_rv).addItemDecoration(
                        DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
                    )
                }
                // The adapter gets the list returned by the server and a callback that sends each
                // vote, with its row position and item, to submitVote.
                adapter = QuestionsAdapter(body.data as ArrayList<QuestionsData>, requireContext())
                { position, voteAction, questionsData ->
                    submitVote(position, voteAction, questionsData)
                }
                requireView().findViewById<RecyclerView>(R.id.question_list_rv).adapter = adapter

                // A non-empty list shows the list and its header and hides the default layout.
                // showAskView does the reverse.
                if (body.data.isNotEmpty()) {
                    requireView().findViewById<RecyclerView>(R.id.question_list_rv).visibility = View.VISIBLE
                    requireView().findViewById<FontTextView>(R.id.recent_list_text).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.questions_default_layout).visibility = View.GONE
                }
                else
                    showAskView()

            },{error->
                showAskView()
            })


        }catch (e:Exception){
            exceptionReporter.reportException(e, true)
            e.printStackTrace()
        }
    }

    /**
     * Sends the vote action string in a VoteRequest, keyed by the row position. The item is passed
     * on so that a successful response can update its counts locally without fetching the list
     * again.
     */
    private fun submitVote(position: Int, voteAction: String, item: VotableItem) {
        try {
            viewModel.castVote(
                position, VoteRequest(voteAction),
                { response ->
                    handleVoteResponse(response, voteAction, item)
                },
                { error ->
                    StoreUiHelper.showToast(activity, error.toString())
                }
            )
        } catch (e: Exception) {
            exceptionReporter.reportException(e, true)
            println(e.printStackTrace())
        }
    }

    /**
     * Counts change only when the status is exactly "success". Any other status shows vote_error
     * and leaves the item as it was, so the row keeps showing its earlier state.
     */
    private fun handleVoteResponse(response: QuestionsResponse, voteAction: String, item: VotableItem) {
        if (response.status == "success") {
            StoreUiHelper.showToast(activity, resources.getString(R.string.thanks_for_vote))
            updateVoteCounts(voteAction, item)
        } else {
            StoreUiHelper.showToast(activity, resources.getString(R.string.vote_error))
        }
    }

    // Applies the accepted vote to the item locally and refreshes the list
    private fun updateVoteCounts(voteAction: String, item: VotableItem) {
        // Each action sets the flags and adjusts the counts together. For example, with votesUp 4,
        // votesDown 2 and upVoted true, "swap-to-downvote" gives upVoted false, downVoted true,
        // votesUp 3 and votesDown 3. An action string that matches no branch changes nothing, but
        // the adapter is still refreshed.
        when (voteAction) {
            "upvote" -> {
                item.upVoted = true
                item.votesUp = item.votesUp!! + 1
            }
            "upvote-cancel" -> {
                item.upVoted = false
                item.votesUp = item.votesUp!! - 1
            }
            "swap-to-upvote" -> {
                item.upVoted = true
                item.downVoted = false
                item.votesUp = item.votesUp!! + 1
                item.votesDown = item.votesDown!! - 1
            }
            "downvote" -> {
                item.downVoted = true
                item.votesDown = item.votesDown!! + 1
            }
            "downvote-cancel" -> {
                item.downVoted = false
                item.votesDown = item.votesDown!! - 1
            }
            "swap-to-downvote" -> {
                item.upVoted = false
                item.downVoted = true
                item.votesUp = item.votesUp!! - 1
                item.votesDown = item.votesDown!! + 1
            }
        }
        // Redraws every row, because the row position is not kept here. The item is an element of
        // the list the adapter holds, so the change shows once the row is drawn again.
        adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_ask_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here rather than in onCreate because setViews needs the inflated view.
        setViews()
    }

    fun setViews() {
        try {

            // The button and the recent-questions header use the toolbar content color when the
            // toolbar is dark and the toolbar color otherwise. If parseColor rejects either config
            // string, it throws and the catch at the end skips all later setup.
            if (StoreUiHelper.isToolbarColorDark()) {
                requireView().findViewById<FontTextView>(R.id.ask_question_button).setBackgroundColor(
                    Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)
                )
                requireView().findViewById<FontTextView>(R.id.recent_list_text).setBackgroundColor(
                    Color.parseColor(AppConfig.TOOLBAR_CONTENT_COLOR)
                )
            } else {
                requireView().findViewById<FontTextView>(R.id.ask_question_button).setBackgroundColor(
                    Color.parseColor(AppConfig.TOOLBAR_COLOR)
                )
                requireView().findViewById<FontTextView>(R.id.recent_list_text).setBackgroundColor(
                    Color.parseColor(AppConfig.TOOLBAR_COLOR)
                )
            }
        productId = requireActivity().intent.getStringExtra("productId")!!
        // A signed-in user may get loyalty points (when that flag is on) as soon as the dialog
        // opens, whether or not a question is then posted. A guest must first type text in
        // etQuestion, and is then asked for an email.
        requireView().findViewById<FontTextView>(R.id.ask_question_button).setOnClickListener {
            if (UserSession.getCurrentUser() != null) {
                if(FeatureFlags.loyaltyProgramEnabled)
                   awardLoyaltyPoints()
                showAskQuestionDialog()
            } else{

                if (requireView().findViewById<FontEditText>(R.id.etQuestion).text!!.isEmpty())
                    StoreUiHelper.showToast(requireContext(), getString(R.string.enter_question))
                else
                    showAskEmailDialog()
            }
        }

        // Inline path: with no current user it falls back to the email dialog, which reads the
        // same etQuestion text. Otherwise it posts directly with the session's email and name.
        requireView().findViewById<AppCompatImageView>(R.id.post_button).setOnClickListener {

            if (requireView().findViewById<FontEditText>(R.id.etQuestion).text!!.isEmpty()) {
                StoreUiHelper.showToast(requireContext(), getString(R.string.enter_question))
            } else {
                if (UserSession.getCurrentUser() == null) {
                    showAskEmailDialog()
                } else {
                    val questionText=requireView().findViewById<FontEditText>(R.id.etQuestion).text.toString()
                    val userEmail = UserSession.getCurrentUser().email
                    val userName = UserSession.getCurrentUser().name
                    val appId =AppConfig.APP_ID
                    val productId =this.productId

                    val postQuestionRequest = AskQuestionRequest(questionText,userEmail, userName,appId,productId)
                    // The progress overlay appears before the request and is hidden in both the
                    // success and the error callback, so a failed post does not leave it on
                    // screen.
                    requireView().findViewById<RelativeLayout>(R.id.progress_bar_layout).visibility = View.VISIBLE
                    viewModel.submitQuestion(postQuestionRequest, {body: ResponseBody ->
                            requireView().findViewById<FontEditText>(R.id.etQuestion).setText("")
                            requireView().findViewById<RelativeLayout>(R.id.progress_bar_layout).visibility = View.GONE
                            val jsonObj = JSONObject(body.string())
                            StoreUiHelper.showToast(requireContext(),jsonObj.optString("message") )
                            EventTracker.trackEvent("ask_a_question")
                            fetchQuestions()

                    },{error->
                        requireView().findViewById<RelativeLayout>(R.id.progress_bar_layout).visibility = View.GONE
                        StoreUiHelper.showToast(activity, error.toString())


                    })

                }
            }
        }

        // The hint and header text use translations when they exist for their keys, otherwise the
        // bundled strings.
        requireView().findViewById<FontEditText>(R.id.etQuestion).hint = StringUtils.fetchTranslation(Labels.askQuestionHintKey(),
            getString(R.string.ask_question_text_hint))
        requireView().findViewById<FontTextView>(R.id.recent_list_text).text = StringUtils.fetchTranslation(Labels.recentQuestionsKey(),
            getString(R.string.recent_questions))
        // Runs last, after productId has been read, because the fetch is keyed by it.
        fetchQuestions()
        }catch (e:Exception){
            exceptionReporter.reportException(e, true)
            e.printStackTrace()
        }

    }

    /**
     * Uses the same "ask_a_question" action name as the tracked event. A success logs the points
     * earned. Errors from the view model are ignored, and exceptions are reported but not printed.
     */
    private fun awardLoyaltyPoints(){
        try {
            viewModel.earnLoyaltyPoints(
                UserSession.getCurrentUser().email,
                "ask_a_question",
                { response ->
                    ActionLogger.log("RedeemPoints", response.data!!.earnedPoints.toString())
                }, { error ->
                })
        }catch (e:Exception){
            exceptionReporter.reportException(e, true)
        }
    }
    /**
     * Empty state, shown both for a product with no questions and after a failed fetch. It hides
     * the list and its header, shows the default layout, and sets the translated subtitle.
     */
    private fun showAskView() {
        requireView().findViewById<RecyclerView>(R.id.question_list_rv).visibility = View.GONE
        requireView().findViewById<FontTextView>(R.id.recent_list_text).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.questions_default_layout).visibility =
            View.VISIBLE
        requireView().findViewById<FontTextView>(R.id.ask_question_subtitle).text =
            StringUtils.fetchTranslation(Labels.askQuestionSubtitleKey(), getString(R.string.ask_question_subtitle))

    }
}
