package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;

/**
 * A MapIdent kept zipped inside the account.
 */
public class MapIdentHolder {
    public String zipped;

    public MapIdent getMapIdent() {
        return new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(zipped), MapIdent.class);
    }
}
