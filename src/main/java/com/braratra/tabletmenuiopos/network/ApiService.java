/*
 * Retrofit GET ping endpoint, which the tests expect to be requested at /service/ping.
 */
package com.braratra.tabletmenuiopos.network;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiService {
    @GET("ping")
    Call<ResponseBody> ping();
}
