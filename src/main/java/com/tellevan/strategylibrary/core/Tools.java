/*
 * Static helpers shared across an Android app: locale and right-to-left detection, reflection over
 * fields, warning and crash dialogs built on VisualPack.ArtDialog, button fonts, immersive-mode
 * handling for activities and dialogs, string-resource lookup with a modded-file override,
 * String.format wrappers that never throw, process exit and restart, and small logging and parsing
 * helpers. Many methods read the application Context from ZTSApplication.getContext(), so that
 * Context must already be set when they run. dialogHideNavPreShow and dialogHideNavPostShow work
 * as a pair: the first sets a window flag and returns whether it did, and that result is passed to
 * the second, which clears the flag.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Tools {
    public static boolean isRTL() {
        return isRTL(getCurrentLocale());
    }
    public static boolean isRTL(Locale locale) {
        // Reads the directionality of the first character of the locale's display name, which is
        // rendered in the default locale's own script, so an Arabic name written in Arabic letters
        // counts as right-to-left. An empty display name, as for Locale.ROOT, makes charAt(0)
        // throw.
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
    public static Locale getCurrentLocale() {
        Context context = ZTSApplication.getContext();
        Locale locale;
        // getLocales() exists from API 24 and lists locales by priority, so entry 0 is the active
        // one; older versions only have the single locale field.
        if(Build.VERSION.SDK_INT >= 24){
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }
    public static String[] getEnumNames(Class<? extends Enum<?>> e) {
        // Arrays.toString gives "[RED, GREEN]", the regex drops the first and last character, and
        // splitting on ", " yields {"RED","GREEN"}. It relies on each constant's toString, and an
        // enum with no constants gives "[]" and so a one-element array holding "".
        return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }

    public static <T1,T2> T2 getFieldValue(T1 instance, String fieldName,Class<T2> requestedType)
    {
        Field field = null;
        T2 rv = null;
        try {
            // getField finds only public fields, inherited ones included; a missing field leaves
            // field null and the method returns null.
            field = instance.getClass().getField(fieldName);
        } catch (NoSuchFieldException e) {
        }
        if(field != null)
        {
            try {
                // A wrong type or an inaccessible field is swallowed and gives null, as does a
                // field whose value is itself null.
                rv = requestedType.cast(field.get(instance));
            } catch (IllegalAccessException | ClassCastException e) {
            }
        }
        return rv;
    }

    /**
     * Collects declared fields of every access level from type and then each superclass in turn,
     * appending to the same list, so subclass fields come first. A null list is replaced by a new
     * one, and the returned list is the one filled.
     */
    public static List<Field> getAllFields(List<Field> fields, Class<?> type) {
        if(fields == null)
            fields = new ArrayList<Field>();
        fields.addAll(Arrays.asList(type.getDeclaredFields()));

        if (type.getSuperclass() != null) {
            getAllFields(fields, type.getSuperclass());
        }

        return fields;
    }

    public static boolean handleNetTechnicalError(final Activity activity, ZTSHttp.ResponsePack responsePack){
        // Returns true for any technical error, whether or not a dialog could be shown, so callers
        // can stop; false means the response carries no technical error.
        if(responsePack.hasTechnicalError()) {
            Log.e("NET ERROR", Lang.getString(R.string.ZTS_Warning)+" "+responsePack.resultInternal+"\n"+responsePack.result+"-"+responsePack.resultData);
            // A missing or finishing activity cannot host the dialog, so the error is only logged.
            if(!isActivityAlive(activity))
                return true;
            else{
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                dialog.txtTitle.setText(R.string.ZTS_Information);
                // A lost connection gets a fixed message; any other error shows the internal
                // result, result and result data.
                if(responsePack.hasInternetConnectionError()){
                    dialog.txtMsg.setText(R.string.ZTS_no_internet_connection);
                }
                else {
                    dialog.txtMsg.setText(Lang.getString(R.string.ZTS_Warning)+" "+responsePack.resultInternal+"\n"+responsePack.result + "-" + responsePack.resultData);
                }
                dialog.btCancel.setVisibility(View.GONE);

                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
                return true;
            }
        }
        return false;
    }

    public static void setButtonFontAndColor(Button bt){
        setButtonFont(bt);
        bt.setTextColor(getTextColor());
    }
    public static void setButtonFont(Button bt){
        // The font is loaded from assets on every call; setButtonFonts loads it once for a whole
        // list.
        Typeface typeface= FileManager.typefaceCreate(ZTSApplication.getContext().getAssets(), Defines.FONT_MENU);
        bt.setTypeface(typeface);
    }

    /**
     * Sets a pack of buttons with the desired font and color (font can be only one so just set it at once)
     */
    public static void setButtonFontsAndColor(ArrayList<Button> arrBt){
        setButtonFonts(arrBt);
        for(Button bt: arrBt)
            bt.setTextColor(getTextColor());
    }

    public static void setButtonFonts(ArrayList<Button> arrBt){
        Typeface typeface=FileManager.typefaceCreate(ZTSApplication.getContext().getAssets(),Defines.FONT_MENU);
        for(Button bt: arrBt)
            bt.setTypeface(typeface);
    }

    public static void darkModeTurnoff(Activity activity){
    }

    public static int getTextColor(){
        // Always black, whatever the theme.
        int color=Color.BLACK;
        return color;
    }

    public static String localeSafeText(String text){
        return text;
    }

    public static void hideSystemUI(final Activity activity) {
        // The preference defaults to false, so bars are hidden unless the user opted out.
        if(!Prefs.get(SettingsFragment.PREF_KEY_NO_HIDE_NAVIGATION_BAR,false)) {
            // Posted to the UI thread so callers on other threads can use it; window views may
            // only be changed there.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });
        }
    }

    public static boolean dialogHideNavPreShow(Activity activity, Dialog dialog){
        // True only when the activity's decor view currently has the hide-navigation flag set.
        final boolean hiddenNavigation=(activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // if hidden navigation is active, hide the navigation bar onto this dialog as well
        if(hiddenNavigation){
            // A non-focusable window does not make the system bars reappear when it is shown;
            // passing the flag as both value and mask sets just that bit.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
        // The caller passes this to dialogHideNavPostShow once the dialog is showing.
        return hiddenNavigation;
    }

    public static void dialogHideNavPostShow(Dialog dialog,boolean isDialogNavHiddenAlready){
        if(isDialogNavHiddenAlready) {
            // Restores focusability so the dialog can take touches and input again.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public static String capitalize(String s) {
        // null and "" come back unchanged.
        if (s == null || s.isEmpty()) {
            return s;
        }
        // "abc" becomes "Abc"; the first character is upper-cased using the default locale.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static boolean isActivityAlive(Activity activity){
        // True only for a non-null activity that is not finishing.
        return (activity != null && !activity.isFinishing());
    }
    public static void finishActivity(Activity activity){
        if(isActivityAlive(activity)) activity.finish();
    }

    public static Context constrainConfigurationLocale(Context context) {
        // A null target locale leaves the context as passed in.
        String locale=Defines.getTargetLocale();
        if(locale!=null) {
            try {
                context = LocaleUtil.INSTANCE.constrainConfigurationLocale(context, locale);
            } catch (Exception e) {
                // On failure the stack trace is appended to MainMenu.throwAnyException and the
                // unchanged context is returned.
                MainMenu.throwAnyException.append("Locale set exception1:"+ Log.getStackTraceString(e));
            }
        }
        return context;
    }
    public static Configuration constrainConfigurationLocale(Configuration config) {
        String locale=Defines.getTargetLocale();
        if(locale!=null) {
            try {
                // Same rule as the Context overload: the original config is returned on null
                // locale or exception.
                config = LocaleUtil.INSTANCE.constrainConfigurationLocale(config, locale);
            } catch (Exception e) {
                MainMenu.throwAnyException.append("Locale set exception2:" + Log.getStackTraceString(e));
            }
        }
        return config;
    }

    public static String getTextFromStringID(String name){
        // Falls back to "notfound:" plus the name, e.g. "notfound:title".
        return getTextFromStringID(name,"notfound:"+name);
    }
    public static String getTextFromStringID(String name,String failed){
        // Text from modded files wins; an empty result falls through to the app's own string
        // resources.
        if(FileManager.isModded()){
            String result=FileManager.findTextInXMLStringFile(name);
            if(!ZTSPacket.isStrEmpty(result))
                return result;
        }
        int textId = getTextID(name);
        // A resource id of 0 means not found.
        return textId>0?Lang.getString(textId):failed;
    }
    public static int getTextID(String name){
        // Empty or null names give 0 without a lookup.
        if(ZTSPacket.isStrEmpty(name))
            return 0;
        Context context=ZTSApplication.getContext();
        int textId = context.getResources().getIdentifier(name,"string",context.getPackageName());
        // Retries in lower case, so "Title" can still find a resource named "title".
        if(textId==0){
            name=name.toLowerCase();
            textId = context.getResources().getIdentifier(name,"string",context.getPackageName());
        }
        return textId;
    }

    public static String stringFormat(String src,String val1){
        try {
            // Any formatting failure returns src untouched, e.g. "%d" with a String argument
            // throws IllegalFormatConversionException and yields the raw pattern.
            return String.format(src, val1);
        }catch (Exception e){
            return src;
        }
    }
    public static String stringFormat(String src,String val1,String val2){
        try {
            return String.format(src, val1, val2);
        }catch (Exception e){
            return src;
        }
    }
    public static String stringFormat(String src,String val1,String val2, String val3){
        try {
            return String.format(src, val1,val2, val3);
        }catch (Exception e){
            return src;
        }
    }
    public static String stringFormat(String src,float val1){
        try {
            return String.format(src, val1);
        }catch (Exception e){
            return src;
        }
    }
    public static String stringFormat(String src,long val1){
        try {
            return String.format(src, val1);
        }catch (Exception e){
            return src;
        }
    }
    public static String stringFormat(String src,String val0,Integer val1){
        try {
            return String.format(src, val0,val1);
        }catch (Exception e){
            return src;
        }
    }
    public static void killApplication(){
        // GameForm.ruinResourceTerrains runs before the process exits with status 0.
        GameForm.ruinResourceTerrains();
        // exit ends the whole process at once, without activity lifecycle callbacks.
        Runtime.getRuntime().exit(0);
    }
    public static void killApplicationAndRestart(){
        Context context=ZTSApplication.getContext();
        if(context==null)
            killApplication();
        else {
            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // makeRestartActivityTask adds the new-task and clear-task flags, which lets it start
            // from the application context and replaces any old task.
            Intent mPendingIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
            // The restart is requested before the process is killed, so the launcher activity
            // comes up in a fresh process.
            context.startActivity(mPendingIntent);
            killApplication();
        }
    }

    public static void runtimeCrashHandler(final Activity activityToParentDialog,final Activity activityToClose,String msgAddendum,Exception exception){
        // The addendum gets a leading newline when present, and the stack trace is appended after
        // it.
        if(!ZTSPacket.isStrEmpty(msgAddendum))
            msgAddendum="\n"+msgAddendum;
        else
            msgAddendum="";
        if(exception!=null)
            msgAddendum+="\n"+Log.getStackTraceString(exception);
        // With no activity to host a dialog, the report goes to a file and activityToClose is
        // finished right away.
        if(activityToParentDialog==null){
            ZTSPacket.ErrorReporter.saveAsFile(msgAddendum);
            Tools.finishActivity(activityToClose);
        }

        else {
            final String msgAddendumFinal=msgAddendum; // bundle closure
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activityToParentDialog);
            dialog.txtTitle.setText(R.string.ZTS_Warning);
            String msg="";
            msg+=Lang.getString(R.string.crash_hnd_msg);
            msg+="\n"+msgAddendumFinal;
            dialog.txtMsg.setText(msg);
            dialog.btCancel.setVisibility(View.GONE);
            dialog.btNeutral.setText("Send");
            dialog.btNeutral.setVisibility(View.VISIBLE);
            dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens an email with the report; afterwards, if activityToClose is still
                    // alive, a second dialog offers to close it.
                    ZTSPacket.sendAnyEmail(activityToParentDialog, new String[]{"crash-reports@mail.example"},Defines.APP_PREFIX+" Exception handled",msgAddendumFinal);
                    if(!Tools.isActivityAlive(activityToClose))
                        return;
                    // offer to close the activity
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activityToParentDialog);
                    dialog.txtTitle.setText(R.string.ZTS_Warning);
                    dialog.txtMsg.setText(Lang.getString(R.string.crash_hnd_close_msg));
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            Tools.finishActivity(activityToClose);
                        }
                    });
                    dialog.show();
                }
            });
            // OK dismisses the dialog and finishes activityToClose, which is ignored if it is null
            // or already finishing.
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    Tools.finishActivity(activityToClose);
                }
            });
            dialog.show();
        }
    }

    public static <T> String logArray(ArrayList<T> arr){
        String rv="";
        if(arr!=null)
            for(T obj:arr)
                rv+=obj+"-";
        else
            rv="empty";
        return rv;
    }
    public static String logIntArray(int[] arr){
        String rv="";
        if(arr!=null)
            for(int obj:arr)
                rv+=obj+"-";
        else
            rv="empty";
        return rv;
    }
    public static String logIntArray(Integer[] arr){
        String rv="";
        if(arr!=null)
            for(Integer obj:arr)
                rv+=obj+"-";
        else
            rv="empty";
        return rv;
    }

    public static Drawable convertToGrayscale(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all colour and keeps the luminance.
        matrix.setSaturation(0);

        ColorFilter filter = new ColorMatrixColorFilter(matrix);
        // mutate lets the filter apply to this drawable only, not to others sharing the same
        // constant state.
        Drawable newDrawable = drawable.mutate();
        newDrawable.setColorFilter(filter);

        return newDrawable;
    }

    static void xmlReadFromFile(String fileName,String excludeStartingWith,ContentHandler xmlHandler){
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = null;
            try {
                parser = factory.newSAXParser();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
            // The handler receives every SAX event for the asset file named by fileName.
            XMLReader xmlReader = parser.getXMLReader();
            xmlReader.setContentHandler(xmlHandler);
            // Try-with-resources closes the asset stream even when parsing fails.
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(ZTSApplication.getContext().getAssets().open(fileName))) {
                xmlReader.parse(new InputSource(bufferedInputStream));
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static int stringToInt(String str,int defaultValue){
        int rv=defaultValue;
        try {
            // "12" gives 12; null, "", "x" or a value beyond int range all give defaultValue.
            rv=Integer.valueOf(str);
        }catch (NumberFormatException e){}
        return rv;
    }
    public static ArrayList<Integer> arrayToArrayList(int[] arr){
        ArrayList<Integer> list=new ArrayList<Integer>();
        for(int i:arr)
            list.add(i);
        return list;
    }

    public static boolean cmpString(String a, String b) {
        // Two nulls count as equal; one null does not.
        return a == null ? b == null : a.equals(b);
    }

    /** true for a whole number, like "12" or "-3" */
    public static boolean isNumeric(String s) {
        // "+5" and "" fail; "99999999999" passes even though it overflows an int.
        return s != null && s.matches("-?\\d+");
    }

    public static boolean isStrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** the display name of a content Uri, or the last path segment of any other Uri */
    public static String getFileNameFromUri(Uri uri) {
        // Only content Uris are queried for their display name.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The cursor is closed by try-with-resources; a null cursor or no rows falls through
            // to the path segment.
            try (Cursor cursor = ZTSApplication.getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getString(0);
            }
        }
        // May return null when the Uri has no path.
        return uri.getLastPathSegment();
    }
}
