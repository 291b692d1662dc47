/*
 * Renders the pre-landing screen that sends the user to login, to registration or, if allowed,
 * straight to home. onViewCreated calls configureViews, which fills the button labels from
 * translations and wires the three click handlers. It then restyles the screen from the
 * FeatureFlags.onBoardPage JSON: logo, background and button colours, skip visibility and an
 * optional HTML promotion in a WebView. Each click handler starts the next activity and applies a
 * transition, and all but the custom-registration path then finish the host activity.
 */
package com.qualaro.robin.kotlin.ui.prelandingpage.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import androidx.fragment.app.Fragment
import com.qualaro.robin.R
import com.qualaro.robin.activity.HomeActivity
import com.qualaro.robin.kotlin.labels.AppSettings
import com.qualaro.robin.kotlin.labels.ErrorLabels
import com.qualaro.robin.kotlin.session.DialogHelper
import com.qualaro.robin.kotlin.session.DialogHelper.BackNavigator
import com.qualaro.robin.kotlin.ui.html.HtmlKtActivity
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt
import com.qualaro.robin.kotlin.ui.register.activity.RegisterActivityKt
import com.qualaro.utils.StringUtils
import kotlinx.android.synthetic.main.fragment_pre_landing.*
import app.core.model.FeatureFlags
import java.nio.charset.Charset

class PreLandingFragment : Fragment() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pre_landing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureViews()
    }

    /**
     * Labels and click listeners are set before the onBoardPage styling, so a failure in the
     * styling block, caught by the inner try, still leaves working buttons.
     */
    private fun configureViews() {
        try {
            loginText.text = StringUtils.fetchTranslation(
                AppSettings.loginTitle(),
                resources.getString(R.string.title_activity_login)
            )
            registerText.text = StringUtils.fetchTranslation(
                ErrorLabels.registerLabel(),
                resources.getString(R.string.title_activity_register)
            )

            loginLayout.setOnClickListener { onLoginClick(it) }
            registerLayout.setOnClickListener { onRegisterClick(it) }
            skipText.setOnClickListener { onHomeClick(it) }
            try {
                // Each setting is applied only when its key exists, so a missing key leaves the
                // layout's own value.
                if (FeatureFlags.onBoardPage.has("logo")) {
                    val imagePath = FeatureFlags.onBoardPage.optString("logo")
                    DialogHelper.loadImage(
                        imgPreLandLogo,
                        imagePath,
                        requireContext()
                    )
                }
                if (FeatureFlags.onBoardPage.has("bg_color")) {
                    // Color.parseColor throws on a malformed value such as "blue1", which jumps to
                    // the inner catch and leaves every later setting, including skip and
                    // promotion, unapplied.
                    background_layout.setBackgroundColor(
                        Color.parseColor(
                            FeatureFlags.onBoardPage.optString(
                                "bg_color"
                            )
                        )
                    );
                }


                if (FeatureFlags.onBoardPage.has("button_color")) {
                    skipText.setTextColor(
                        Color.parseColor(
                            FeatureFlags.onBoardPage.optString(
                                "button_color"
                            )
                        )
                    );
                    loginText.setTextColor(
                        Color.parseColor(
                            FeatureFlags.onBoardPage.optString(
                                "button_color"
                            )
                        )
                    );
                    registerText.setTextColor(
                        Color.parseColor(
                            FeatureFlags.onBoardPage.optString(
                                "button_color"
                            )
                        )
                    );
                    // One drawable is built and assigned to both button layouts: a rectangle with
                    // a 4-pixel corner radius and a 2-pixel outline in the button colour, filled
                    // with bg_color when present and white otherwise.
                    var drawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE

                        cornerRadius = 4f
                        setStroke(2, Color.parseColor(FeatureFlags.onBoardPage.optString("button_color")))
                        if (FeatureFlags.onBoardPage.has("bg_color")) {
                            setColor(
                                Color.parseColor(
                                    FeatureFlags.onBoardPage.optString(
                                        "bg_color"
                                    )
                                )
                            );
                        } else {
                            setColor(Color.WHITE);
                        }
                    }
                    registerLayout.background=drawable;
                    loginLayout.background=drawable;
                }
                // Skip is shown when allow_skip is true, hidden when it is false, and left at the
                // layout default when the key is absent.
                if (FeatureFlags.onBoardPage.has("allow_skip")) {
                    if (FeatureFlags.onBoardPage.optBoolean("allow_skip")) {
                        skipText.visibility = View.VISIBLE;
                    }else{
                        skipText.visibility = View.GONE;
                    }
                }
                var htmlString: String? = null;
                if (FeatureFlags.onBoardPage.has("promotion_text")) {
                    // Every backslash is stripped, so escaped markup like <a href=\"x\"> becomes
                    // <a href="x">.
                    htmlString =
                        FeatureFlags.onBoardPage.getString("promotion_text").replace("\\", "")
                }
                // The WebView is touched only when both keys are present; with a missing flag or
                // missing text it keeps its layout visibility.
                if (FeatureFlags.onBoardPage.has("show_promotion_text") && htmlString != null) {
                    if (FeatureFlags.onBoardPage.optBoolean("show_promotion_text")) {
                        // The HTML is turned into UTF-8 bytes and then Base64 so that loadData
                        // receives it with the "base64" encoding, where characters such as # and %
                        // in the markup are not read as URL syntax.
                        var data = htmlString.toByteArray(Charset.forName("UTF-8"));
                        var base64 = Base64.encodeToString(data, Base64.DEFAULT);
                        promotionWebView.visibility = View.VISIBLE;
                        promotionWebView.setWebChromeClient(WebChromeClient());
                        // JavaScript is enabled so that scripts inside the promotion HTML run.
                        promotionWebView.getSettings().setJavaScriptEnabled(true);
                        promotionWebView.loadData(base64, "text/html; charset=utf-8", "base64");
                    } else {
                        promotionWebView.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Opens login tagged with source "preLanding", then finishes the host activity so that Back
     * does not return to this screen.
     */
    private fun onLoginClick(view: View) {

        // When the fragment has no context, the startActivity call is skipped.
        context?.apply {
            startActivity(
                Intent(
                    context,
                    LoginActivityKt::class.java
                ).putExtra("source", "preLanding")
            )
        }
        BackNavigator.applyTransition(requireActivity())
        requireActivity().finish()
    }

    private fun onRegisterClick(view: View) {

        // When custom registration is enabled, the URL from customRegistration opens in
        // HtmlKtActivity and the host activity stays, so Back comes back here. Otherwise the
        // native registration screen opens and the host finishes.
        if (FeatureFlags.customRegistrationUrlEnabled) {
            context?.apply {
                startActivity(
                    Intent(
                        context,
                        HtmlKtActivity::class.java
                    ).putExtra("urlLink",FeatureFlags.customRegistration.optString("url"))
                )
            }
            BackNavigator.applyTransition(requireActivity())
        } else {


            context?.apply {
                startActivity(
                    Intent(
                        context,
                        RegisterActivityKt::class.java
                    ).putExtra("source", "preLanding")
                )
            }
            BackNavigator.applyTransition(requireActivity())
            requireActivity().finish()
        }
    }

    /**
     * Skip opens HomeActivity with no extras and finishes the host activity.
     */
    private fun onHomeClick(view: View) {

        context?.apply {
            startActivity(
                Intent(
                    context,
                    HomeActivity::class.java
                )
            )
        }
        BackNavigator.applyTransition(requireActivity())
        requireActivity().finish()
    }
}
