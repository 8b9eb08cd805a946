package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;

/**
 * holds functions to load files: from the mod dir if modded, otherwise from the assets
 */
public class FileManager {
    public static String cachedDir;

    public static Boolean isCached;

    public static String C_SETTINGS_MOD_DIR = "mod_dir"; // a settings key for key-value pair settings

    public static String xmlStringsFile;

    /**
     * save last IO exception that happend reading file
     */
    public static String lastFileLoadException = "";

    /**
     * Synchronized together with the getter so an error stored by a loading thread is seen by the
     * thread that reads it.
     */
    public static synchronized void setLastFileLoadException(String check) {
        lastFileLoadException = check;
    }

    public static synchronized String getLastFileLoadException() {
        return lastFileLoadException;
    }


    /**
     * store the mod dir, "/root_files" is stripped from it
     * an empty dir clears the mod dir
     */
    public static void setModDir(String dir) {
        if (!ZTSPacket.isStrEmpty(dir)) {
            // Every occurrence is stripped, e.g. "/sdcard/mod/root_files" is stored as
            // "/sdcard/mod".
            dir = dir.replace("/root_files", "");
            // This only writes the preference. Once getModDir has cached a value, it keeps
            // returning that value until clearModDir resets isCached.
            Prefs.setString(ZTSApplication.getContext(), C_SETTINGS_MOD_DIR, dir);
        } else {
            clearModDir();
        }
    }


    /**
     * reset, drop cache and load basic files
     */
    public static void clearModDir() {
        Prefs.remove(ZTSApplication.getContext(), C_SETTINGS_MOD_DIR);
        // Resetting to null makes the next getModDir read the preference again. The preference has
        // just been removed, so that read gives null and loading falls back to the assets.
        isCached = null; // important to clear

        xmlStringsFile = null;
    }


    /**
     * is modded?
     * internalize into memory for 1st check
     *
     * @return null if not modded
     */
    public static String getModDir() {
        // The preference is read only on the first call and the result is kept. After a failed
        // read, cachedDir stays as it was and no retry happens.
        if (isCached == null) {
            isCached = true;
            try {
                cachedDir = Prefs.getString(ZTSApplication.getContext(), C_SETTINGS_MOD_DIR, null);
            } catch (Exception e) {
                isCached = false;
            }
        }
        return cachedDir;
    }


    /**
     * has mod dir?
     */
    public static boolean isModded() {
        return (FileManager.getModDir() != null);
    }


    public static boolean isNeedExtendedErrorsEgModded() {
        return isModded() || AccountFragment.isUserTester();
    }

    /**
     * get drawable from asset/local file
     * if not found, an error is thrown
     *
     * @param assetManager
     * @param local
     * @return
     */
    public static Drawable getDrawable(AssetManager assetManager, String local) {
        // When modded there is no fallback to the assets. A missing file ends in a
        // RuntimeException naming the path.
        if (FileManager.isModded()) {
            try {
                return ZTSPacket.imgHandle.getDrawableFromBufferedInputStream(ZTSPacket.Files.getBufferedInputStreamOfFile(FileManager.getModDir() + "/" + local));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("TEXTURE load IO problem!:" + local);
            }
        } else {
            return ZTSPacket.imgHandle.getDrawableFromAsset(assetManager, local);
        }
    }


    /**
     * unzip MULTIPLE text files
     *
     * @param assetManager
     * @param local
     * @return
     */
    public static ArrayList<ZTSPacket.Zip.TextFileListItem> unzipMultipleTextFiles(AssetManager assetManager, String local) {
        if (FileManager.isModded()) {
            try {
                return ZTSPacket.Zip.unzipMultipleTextFilesFromStream(ZTSPacket.Files.getBufferedInputStreamOfFile(FileManager.getModDir() + "/" + local));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("File zip load IO problem!:" + local);
            }
        } else {
            return ZTSPacket.Zip.unzipFromAssetMultipleTextFiles(assetManager, local);
        }
    }


    public static Typeface typefaceCreate(AssetManager assetManager, String local) {
        if (FileManager.isModded()) {
            return Typeface.createFromFile(FileManager.getModDir() + "/" + local);
        } else {
            return Typeface.createFromAsset(assetManager, local);
        }
    }


    /**
     * load a smart sound file
     * not name, but soundPath + name
     *
     * @param context
     * @param version
     * @param name
     * @return
     * @throws IOException
     */
    public static Sound createSound(final Context context, final Engine version, String name) throws IOException {
        Sound newSound;
        // Both branches add Defines.soundPath, so name is relative to the sound folder.
        if (FileManager.isModded()) {
            String dir = FileManager.getModDir() + "/" + Defines.soundPath + name;

            File file = new File(dir);
            newSound = SoundFactory.createSoundFromFile(version.getSoundManager(), file);
        } else {
            newSound = SoundFactory.createSoundFromAsset(version.getSoundManager(), context, Defines.soundPath + name);
        }
        return newSound;
    }


