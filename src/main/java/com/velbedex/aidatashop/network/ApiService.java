/*
 * Retrofit declaration of the school server's endpoints, plus one shared client built lazily.
 * Login, password change, leave request and door opening are form-encoded POSTs. The device list
 * is a GET with query parameters. Every call returns the common R envelope, whose code 0 marks
 * success. Factory builds the client on first use with Gson conversion and a main-thread callback
 * executor, so callers may update views inside onResponse and onFailure.
 */
package com.velbedex.aidatashop.network;

import android.os.Handler;
import android.os.Looper;

import com.velbedex.aidatashop.model.DeviceItem;
import com.velbedex.aidatashop.model.ParentUser;
import com.velbedex.aidatashop.model.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 学校接口；地址取自系统属性 api.base.url
 */
public interface ApiService {

    @FormUrlEncoded
    @POST("api/login")
    Call<R<ParentUser>> login(@Field("phone") String phone, @Field("password") String password);

    /**
     * The school id and the key travel as URL query parameters, unlike the other calls, which send
     * form fields.
     */
    @GET("api/device/list")
    Call<R<List<DeviceItem>>> getDevicelist(@Query("schoolId") long schoolId, @Query("secretKey") String secretKey);

    @FormUrlEncoded
    @POST("api/device/openDoor")
    Call<R<Object>> openDoor(@Field("deviceSN") String deviceSN, @Field("secretKey") String secretKey);

    @FormUrlEncoded
    @POST("api/parent/changePassword")
    Call<R<Object>> changePassword(@Field("phone") String phone, @Field("oldPassword") String oldPassword,
            @Field("newPassword") String newPassword);

    @FormUrlEncoded
    @POST("api/leave/apply")
    Call<R<Object>> applyLeave(@Field("phone") String phone, @Field("startDate") String startDate,
            @Field("endDate") String endDate, @Field("reason") String reason);

    class Factory {
        private static ApiService instance;

        /** The server's base URL: the api.base.url setting, else the school's server. */
        public static String baseUrl() {
            // The property is read on every call, but the client uses it only once, when it is
            // built. Setting the property after the first getInstance has no effect on requests.
            return System.getProperty("api.base.url", "http://203.0.113.10:8080/");
        }

        /**
         * synchronized stops two threads that reach the first use together from building two
         * separate clients.
         */
        public static synchronized ApiService getInstance() {
            if (instance == null) {
                // A Handler on the main looper, passed as mainHandler::post, queues each callback
                // onto the main thread. Under Robolectric, callbacks therefore arrive only when a
                // test idles the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                instance = new Retrofit.Builder()
                        .baseUrl(baseUrl())
                        .addConverterFactory(GsonConverterFactory.create())
                        // 回调在主线程执行，页面在回调里更新界面
                        .callbackExecutor(mainHandler::post)
                        .build()
                        .create(ApiService.class);
            }
            return instance;
        }
    }
}
