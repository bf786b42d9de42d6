package com.sm.textonvideo.datalayers.retrofit

import android.os.Handler
import android.os.Looper
import com.sm.textonvideo.R
import com.sm.textonvideo.application.BaseApplication
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Services of the consent and ad servers; their base URLs are the settings consent_server_url and
 * ad_server_url. Answers are delivered on the main thread.
 */
object RetrofitProvider {
    fun <T> createConsentService(service: Class<T>): T = create(R.string.consent_server_url, service)

    fun <T> createAdService(service: Class<T>): T = create(R.string.ad_server_url, service)

    private fun <T> create(baseUrl: Int, service: Class<T>): T = Retrofit.Builder()
        .baseUrl(BaseApplication.getInstance().getString(baseUrl))
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(service)
}
