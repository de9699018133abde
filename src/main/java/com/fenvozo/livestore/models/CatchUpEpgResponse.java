package com.fenvozo.livestore.models;

import java.util.List;

/** Body of the Xtream get_short_epg call. */
public class CatchUpEpgResponse {
    private List<CatchUpEpg> epg_listings;

    public List<CatchUpEpg> getEpg_listings() {
        return epg_listings;
    }
}
