package com.tellevan.strategylibrary;

import com.library.zts.ZTSConstants;

/** tells the zts library the names of this app's assets */
public class ZTSConstantsFiller {
    public static void init() {
        ZTSConstants.ASSET_FILE_NEWS = "news.html";
        ZTSConstants.ASSET_FILE_HELP = "help.html";
    }
}
