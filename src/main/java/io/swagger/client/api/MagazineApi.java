package io.swagger.client.api;

import io.swagger.client.model.InlineResponse2003;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MagazineApi {

    /**
     * Issues of a magazine, newest first; null arguments are left out of the query.
     */
    @GET("magazines/{magazine_id}/issues")
    Call<InlineResponse2003> getMagazineIssues(@Path("magazine_id") Integer magazineId,
                                               @Query("date_from") String dateFrom, @Query("date_to") String dateTo,
                                               @Query("limit") Integer limit, @Query("offset") Integer offset);
}
