/*
 * Gson-mapped response with an ok flag and a category list; the getters turn a missing list into
 * an empty one, so callers never get null.
 */
package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/** Respuesta con la lista de categorías de YouPlay. */
public final class YouPlayCategoriesInfo implements Serializable {

    @SerializedName("ok")
    private boolean ok;

    @SerializedName("categories")
    private List<YouPlayCategory> categories;

    public boolean isOk() {
        return ok;
    }

    @NonNull
    public List<YouPlayCategory> getCategories() {
        // Returns the stored list itself when present, not a copy.
        return categories != null ? categories : Collections.emptyList();
    }

    public int size() {
        return categories != null ? categories.size() : 0;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