    public static BufferedInputStream getFileGfxInputStream(String name, AssetManager assets) {
        BufferedInputStream bufferedInputStream;
        try {
            if (FileManager.isModded()) {
                bufferedInputStream = ZTSPacket.Files.getBufferedInputStreamOfFile(FileManager.getModDir() + "/" + Defines.basePath + name);
            } else {
                bufferedInputStream = new BufferedInputStream(assets.open(Defines.basePath + name));
            }

            return bufferedInputStream;
        } catch (IOException e) {
            throw new RuntimeException("texture load / getUiUnitBitmap:" + Defines.basePath + name + "e:" + Log.getStackTraceString(e));
        }
    }

    /**
     * read a TEXT file from an assetmanager, which may be MODDED or Asset
     * load it as a text file:
     * this is to get from MODDING DIRS
     *
     * @return
     */
    public static String readAssetTextFile(AssetManager am, String name) {
        return readAssetTextFile(am, name, false);
    }

    public static String readAssetTextFile(AssetManager am, String name, boolean allowByPass) {
        String modDir = getModDir();
        if (modDir != null) {
            String fileName = modDir + "/" + name;

            try {
                return ZTSPacket.Files.readStringFileFromLocation(fileName);
            } catch (Exception e) {
                // With allowByPass the caller gets null and the mod dir stays set, so the caller
                // can fall back on its own. Without it, one failing file turns modding off for
                // every later load.
                if (!allowByPass) {
                    // a failing modded file drops the mod dir and keeps the error for later display
                    clearModDir();

                    String logIt = "ONLy MODDED CASE ERROR file:" + fileName + " err:" + Log.getStackTraceString(e);
                    Log.e("Error on loading file:", logIt);
                    setLastFileLoadException(logIt);
                }
                return null;
            }

        } else {
            return ZTSPacket.Files.readAssetTextFile(am, name);
        }
    }

    /**
     * read a TEXT file using the assets of the context
     *
     * @param context
     * @param name
     * @return
     */
    public static String readAssetTextFile(Context context, String name) {
        return readAssetTextFile(context.getAssets(), name);
    }


    public static String[] listAssetFileNames(AssetManager assetManager, String path) {
        if (FileManager.isModded()) {
            String fullPath = FileManager.getModDir() + "/" + path;

            File dir = new File(fullPath);
            // listFiles returns null when the path is missing or is not a directory. That case
            // yields an empty array.
            File[] files = dir.listFiles();
            int fileCount = 0;
            if (files != null) {
                fileCount = files.length;
            }

            String[] strings = new String[fileCount];
            for (int i = 0; i < fileCount; i++) {
                strings[i] = files[i].getName();
            }

            return strings;
        } else {
            return ZTSPacket.Files.listAssetFileNames(assetManager, path);
        }
    }

    ///////////////////////////////////////// manual strings

    /**
     * load manual string file
     */
    public static void loadManualStringsFile() {
        // Cleared first so that a failed read leaves no stale strings from an earlier load.
        xmlStringsFile = null;

        try {
            String file = FileManager.getModDir() + "/" + Defines.fileManualStrings;
            String rawFile = ZTSPacket.Files.readStringFileFromLocation(file);
            xmlStringsFile = rawFile;
            Log.e("load manual string file", "OK:" + file);
        } catch (Exception e) {
            Log.e("load manual string file", "error:" + Log.getStackTraceString(e));
        }
    }

    /**
     * trying to find in string file and return value
     *
     * @param key
     * @return
     */
    public static String findTextInXMLStringFile(String key) {
        // Returns the text between the first '>' after the key and the next '<'. For example, key
        // title in <string name="title">Hi</string> gives "Hi". The text is not XML-unescaped.
        String rawFile = xmlStringsFile;
        if (rawFile == null) {
            return null;
        }

        // Matches the quoted key anywhere, so an attribute value equal to the key that appears
        // earlier in the file is found first.
        String searchString = "\"" + key + "\"";
        int keyx = rawFile.indexOf(searchString);
        if (keyx == -1) {
            return null;
        }

        int startx = rawFile.indexOf(">", keyx);
        if (startx == -1) {
            return null;
        }
        int endx = rawFile.indexOf("<", startx);
        if (endx == -1) {
            return null;
        }

        String foundIt = rawFile.substring(startx + 1, endx);
        return foundIt;
    }
}
