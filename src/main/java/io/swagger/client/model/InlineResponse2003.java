/*
 * Wraps the issue list sent under "data"; getData returns null when it is absent.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InlineResponse2003 {

    @SerializedName("data")
    private List<Issue> data;

    public List<Issue> getData() {
        return data;
    }
}
