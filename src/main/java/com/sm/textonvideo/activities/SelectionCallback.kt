/*
 * Receives the result of posting a consent choice and ignores it, since both handlers are empty.
 */
package com.sm.textonvideo.activities

import com.common.module.model.ConsentResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectionCallback internal constructor() : Callback<ConsentResponse> {
    override fun onResponse(call: Call<ConsentResponse>, response: Response<ConsentResponse>) {}
    override fun onFailure(call: Call<ConsentResponse>, t: Throwable) {}
}
