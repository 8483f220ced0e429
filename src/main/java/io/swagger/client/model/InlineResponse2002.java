package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Magazines, as a list of lists (one inner list per group the server makes).
 */
public class InlineResponse2002 {

    @SerializedName("data")
    private List<List<Magazine>> data;

    public List<List<Magazine>> getData() {
        return data;
    }
}
