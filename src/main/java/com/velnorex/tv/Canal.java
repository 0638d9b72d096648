/*
 * Data holder for one channel: id, name, icon URL, its StreamInfo list and adult-content markers,
 * read by the search screen and passed on to the player. Only the adult flag and adult category
 * key have setters; the other fields have getters at most.
 */
package com.velnorex.tv;

import java.io.Serializable;
import java.util.List;

public class Canal implements Serializable {
    private long id;
    private String name;
    private String icon;
    /**
     * May be null or empty; BuscarActivity checks both before opening the player.
     */
    private List<StreamInfo> streams;
    private String transmission_html;
    private String regex_pattern;
    private String cookie_url;
    /**
     * False until setAdult is called.
     */
    private boolean adult;
    private String adultCategoryKey;
    
    public long getId() {
        return id;
    }
    
    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public List<StreamInfo> getStreams() {
        return streams;
    }

    /** URL del JSON de cookies del canal (recuperación de auth del reproductor); puede ser null. */
    public String getCookieUrl() {
        return cookie_url;
    }

    public boolean isAdult() {
        return adult;
    }
    public void setAdult(boolean adult) {
        this.adult = adult;
    }

    public String getAdultCategoryKey() {
        return adultCategoryKey;
    }
    public void setAdultCategoryKey(String adultCategoryKey) {
        this.adultCategoryKey = adultCategoryKey;
    }
}
