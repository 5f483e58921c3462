/*
 * Describes the app's HTTP endpoints as a Retrofit interface and builds clients for it. The static
 * api method assembles an OkHttp client and a Retrofit instance, with Gson turning JSON replies
 * into the bean classes. It returns a proxy whose methods each yield an unsent Call that the
 * caller enqueues or executes. Form endpoints post URL-encoded fields, and the two GET endpoints
 * hand back raw response bodies.
 */
package com.renladex.instafreebie.model.api;

import com.renladex.instafreebie.model.beans.AuthResponse;
import com.renladex.instafreebie.model.beans.BookArchiveStatusChangeResponse;
import com.renladex.instafreebie.model.beans.BooksListResponse;
import com.renladex.instafreebie.model.beans.ChangePassResponse;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface InstafreebieApi {

    /**
     * The server is read from the system property api.base.url. A non-null token goes out as
     * "Authorization: Bearer <token>" on every request.
     */
    static InstafreebieApi api(String token) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (token != null) {
            // header() replaces any Authorization header already on the request rather than adding
            // a second one; with a null token no interceptor is added and requests go out without
            // one.
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .build()));
        }
        // Each call builds a new client and proxy, so no client or connection pool is reused
        // between calls. Retrofit rejects a base URL that has a path not ending in '/'.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", "https://api.bookportal.example/"))
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(InstafreebieApi.class);
    }

    /**
     * Paths start with '/', so they resolve against the host root and drop any path given in the
     * base URL.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    Call<AuthResponse> authorization(@Field("grant_type") String grantType,
                                     @Field("client_id") String clientId,
                                     @Field("client_secret") String clientSecret,
                                     @Field("username") String username,
                                     @Field("password") String password);

    /**
     * The request itself is always a POST; the method the server should apply is passed as the
     * _method form field.
     */
    @FormUrlEncoded
    @POST("/api/user/password")
    Call<ChangePassResponse> changePassword(@Field("_method") String methodType,
                                            @Field("password_old") String oldPassword,
                                            @Field("password") String newPassword,
                                            @Field("password_confirmation") String confirmPassword);


    /**
     * Retrofit leaves out a field whose argument is null, so a null archive flag or search term
     * sends no such field.
     */
    @FormUrlEncoded
    @POST("/api/v2/claims")
    Call<BooksListResponse> claims(@Field("archive") Boolean archive,
                                   @Field("search_term") String searchTerm,
                                   @Field("sort_type") String sortType,
                                   @Field("page") String pageNum,
                                   @Field("device_os") String deviceOs,
                                   @Field("device_version") String deviceVersion,
                                   @Field("device_uuid") String deviceUuid,
                                   @Field("app_version") String appVersion);

    @FormUrlEncoded
    @POST("/api/v2/archive")
    Call<BookArchiveStatusChangeResponse> archive(@Field("book_id") String bookId,
                                   @Field("device_os") String deviceOs,
                                   @Field("device_version") String deviceVersion,
                                   @Field("device_uuid") String deviceUuid,
                                   @Field("app_version") String appVersion);

    @GET("/api/v2/claims/{id}/file/{extension}")
    @Streaming
    Call<ResponseBody> downloadBook(@Path("id") String id,
                                    @Path("extension") String extension);

    @GET("/tc")
    Call<ResponseBody> terms();
}
