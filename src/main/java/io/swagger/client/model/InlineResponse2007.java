package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * One issue; the app reads nothing from it.
 */
public class InlineResponse2007 {

    @SerializedName("data")
    private Issue data;
}
