/*
 * Declares one Retrofit call that fetches a single issue, with its id placed in the URL path.
 */
package io.swagger.client.api;

import io.swagger.client.model.InlineResponse2007;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IssueApi {

    @GET("issues/{issue_id}")
    Call<InlineResponse2007> getIssueById(@Path("issue_id") Integer issueId);
}
