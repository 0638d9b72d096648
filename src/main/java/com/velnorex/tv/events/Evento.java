package com.velnorex.tv.events;

import com.velnorex.tv.Canal;

import java.util.ArrayList;
import java.util.List;

/**
 * Un evento de la API de eventos, mapeado por Gson como Canal. Los horarios son epoch en ms; channels
 * son ids de canales del catálogo (lista.json) que lo transmiten.
 */
final class Evento {
    String id;
    String title;
    String subtitle;
    String type;
    String icon;
    long start;
    long end;
    Team home;
    Team away;
    /** Código de país del evento, p. ej. "AR". */
    String country;
    List<Long> channels;

    /** Canales disponibles del catálogo que lo transmiten; los arma EventsActivity desde channels. */
    transient List<Canal> canales = new ArrayList<>();

    /** Equipo local o visitante. */
    static final class Team {
        String name;
        String icon;
    }

    boolean isLive(long now) {
        return start <= now && now < end;
    }
}
