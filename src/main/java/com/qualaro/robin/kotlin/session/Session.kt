package com.qualaro.robin.kotlin.session

/**
 * Values shared by the whole running app session.
 */
object Session {

    /**
     * Asset paths of the store's fonts. They are set when the store settings are loaded; the custom
     * views read them, and write the regular path into a missing bold or italic one.
     */
    object FontConfig {
        private var regularPath: String? = null
        private var boldPath: String? = null
        private var italicPath: String? = null

        @JvmStatic
        fun regularFontPath(): String? = regularPath

        @JvmStatic
        fun boldFontPath(): String? = boldPath

        @JvmStatic
        fun italicFontPath(): String? = italicPath

        @JvmStatic
        fun setRegularFontPath(path: String?) {
            regularPath = path
        }

        @JvmStatic
        fun setBoldFontPath(path: String?) {
            boldPath = path
        }

        @JvmStatic
        fun setItalicFontPath(path: String?) {
            italicPath = path
        }

        /**
         * Intent values of the onboarding flow: the source that marks a country list opened from
         * onboarding, and the extra that carries the chosen SupportedLanguage.
         */
        object OnBoarding {
            @JvmStatic
            fun onBoardingSource(): String = "onboarding"

            @JvmStatic
            fun supportedLanguageKey(): String = "SupportedLanguage"
        }
    }
}
