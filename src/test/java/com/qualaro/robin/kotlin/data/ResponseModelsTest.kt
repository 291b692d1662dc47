package com.qualaro.robin.kotlin.data

import com.google.gson.Gson
import com.qualaro.robin.kotlin.clienthistory.AppInfo
import com.qualaro.robin.kotlin.core.model.clienthistory.AppInfoResponse
import com.qualaro.robin.kotlin.core.util.SingletonHolder
import com.qualaro.robin.kotlin.data.remote.clienthistory.response.ResponseMessage
import com.qualaro.robin.kotlin.mvvm.model.response.otp.OtpResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ResponseModelsTest {

    @Test
    fun otpAnswerCarriesTheMessageTheScreensShow() {
        val json = """{"status":"error","action":"verify_phone_otp","message":"Wrong code","message_translate_key":"otp_wrong"}"""
        val message: ResponseMessage = Gson().fromJson(json, OtpResponse::class.java)
        assertEquals("Wrong code", message.message)
        assertEquals("otp_wrong", message.messageTranslationKey)
    }

    @Test
    fun appWithoutNestedLinksReadsAsEmptyTexts() {
        val json = """{"status":"success","data":[{"appid":"12345","name":"Shop","live_android":"4.9.8"}]}"""
        val app = Gson().fromJson(json, AppInfoResponse::class.java).data[0]
        assertEquals("12345", app.appid)
        assertEquals("", app.links.android)
        assertEquals("", app.qualaro_version.live_android)
        assertEquals("", app.code)
    }

    @Test
    fun singletonIsBuiltOnceFromTheFirstArguments() {
        val holder = object : SingletonHolder<AppInfo>() {
            override fun create(args: Array<Any?>) = AppInfo(appid = args[0] as String)
        }
        val first = holder.getInstance("first")
        assertSame(first, holder.getInstance("second"))
        assertEquals("first", first.appid)
    }
}
