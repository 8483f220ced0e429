/*
 * Wraps the category list that the server sends under "data"; it is null when that key is absent.
 */
package io.swagger.client.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InlineResponse200 {

    @SerializedName("data")
    private List<CategoryItem> data;

    public List<CategoryItem> getData() {
        return data;
    }
}
