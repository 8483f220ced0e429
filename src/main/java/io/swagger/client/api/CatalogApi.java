package io.swagger.client.api;

import io.swagger.client.model.InlineResponse200;
import io.swagger.client.model.InlineResponse2002;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CatalogApi {

    /**
     * Categories under the given parent (0 = the root); with recursive, all levels below it.
     */
    @GET("categories")
    Call<InlineResponse200> categoryList(@Query("parent_id") Integer parentId, @Query("recursive") Boolean recursive);

    /**
     * One page of the magazines in a category.
     */
    @GET("categories/{category_id}/magazines")
    Call<InlineResponse2002> getMagazineListInCategory(@Path("category_id") Integer categoryId,
                                                       @Query("limit") Integer limit, @Query("offset") Integer offset);
}
