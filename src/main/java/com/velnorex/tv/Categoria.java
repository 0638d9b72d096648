/*
 * Named group of channels with an optional category icon, Serializable like Canal.
 */
package com.velnorex.tv;

import java.io.Serializable;
import java.util.List;

public class Categoria implements Serializable {
    private String name;
    private String icon_category;
    private List<Canal> lista;

    public String getName() {
        return name;
    }

    public String getIconCategory() {
        return icon_category;
    }

    public List<Canal> getLista() {
        return lista;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setIconCategory(String icon_category) {
        this.icon_category = icon_category;
    }
    public void setLista(List<Canal> lista) {
        this.lista = lista;
    }

    /**
     * Builds a category in code rather than from data: the icon stays null and the given list is
     * stored as is, so later changes to that list show through.
     */
    public static Categoria virtual(String name, List<Canal> lista) {
        Categoria c = new Categoria();
        c.name = name;
        c.lista = lista;
        return c;
    }
}
