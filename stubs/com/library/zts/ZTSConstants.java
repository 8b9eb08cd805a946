// Replaces the maker's com.library.zts.ZTSConstants (not served): the asset names the library and
// the app read. Not final, so the app's ZTSConstantsFiller may set them.
package com.library.zts;

public class ZTSConstants {
	/** HTML shown as news when it changed since it was last shown (see ZTSPacket.getNewsMustShow) */
	public static String ASSET_FILE_NEWS = "news.html";
	/** HTML of the general help */
	public static String ASSET_FILE_HELP = "help.html";
}
