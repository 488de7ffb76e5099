/*
 * Retrofit description of the server endpoints; apiClient turns it into calls against
 * Constant.BASE_URL, and callers enqueue them.
 */
package com.Ixvoro.Ringtones.api;

import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Category;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Ringtone;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.Categories;
import com.Ixvoro.Ringtones.fragments.Wallpaper.entity.ImagesResult;

import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface apiRest {

    @GET("api/ringtone/categories")
    Call<List<Category>> categoriesPopular();

    /**
     * Shares its name with the ringtone categories call and is told apart by the token parameter;
     * it returns a Categories object rather than a list.
     */
    @GET("api/wallpaper/categories")
    Call<Categories> categoriesPopular(@Query("token") String token);

    /**
     * from and limit select a page of the list; filter is sent as given.
     */
    @GET("api/ringtone/list")
    Call<List<Ringtone>> getRingtone(@Query("from") int from, @Query("limit") int limit, @Query("filter") String filter);

    @GET("api/ringtone/list")
    Call<List<Ringtone>> getRingtoneByCategory(@Query("category") String category);

    @GET("api/wallpaper/list")
    Call<List<ImagesResult>> getWallpaper(@Query("from") int from, @Query("limit") int limit, @Query("filter") String filter);

    @GET("api/wallpaper/list")
    Call<List<ImagesResult>> getWallpaperByCategory(@Query("category") String category);

    @POST("api/ringtone/download/{id}")
    Call<RequestBody> downloadRingtoneCount(@Path("id") int id);

    /**
     * The wallpaper id is a string here, while the ringtone id above is an int.
     */
    @POST("api/wallpaper/download/{id}")
    Call<RequestBody> downloadWallpaperCount(@Path("id") String id);

    @Streaming
    @GET
    Call<ResponseBody> downloadFileWithDynamicUrlSync(@Url String fileUrl);
}
