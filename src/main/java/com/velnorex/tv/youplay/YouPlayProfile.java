/*
 * A Serializable user profile, either regular or kids, whose fields map to JSON keys through
 * Gson's SerializedName. create fills in a random UUID id and the current time in milliseconds.
 * Equality and hashing use only id, so two instances with the same id are equal even when name,
 * type or avatar differ.
 */
package com.velnorex.tv.youplay;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

/**
 * Perfil de usuario.
 */
public final class YouPlayProfile implements Serializable {

    public enum Type {
        @SerializedName("regular") REGULAR,
        @SerializedName("kids") KIDS
    }

    @SerializedName("id")
    public final String id;

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public Type type;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("created_at")
    public long createdAt;

    public YouPlayProfile(String id, String name, Type type, String avatar, long createdAt) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.avatar = avatar;
        this.createdAt = createdAt;
    }

    public static YouPlayProfile create(String name, Type type, String avatar) {
        String emoji = avatar;
        if (emoji == null || emoji.isEmpty()) {
            // A null or empty avatar falls back to a default chosen by type: one for KIDS and
            // another for every other type, including null.
            emoji = type == Type.KIDS ? "🧒" : "👤";
        }
        return new YouPlayProfile(
                UUID.randomUUID().toString(),
                name,
                type,
                emoji,
                System.currentTimeMillis()
        );
    }

    public boolean isKids() {
        return type == Type.KIDS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof YouPlayProfile)) return false;
        // id must be non-null, because equals and hashCode dereference it directly.
        return id.equals(((YouPlayProfile) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
