/*
 * Describes one video category, filled either by Gson from the id, name, thumbnail and videos_url
 * fields or by the constructors. defaults and kidsDefaults each build a fixed list of ten
 * categories with only id and name set. The page field is transient, so neither Gson nor Java
 * serialization keeps it, and getPage reports at least 1.
 */
package com.velnorex.tv.youplay;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Categoría de YouPlay. */
public final class YouPlayCategory implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("thumbnail")
    @Nullable
    private String thumbnail;

    @SerializedName("videos_url")
    @Nullable
    private String videosUrl;

    /** Página solicitada de la categoría. */
    private transient int page = 1;

    /**
     * Used when Gson fills the fields by reflection; until then every field except page is null.
     */
    public YouPlayCategory() {
    }

    public YouPlayCategory(@NonNull String id,
                           @NonNull String name,
                           @Nullable String thumbnail,
                           @Nullable String videosUrl) {
        this.id = id;
        this.name = name;
        this.thumbnail = thumbnail;
        this.videosUrl = videosUrl;
    }

    @NonNull
    public static List<YouPlayCategory> defaults() {
        // Builds a new mutable list on each call, so a caller may change it without affecting
        // later calls.
        List<YouPlayCategory> list = new ArrayList<>(10);
        list.add(new YouPlayCategory("trending", "Tendencias", null, null));
        list.add(new YouPlayCategory("noticias", "Noticias", null, null));
        list.add(new YouPlayCategory("musica", "Música", null, null));
        list.add(new YouPlayCategory("cumbia", "Cumbia", null, null));
        list.add(new YouPlayCategory("deportes", "Deportes", null, null));
        list.add(new YouPlayCategory("humor", "Humor", null, null));
        list.add(new YouPlayCategory("tecnologia", "Tecnología", null, null));
        list.add(new YouPlayCategory("cocina", "Cocina", null, null));
        list.add(new YouPlayCategory("gaming", "Gaming", null, null));
        list.add(new YouPlayCategory("documentales", "Documentales", null, null));
        return list;
    }

    @NonNull
    public static List<YouPlayCategory> kidsDefaults() {
        // Same shape as defaults: each entry has a null thumbnail and videos URL.
        List<YouPlayCategory> list = new ArrayList<>(10);
        list.add(new YouPlayCategory("dibujos_animados", "Dibujos animados", null, null));
        list.add(new YouPlayCategory("musica_infantil", "Música infantil", null, null));
        list.add(new YouPlayCategory("cuentos", "Cuentos", null, null));
        list.add(new YouPlayCategory("educativo", "Educativo", null, null));
        list.add(new YouPlayCategory("manualidades", "Manualidades", null, null));
        list.add(new YouPlayCategory("ciencia_para_ninos", "Ciencia", null, null));
        list.add(new YouPlayCategory("juegos_infantiles", "Juegos", null, null));
        list.add(new YouPlayCategory("peppa_pig", "Peppa Pig", null, null));
        list.add(new YouPlayCategory("baby_shark", "Baby Shark", null, null));
        list.add(new YouPlayCategory("cocomelon", "Cocomelon", null, null));
        return list;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getThumbnail() {
        return thumbnail;
    }

    @Nullable
    public String getVideosUrl() {
        return videosUrl;
    }

    public int getPage() {
        // Values of 0 or below read as 1; Java deserialization skips the field initializer,
        // leaving this transient field at 0.
        return page > 0 ? page : 1;
    }

    @NonNull
    @Override
    public String toString() {
        // Only id and name are shown.
        return "YouPlayCategory{id=" + id + " name=" + name + "}";
    }
}
