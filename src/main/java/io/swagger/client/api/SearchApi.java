package io.swagger.client.api;

import io.swagger.client.model.InlineResponse2002;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SearchApi {

    /**
     * One page of the magazines whose titles hold the text, optionally within one category.
     */
    @GET("search/magazines")
    Call<InlineResponse2002> searchMagazineList(@Query("text") String text, @Query("category_id") Integer categoryId,
                                                @Query("limit") Integer limit, @Query("offset") Integer offset);
}
