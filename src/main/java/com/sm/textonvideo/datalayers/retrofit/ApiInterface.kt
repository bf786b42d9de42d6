/*
 * Retrofit endpoints: consent fetched with arbitrary query parameters, ads fetched by app key, and
 * the consent selection posted as a form.
 */
package com.sm.textonvideo.datalayers.retrofit

import com.common.module.model.AdDataResponse
import com.common.module.model.Consent
import com.common.module.model.ConsentResponse
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface ApiInterface {
    @GET("consent")
    fun getConsent(@QueryMap queries: HashMap<String, Any>): Call<Consent>

    @GET("ads")
    fun getServerAdsUsingAppKey(@Query("appKey") appKey: String): Call<AdDataResponse>

    /**
     * Each map entry becomes one form field; the test reads selection=button2 from this body.
     */
    @FormUrlEncoded
    @POST("selection")
    fun postSelection(@FieldMap queries: HashMap<String, Any>): Call<ConsentResponse>
}
