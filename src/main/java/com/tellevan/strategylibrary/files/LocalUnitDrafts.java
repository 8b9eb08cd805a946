/*
 * Keeps the player's locally designed unit definitions ("drafts") in a cached UnitDrafts object
 * that is stored as zipped JSON in app preferences. Each draft gets a local type id from a
 * reserved range above the built-in ones, handed out as one more than the highest id in use.
 * Adding a definition stores a copy, saves it, rebuilds the game's draft registrations and
 * test-loads the unit to collect load errors. Readers go through getUnitDraftsFromPhone, which
 * loads the preferences only once per process, so every method shares and changes the same cached
 * list.
 */
package com.tellevan.strategylibrary.files;

import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalUnitDrafts
{
    /**
     * Ids from this start value up to one below the end value are reserved for drafts; both are
     * public and not final.
     */
    public static int LOCAL_UNIT_TYPE_ID_START = 500000;
    public static int LOCAL_UNIT_TYPE_ID_END = 999999;
    public static String PREF_KEY_UNIT_DRAFTS = "PREF_KEY_UNIT_DRAFTS";

    public static class UnitDraft
    {
        public int localUnitTypeID;
        public Ui.UiUnit.UnitDefinition ud;

        public UnitDraft(Ui.UiUnit.UnitDefinition pUnitDef)
        {
            localUnitTypeID = 0;
            ud = pUnitDef;
            // The new draft is not in the list yet, so it gets one more than the current highest
            // id.
            localUnitTypeID = LocalUnitDrafts.getUnitDraftsFromPhone().getNextUsableId();
        }

        /**
         * Only ever reset to false in this file; a load problem is reported through
         * invalidityReason instead.
         */
        public boolean isDraftInvalid;
        public String invalidityReason;
    }

    public static class UnitDrafts
    {
        ArrayList<LocalUnitDrafts.UnitDraft> list = new ArrayList<>();

        /**
         * Takes the highest id in the list, starting from LOCAL_UNIT_TYPE_ID_START, and adds one:
         * ids 500000 and 500003 give 500004, and a list holding only id 0 gives 500001. An empty
         * list gives the start value itself. Results of 999999 or more throw, so 999998 is the
         * highest id ever returned.
         */
        public int getNextUsableId()
        {
            int result = LOCAL_UNIT_TYPE_ID_START;
            if ( list != null  && list.size() > 0 )
            {
                for (LocalUnitDrafts.UnitDraft inspected: list)
                    if ( result < inspected.localUnitTypeID )
                        result = inspected.localUnitTypeID;

                //increse by one
                result++;

                if ( result >= LOCAL_UNIT_TYPE_ID_END)
                    throw new RuntimeException("Error upper limit of custom ID reached:" + result );
                else
                    return result;
            }
            else
                return LOCAL_UNIT_TYPE_ID_START;
        }
    }

    static UnitDrafts cacheUnitDrafts;
    public static UnitDrafts getUnitDraftsFromPhone()
    {
        if ( cacheUnitDrafts == null )
        {
            Gson gson  = new Gson();
            // A null default means nothing has been saved yet; any stored value must be zipped
            // JSON.
            String inPers = Prefs.getString(ZTSApplication.getContext(), PREF_KEY_UNIT_DRAFTS, null );
            if ( inPers != null )
            {
                String j = ZTSPacket.Serializing.getStringUnzipped(inPers);  //unzip
                cacheUnitDrafts = gson.fromJson( j, UnitDrafts.class );
            }

            // Also covers JSON that deserializes to null.
            if ( cacheUnitDrafts == null )
                //make a default empty one
                cacheUnitDrafts = new UnitDrafts();
        }
        return cacheUnitDrafts;
    }

    public static void saveUnitDraftsToPhone()
    {
        Gson gson  = new Gson();
        // Always serializes the cached object, loading it first if needed, so edits made to drafts
        // in memory are written only when this is called.
        String j = gson.toJson( getUnitDraftsFromPhone() );
        j = ZTSPacket.Serializing.getStringZipped(j);   //zip
        Prefs.setString( ZTSApplication.getContext(), PREF_KEY_UNIT_DRAFTS, j );
    }

    public static UnitDraft addUnitDefinition(Ui.UiUnit.UnitDefinition pUnitDef)
    {
        UnitDraft result = null;
        boolean existed = false;
        // the draft keeps a copy: the editor's own definition changes with its next form read
        pUnitDef = new Gson().fromJson(new Gson().toJson(pUnitDef), Ui.UiUnit.UnitDefinition.class);


        //modify existing
        for ( UnitDraft exDef : LocalUnitDrafts.getUnitDraftsFromPhone().list )
        {
            // The loop does not stop at the first match, so if several drafts share the name each
            // one is overwritten with the same definition and the last becomes the result.
            if ( Tools.cmpString(exDef.ud.unitTypeName, pUnitDef.unitTypeName ))
            {
                exDef.ud = pUnitDef;  //overwrite
                exDef.ud.unitStatSheet.unit.transformOnRevive = null;   //clear, always invalidate
                if ( exDef.localUnitTypeID == 0 ) //no id yet
                    exDef.localUnitTypeID = LocalUnitDrafts.getUnitDraftsFromPhone().getNextUsableId();
                result = exDef;
                existed = true;
            }
        }

        //add new
        if ( !existed )
        {
            result = new UnitDraft(pUnitDef);
            LocalUnitDrafts.getUnitDraftsFromPhone().list.add(result);
        }

        // The invalidity state is reset before the test load below decides it again.
        result.isDraftInvalid =  false;
        result.invalidityReason =  null;

        //refresh on phone
        LocalUnitDrafts.saveUnitDraftsToPhone();
        MainMenu.loadExceptionsClear();
        // Must come after the save and the clearing of load exceptions, so the test load reports
        // only errors from this new draft set.
        refreshDraftsOnPhone(result);

        //verify
        UnitSamples.getSample(result.localUnitTypeID);
        if ( MainMenu.hasLoadExceptionToThrow() )
            result.invalidityReason = MainMenu.getLoadExceptions();
        MainMenu.loadExceptionsClear();


        return result;
    }

    private static void refreshDraftsOnPhone(UnitDraft trigger)
    {
        //releasing old ones that need ref
        for ( UnitDraft d : getListDrafts() )
            UnitSamples.clearSample(d.localUnitTypeID);

        //loading new set
        FileHandling.addUnitDraftsToFileIdents();
        LoadBuildables.addUnitDraftsToBuildOrderlists();
        FileHandling.addUnitDrafts();
    }

    /**
     * Returns a new list holding the same draft objects, after repairing ids below the reserved
     * range and renaming drafts whose name already resolves to a non-draft type id. For example, a
     * draft named "Tank" that clashes with a built-in unit becomes "TankX". Any repair is saved at
     * once.
     */
    public static ArrayList<UnitDraft> getListDrafts()
    {
        ArrayList<UnitDraft> result = new ArrayList<>();
        boolean fixed = false;

        for ( UnitDraft exDef : LocalUnitDrafts.getUnitDraftsFromPhone().list )
        {
            result.add(exDef);

            //fix inconsistency
            if ( exDef.localUnitTypeID < LOCAL_UNIT_TYPE_ID_START  )
            {
                exDef.localUnitTypeID = LocalUnitDrafts.getUnitDraftsFromPhone().getNextUsableId();
                fixed = true;
                Log.e("DYNAMIC", "inconsistency fixed!:" + exDef.localUnitTypeID + " " +  exDef.ud.unitTypeName );
            }

            //fix of potential double add
            int realUnitTypeID = FileHandling.translateUnitTypeNameToId(exDef.ud.unitTypeName);
            if ( realUnitTypeID != -1  )
                if ( !Unit.isUnitDraft(realUnitTypeID) )
                {
                    exDef.ud.unitTypeName = exDef.ud.unitTypeName + "X";
                    fixed = true;
                }


        }
        if ( fixed )  //persist fix
        {
            LocalUnitDrafts.saveUnitDraftsToPhone();
            Log.e("DYNAMIC", "inconsistency fix pesristed");
        }
        return result;
    }

    public static ArrayList<Ui.UiUnit.UnitDefinition> getListUds()
    {
        ArrayList<Ui.UiUnit.UnitDefinition> udList = new ArrayList<>();
        // Unlike getListDrafts, this returns the live definitions with no repairs and no copying,
        // so changes to them alter the cached drafts.
        for ( UnitDraft invent : LocalUnitDrafts.getUnitDraftsFromPhone().list ){
            udList.add(invent.ud);
        }
        return udList;
    }

    /**
     * The JSON round trip gives a deep copy, so marking it as a fun unit and setting its type id
     * leaves the stored draft unchanged. Returns null when no draft has that local id.
     */
    public static Ui.UiUnit.UnitDefinition getUdCloneOfType(int unitTypeID)
    {
        for ( UnitDraft exDef : getListDrafts() )
            if ( exDef.localUnitTypeID == unitTypeID )
            {
                Gson gson  = new Gson();
                String j = gson.toJson( exDef.ud );
                Ui.UiUnit.UnitDefinition result = gson.fromJson( j, Ui.UiUnit.UnitDefinition .class );

                //custom unit action
                fakeAddFunUnitSpec(result);

                result.unitType = exDef.localUnitTypeID;

                return result;
            }
        return null;
    }

    /**
     * Appends "IS_FUN_UNIT" to the unit actions unless it is already there, so calling it twice
     * adds it only once; a null array becomes a one-element array.
     */
    private static void fakeAddFunUnitSpec(Ui.UiUnit.UnitDefinition pClone)
    {
        if ( pClone.unitStatSheet.unit.trnSpecUnitActions != null )
        {
            //check exists
            boolean alreadyFun = false;
            for ( String funSpec : pClone.unitStatSheet.unit.trnSpecUnitActions )
                if ( Tools.cmpString( "IS_FUN_UNIT", funSpec ) )
                {
                    alreadyFun = true;
                    break;
                }


            if ( !alreadyFun )
            {
                List<String> currentInTheArray = new ArrayList<String> (Arrays.asList( pClone.unitStatSheet.unit.trnSpecUnitActions )) ;//convert to List
                currentInTheArray.add("IS_FUN_UNIT");   //add it
                pClone.unitStatSheet.unit.trnSpecUnitActions = currentInTheArray.toArray( new String[0] );
            }
        }
        else//first time
        {
            pClone.unitStatSheet.unit.trnSpecUnitActions = new String[] { "IS_FUN_UNIT" };
        }
    }

}
