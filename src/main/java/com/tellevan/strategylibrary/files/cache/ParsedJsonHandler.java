/*
 * Caches parsed file contents in memory in a static map keyed by the hashCode of each file path,
 * so every caller shares one cache. The fop methods store entries and create the map the first
 * time they are used. The getters look entries up and log an error when nothing is found. One
 * getter hands back the cached object only when the caller's file length matches the stored one.
 * generateScriptUnit writes a line of text that calls fop with a file path and its length.
 */
package com.tellevan.strategylibrary.files.cache;

import android.util.Log;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.files.cache.FileObjPair.EType;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class ParsedJsonHandler {
	/**
	 * Stays null until the first fop call and again after clearCache, so a lookup at that point
	 * finds nothing.
	 */
	public static HashMap<Integer, FileObjPair> mapFileObjPairs = null;
    static StringBuilder result;
    
    /**
     * Drops the whole map, and the next fop call starts a new, empty one.
     */
    public static void clearCache() {
    	mapFileObjPairs = null;
    }
    
	public static void fop(EType type, String szFile, long length, Object object) {
		fop(new FileObjPair(type, szFile, length, object));
	}

	public static void fop(FileObjPair fileObjPair) {
		if (mapFileObjPairs == null) {
			mapFileObjPairs = new HashMap<>();
		}
		// Keyed by the path's hashCode, so a second fop for the same path replaces the earlier
		// entry.
		mapFileObjPairs.put(fileObjPair.fileNamePath.hashCode(), fileObjPair);
	}

    public static class NullCallable implements Callable {

        @Override
        public Object call() {
            return null;
        }
    }

    public static FileObjPair getFileObjPair(EType type, String szFile) {
        FileObjPair found = null;
        if (mapFileObjPairs != null) {
            // On a miss this returns null and logs the path under the tag CACHE.
            found = mapFileObjPairs.get(szFile.hashCode());
        }
        if (found == null) {
            Log.e("CACHE", "file is null: " + szFile);
        }
        return found;
    }

	public static Object getFileObjPairObject(EType type, String szFile, long fileLength) {
		Object o = null;

		FileObjPair fileObjPair = getFileObjPair(type, szFile);
		// The length works as a freshness check: a stored 120 asked with 120 returns the object,
		// asked with 121 returns null. A length of 0 always returns null.
		if ((fileObjPair != null) && (fileObjPair.fileLength == fileLength) && (fileLength != 0L)) {
			o = fileObjPair.object;
		}
		return o;
	}

    public static Object getFileObjPairObjectNoCheck(EType type, String szFile) {
        Object o = null;

        FileObjPair fo = getFileObjPair(type, szFile);
        if (fo != null) {
            o = fo.object;
        }
        return o;
    }

	/**
	 * For file "a.json" with length 42 this returns fop(EType.UNIT, "a.json", 42, filledObject);
	 * and it replaces the shared builder on each call.
	 */
	public static String generateScriptUnit(String szFile, long length, Unit unit) {
		result = new StringBuilder();

		append("fop(EType.UNIT, \"" + szFile + "\", " + length + ", filledObject);");
		return result.toString();
	}

	private static void append(String toAppend) {
		result.append(toAppend);
	}
}
