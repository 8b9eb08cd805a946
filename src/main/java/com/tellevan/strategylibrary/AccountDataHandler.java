/*
 * Keeps one player's account state (gems, shop items, cosmetics, per-map stars and locks, bets,
 * notifications, XP and achievements) in a single static AccountData shared by every handler
 * instance. getAccountData loads it lazily from preferences under a key built from the logged
 * player's global ID, unzipping values that start with "MD5:", and reloads when the logged ID no
 * longer matches the ID the data was loaded for. The shop, cosmetic and game-over methods change
 * that object and then call saveAccountData, which writes it back zipped and sets a dirty flag
 * that only a successful server upload clears. Static helpers also validate map design drafts
 * before persisting them as user maps, and move the whole account to or from a server behind
 * confirmation dialogs.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandlerExistingProgress;
import com.tellevan.strategylibrary.achievements.Achievements;
import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.core.KtTools;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentHolderList;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Apart from a lazily created Gson, instances hold no state: the account lives in static fields,
 * so a new AccountDataHandler() anywhere reads and writes the same data.
 */
public class AccountDataHandler {
    /**
     * Shared across all instances and threads; null means nothing is loaded yet or the cache was
     * dropped because another player logged in.
     */
    private static volatile AccountData accountData;
    Gson gson;
    /**
     * Preference key prefix; the player's global ID is appended, so ID "abc" gives "accabc", and
     * with no logged player Java string concatenation gives "accnull".
     */
    public static final String KEY_ACCOUNT_DATA = "acc";
    /**
     * Set to true by every saveAccountData and set to false after a successful server upload;
     * isDirty reads true when the flag was never written.
     */
    public static final String KEY_ACCOUNT_DATA_IS_DIRTY = "acc_dirty";
    /**
     * Holds System.currentTimeMillis() of the last successful upload.
     */
    public static final String KEY_ACC_LAST_UPLOAD_TO_SERVER = "acc_save";
    /**
     * Global ID the cached accountData belongs to and the key suffix that saveAccountData writes
     * under; compared with the logged ID on each getAccountData.
     */
    private static volatile String userGlobalIDForTheLoadedData;
    /**
     * Marks a stored value as zipped; getAccountData strips it before unzipping and genSave
     * prepends it.
     */
    public static final String PREFIX_ACC_ZIP = "MD5:";
    /**
     * Exact response text from the load endpoint; together with NET_RESULT_OK these are the only
     * results netLoadAccountFromServer accepts, anything else throws.
     */
    public static final String NET_RESULT_NO_SAVED_DATA = "NO_DATA";
    public static final String NET_RESULT_OK = "OK";

    /**
     * Serialized whole with Gson, so fields absent from the stored JSON stay null; many accessors
     * below create their list or map on first use instead of relying on constructor defaults.
     */
    public class AccountData {
        /**
         * Created only when a fresh account is built in getAccountData; addMapTypeStat expects it
         * to be non-null.
         */
        public HashMap<EGameTypes, MapTypeStat> stats;
        /**
         * Per-map progress keyed by map key; getMapDataSafe may move an entry from an alternate
         * key form to the requested one.
         */
        public HashMap<String, AccountMapData> accountMapData = new HashMap<String, AccountMapData>();
        /**
         * Bet key to paid gems; a key's presence means that bet is already paid, so payBet does
         * not charge it twice.
         */
        public HashMap<String, Integer> paidBetGames;
        /**
         * A count of 0 is kept after consumption, so hadShopItem stays true while hasShopItem
         * turns false.
         */
        public HashMap<Integer, Integer> ownedShopItemsAndCounts; // Id-Count
        /**
         * Used as a FIFO queue: addNotifMessage appends and removeNotifMessage takes index 0.
         */
        ArrayList<NotifMessage> notifMessages;
        /**
         * Change it through gemSet, gemAdd or gemSubstract so that userIDForIOS is kept in step;
         * gemSet checks the two against each other.
         */
        public int gemCount;
        /**
         * Running totals per income reason, one GemIncome entry per reason.
         */
        public ArrayList<GemIncome> gemSources;
        public Xp xp;
        public CounterValues counterValues;
        public Achievements achievements;

        /**
         * Set to the logged global ID when a new account is created.
         */
        String publicUserID;
        int sumPoints;
        String validEmail;

        public String gemSourcesMyAppsRewardedApps;

        public Long rateTime = null;
        public Long rateTimeFacebook = null;

        /**
         * Value getUserIdForIOS returned at the last gemSet; null until the first gemSet on this
         * account.
         */
        Integer userIDForIOS;

        /**
         * Depends only on gemCount: it hashes the salt concatenated with the count, so gemCount 5
         * hashes the string "USERIDFORIOS5" with String.hashCode.
         */
        int getUserIdForIOS() {
            String salt = "USERIDFORIOS";
            return (salt+gemCount).hashCode();
        }

        /**
         * Creates the Xp on first access, rejects a negative total, and for a newly created Xp
         * credits the XP computed from the progress already recorded in the account.
         */
        public Xp getXp() {
            boolean newXpCreated = false;
            if(xp==null) {
                xp = new Xp();
                newXpCreated = true;
            }

            // The negative-total check also runs for an existing Xp, so corrupted stored XP throws
            // on every access.
            if (xp.getTotal() < 0) {
                throw new RuntimeException("XP fail: total:" + xp.getTotal() + " level:" + xp.getLevel() + " level XP:" + xp.getLevelXp());
            }

            if (newXpCreated) {
                // Reads the shared static account through a fresh handler; that is this object
                // unless the logged player changed since it was loaded.
                int xpSum = XpHandlerExistingProgress.getXpForExistingStuff(new AccountDataHandler().getAccountData()).xpSum;
                Log.e("XP", "Adding XP on map generation:" + xpSum);
                xp.addXp(xpSum);
            }
            return xp;
        }

        /***************************************************************************
         * For Cosmetics
         */
        public HashMap<CosmCommon.ECosmeticType, CosmeticsLists> cosmetics;

        /**
         * Owned IDs per cosmetic type; non-unit types keep their selections in selecteds (several
         * allowed), while UNIT_SKIN keeps one selected ID per unit type in selectedForUnits.
         */
        public class CosmeticsLists {
            ArrayList<Integer> owneds = new ArrayList<Integer>();
            ArrayList<Integer> selecteds = new ArrayList<Integer>(); // Non-unit (global)
            /**
             * Unit type to selected cosmetic ID, at most one entry per unit type.
             */
            SparseIntArrayToGson selectedForUnits = new SparseIntArrayToGson();
        }

        /**
         * False when the cosmetics map or the type's lists are absent; otherwise membership of
         * itemID in owneds.
         */
        public boolean hasCosmetic(CosmCommon.ECosmeticType type, int itemID) {
            boolean ret = false;
            if (cosmetics != null && cosmetics.get(type)!=null)
                ret = true;
            if(ret)
                ret = cosmetics.get(type).owneds.contains(itemID);
            return ret;
        }

        /**
         * Owning is idempotent: a second add of the same ID leaves a single entry.
         */
        public void addCosmetic(CosmCommon.ECosmeticType type, int cosmeticID) {
            initCosmetics(type);
            if(!hasCosmetic(type,cosmeticID)) {
                cosmetics.get(type).owneds.add(cosmeticID);
            }
        }

        /**
         * Idempotent; the other cosmetic methods call it before dereferencing cosmetics.get(type),
         * which would otherwise be null for an unseen type.
         */
        public void initCosmetics(CosmCommon.ECosmeticType type) {
            if(cosmetics==null)
                cosmetics = new HashMap<CosmCommon.ECosmeticType, CosmeticsLists>();
            if(cosmetics.get(type)==null)
                cosmetics.put(type,new CosmeticsLists());
        }

        /**
         * For UNIT_SKIN the unit type is derived from itemID and the item counts as selected only
         * when that unit type's stored selection equals itemID; other types test the selecteds
         * list.
         */
        public boolean isCosmeticSelected(CosmCommon.ECosmeticType type, int itemID) {
            boolean ret = false;
            if (cosmetics != null && cosmetics.get(type) != null)
                ret = true;
            if(ret) {
                if(type == CosmCommon.ECosmeticType.UNIT_SKIN) {
                    int unitType = CosmUnitHandler.getUnitTypeFromCosmeticID(itemID);
                    // Key presence is tested before the stored value is compared with itemID.
                    ret = cosmetics.get(type).selectedForUnits.indexOfKey(unitType)>=0 && cosmetics.get(type).selectedForUnits.get(unitType) == itemID;
                }
                else
                    ret = cosmetics.get(type).selecteds.contains(itemID);
            }
            return ret;
        }

        /**
         * Returns 0 when nothing is initialised for the type; UNIT_SKIN throws because its
         * selections live in the per-unit table, not in selecteds.
         */
        public int getSelectedCosmeticCount(CosmCommon.ECosmeticType cosmeticType){
            boolean ret = false;
            if (cosmetics != null && cosmetics.get(cosmeticType)!=null)
                ret = true;
            if(ret) {
                if (cosmeticType == CosmCommon.ECosmeticType.UNIT_SKIN) {
                    throw new RuntimeException("Invalid call: number of cosmetics in case of units");
                }
                return cosmetics.get(cosmeticType).selecteds.size();
            }
            return 0;
        }

        /**
         * For UNIT_SKIN only a free slot is filled: if the unit type already has a skin, the call
         * leaves the old one, so callers must unselect first to switch; other types append the ID
         * once.
         */
        public void selectCosmetic(CosmCommon.ECosmeticType type, int itemID) {
            initCosmetics(type);
            if(type== CosmCommon.ECosmeticType.UNIT_SKIN) {
                int unitType = CosmUnitHandler.getUnitTypeFromCosmeticID(itemID);
                if(cosmetics.get(type).selectedForUnits.indexOfKey(unitType)<0)
                    cosmetics.get(type).selectedForUnits.append(unitType,itemID);
            }
            else if (!cosmetics.get(type).selecteds.contains(itemID)) {
                cosmetics.get(type).selecteds.add(itemID);
            }
        }

        /**
         * For UNIT_SKIN this removes whatever skin is selected for the item's unit type, even when
         * a different ID than itemID is stored there.
         */
        public void unselectCosmetic(CosmCommon.ECosmeticType type, int itemID) { // Can unselect only one skin here
            initCosmetics(type);
            if(type== CosmCommon.ECosmeticType.UNIT_SKIN) {
                int unitType = CosmUnitHandler.getUnitTypeFromCosmeticID(itemID);
                if(hasSelectedCosmeticForUnit(unitType)) {
                    cosmetics.get(type).selectedForUnits.delete(unitType);
                }
            }
            else {
                if (cosmetics.get(type).selecteds.contains(itemID)) {
                    // Without the cast, remove(int) would drop by position, e.g. itemID 3 would
                    // remove the fourth element instead of the value 3.
                    cosmetics.get(type).selecteds.remove((Integer) itemID); // Cast as index handling
                }
            }
        }

        /**
         * unitIndex is used as the key of selectedForUnits, the same key space as the unit type
         * elsewhere.
         */
        public void unselectCosmeticUnitSelection(int unitIndex) {
            initCosmetics(CosmCommon.ECosmeticType.UNIT_SKIN);
            if(hasSelectedCosmeticForUnit(unitIndex))
                cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN).selectedForUnits.delete(unitIndex);
        }

        /**
         * Clears every per-unit skin selection, leaving each unit on its default.
         */
        public void unselectAllCosmeticUnitSelections() {
            initCosmetics(CosmCommon.ECosmeticType.UNIT_SKIN);
            cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN).selectedForUnits.clear();
        }

        /**
         * Read-only lookup: unlike the select methods it does not create the cosmetics map or the
         * UNIT_SKIN lists.
         */
        public boolean hasSelectedCosmeticForUnit(int unitType) {
            if(cosmetics==null)
                return false;
            CosmeticsLists lists = cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN);
            if(lists!=null) {
                if(lists.selectedForUnits!=null)
                    return lists.selectedForUnits.indexOfKey(unitType)>=0;
            }
            return false;
        }

        /**
         * Returns 0 when no cosmetics or UNIT_SKIN lists exist; presence of the unit-type key
         * itself is not checked here, hasSelectedCosmeticForUnit answers that.
         */
        public int getSelectedCosmeticForUnit(int unitType) {
            if(cosmetics==null)
                return 0;
            CosmeticsLists lists = cosmetics.get(CosmCommon.ECosmeticType.UNIT_SKIN);
            if(lists!=null) {
                if(lists.selectedForUnits!=null)
                    return lists.selectedForUnits.get(unitType);
            }
            return 0;
        }

        /**
         * The default counts as selected when nothing is chosen: for UNIT_SKIN no skin stored for
         * unitType, otherwise an empty selecteds list, where unitType is ignored; it also
         * initialises the type's lists.
         */
        public boolean isCosmeticDefaultSelected(CosmCommon.ECosmeticType type, int unitType) {
            initCosmetics(type);
            if(type== CosmCommon.ECosmeticType.UNIT_SKIN) {
                if(hasSelectedCosmeticForUnit(unitType)) {
                    return false;
                }
            }
            else {
                if(cosmetics.get(type).selecteds.size()>0) {
                    return false;
                }
            }
            return true;
        }

        // Empty constructor for Gson
        public AccountData() {
        }

        /**
         * saveAccountData calls it right before serializing; its body is empty.
         */
        public void beforeSaveAccountData() {

        } // Empty yet

        // Moves the embedded maps to the map persistence, returns true if anything was moved
        public boolean afterLoadedFromGson() {
            // User maps are written into MapPersistHandler under USER and the field is nulled, so
            // the next save no longer embeds them; returning true makes getAccountData save at
            // once.
            boolean userMapsLoeaded = false;
            if(zipableUserDesignedMaps!=null) {
                // Keys are copied to an array before the loop and cast to String for the
                // persistence key.
                Object[] keyArray = zipableUserDesignedMaps.keySet().toArray();
                for(Object key1 : keyArray) {
                    MapIdentHolder mapIdentHolder = zipableUserDesignedMaps.get(key1);
                    String mapKey = (String) key1;
                    MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.USER, mapKey, mapIdentHolder.getMapIdent());// Attaching
                }
                zipableUserDesignedMaps = null; // Free mem
                Log.e("MAP_PERSIST","usermaps ready, size:"+keyArray.length);
                userMapsLoeaded = true;
            }


            boolean ret = userMapsLoeaded; // The change marker
            // Market maps are persisted under MARKET and also recorded in
            // marketBoughtSkirmishMapKeys so isMarketMapOwned still reports them after the
            // embedded list is dropped.
            if(zipableMarketBoughtSkirmishMaps!=null) {
                Object[] keyArray = zipableMarketBoughtSkirmishMaps.keySet().toArray();
                for(Object key1 : keyArray) {
                    MapIdentHolder mapIdentHolder = zipableMarketBoughtSkirmishMaps.get(key1);
                    String mapKey1 = (String) key1;
                    MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.MARKET,mapKey1,mapIdentHolder.getMapIdent());
                    addMarketBoughtSkirmishMap(mapIdentHolder.getMapIdent());
                }
                zipableMarketBoughtSkirmishMaps = null; // Free mem
                Log.e("MAP_PERSIST","marketmaps ready, size:"+keyArray.length);
                ret = true;
            }
            return ret;
        }

        /**
         * Creates the type's stat on its first result and sums turns, e.g. wins in 10 and 14 turns
         * give wonCnt 2 and wonTurns 24; stats must be non-null.
         */
        private void addMapTypeStat(EGameTypes mapType, boolean isVictory, int turns) {
            MapTypeStat types = stats.get(mapType);
            if(types==null) {
                types = new MapTypeStat();
                stats.put(mapType,types);
            }
            if(isVictory) {
                types.wonCnt++;
                types.wonTurns += turns;
            }
            else {
                types.lostCnt++;
                types.lostTurns +=turns;
            }
        }



        /**
         * Finds the map's position in its map list and clears isLocked on the next entry, creating
         * its data: in [a,b,c], finishing b unlocks c; finishing c makes index 3, beyond the list,
         * so nothing changes.
         */
        public void unlockNextMap(String mapKey) {
            MapIdent mapIdent = Maps.getMap(mapKey);
            ArrayList<MapIdentLazy> camps = Maps.getMapListOfMapKey(null, mapKey);
            // Unlock next
            if(camps!=null) {
                int index = 0;
                for(MapIdentLazy ident1 : camps) {
                    // When no entry matches, index reaches the list size and the increment puts it
                    // past the end, so no map is unlocked.
                    if (ZTSPacket.cmpString(ident1.mapKey, mapIdent.mapKey))
                        break;
                    index++;
                }
                index++;
                if(index<camps.size()) {
                    getMapDataForWriting(camps.get(index).mapKey).isLocked = false;
                }
            }
        }

        /**
         * Checks run in order: user-designed TMX-free maps, FIX and MP_SCENARIO maps, non-lockable
         * maps, list ID -102, the first lockable map of a list, and a map whose preceding list
         * entry is completed are all unlocked; otherwise the stored isLocked decides.
         */
        public synchronized boolean getIsLockedMap(String mapKey, Context context) {
            if(Maps.isTMXFreeMapID(mapKey) && isUserDesignedMap(mapKey)) {
                return false; // UserMaps always
            }

            MapIdent mapIdent = Maps.getMap(mapKey);
            if(mapIdent==null) {
                // Map data may not be loaded yet, so it is initialised once and looked up again; a
                // second miss throws.
                Maps.initMapDataIfNeeded(context);
                mapIdent = Maps.getMap(mapKey);
                if(mapIdent==null) {
                    throw new RuntimeException("getIsLockedMap: Map not found:"+ mapKey);
                }
            }
            if(mapIdent.mapType==Maps.EMapTypes.FIX || mapIdent.mapType==Maps.EMapTypes.MP_SCENARIO)
                return false;

            if (!mapIdent.isLockable())
                return false;
            MapIdentLazy lastCompleted = null;

            Integer mapListID = Maps.getMapListIDOfMapKey(null,mapKey);
            // Maps whose list ID is -102 are never locked.
            if(mapListID!=null && mapListID==-102)
                return false;

            ArrayList<MapIdentLazy> camps = Maps.getMapListOfMapKey(null, mapKey);
            // Unlock first
            for(MapIdentLazy ident1 : camps) {
                if (!ident1.getMapIdent().isLockable())
                    continue;
                if (ZTSPacket.cmpString(ident1.mapKey, mapIdent.mapKey)) {
                    return false; // The first lockable map of the list is never locked
                }
                break;
            }
            // Has previous map
            for(MapIdentLazy ident1 : camps) {
                if (ident1.getMapIdent().isLockable() && ZTSPacket.cmpString(ident1.mapKey, mapIdent.mapKey)
                        && lastCompleted != null) {
                    AccountMapData accountMapData1 = getMapDataSafe(lastCompleted.mapKey);
                    if (accountMapData1 != null && accountMapData1.isMapCompleted())
                        return false; // It has previous with completed data
                    break;
                }
                lastCompleted = ident1;
            }

            // No stored data means locked; an entry created by getMapDataForWriting has isLocked
            // false, so any stored entry is unlocked unless the flag was set.
            AccountMapData mapData = getMapDataSafe(mapKey);
            return mapData == null || mapData.isLocked;
        }

        /**
         * Both TRUE and MAX count as completed.
         */
        public synchronized boolean isMapCompleted(String mapKey) {
            return isMapCompletedDetailed(mapKey)!=EMapComplete.FALSE;
        }

        /**
         * MAX is tested first because three stars also satisfy isMapCompleted; one or two stars
         * give TRUE, zero stars or no data give FALSE.
         */
        public synchronized EMapComplete isMapCompletedDetailed(String mapKey) {
            AccountMapData accountMapData1 = getMapDataSafe(mapKey);
            // Never played
            if(accountMapData1!=null) {
                if(accountMapData1.isMapCompletedMax())
                    return EMapComplete.MAX;
                if(accountMapData1.isMapCompleted())
                    return EMapComplete.TRUE;
            }
            return EMapComplete.FALSE;
        }

        /**
         * Creates and stores an empty entry (0 stars, unlocked) when none exists; read-only
         * callers use getMapDataSafe so they do not add entries.
         */
        public AccountMapData getMapDataForWriting(String mapKey) { // For write
            AccountMapData accountMapData1 = getMapDataSafe(mapKey);
            // Never played
            if(accountMapData1==null) {
                accountMapData1 = new AccountMapData();
                // accountMapData here is this object's HashMap field, not the handler's static
                // account.
                accountMapData.put(mapKey, accountMapData1);
            }
            return accountMapData1;
        }

        /**
         * Successful payment
         */
        public boolean payBet(String bet_game_key, Integer gems) {
            // Insufficient gems return false before the duplicate check; otherwise true. With 20
            // gems a bet of 15 leaves 5, a repeat call returns true and charges nothing, but a
            // repeat with 10 gems needed and 5 left returns false.
            Log.v("AccountDataHandler","payBet:"+bet_game_key+" gems:"+gems);
            if(paidBetGames==null) {
                paidBetGames = new HashMap<>();
            }
            // Has money ?
            if(gemCount<gems) {
                return false;
            }
            if(!paidBetGames.containsKey(bet_game_key)) {
                paidBetGames.put(bet_game_key,gems);
                // gemSubstract clamps at zero; the balance was already checked above, so here it
                // never clamps.
                gemSubstract(gems);
            }
            return true;
        }

        /**
         * @return Found?
         */
        public boolean removePaidBet(String bet_game_key, int gems) {
            // Refunds the gems argument, not the stored amount, and records it under the BET
            // income reason; nothing is refunded for an unknown key.
            Log.v("AccountDataHandler","removePaidBet:"+bet_game_key+" gems:"+gems);
            if(paidBetGames==null) {
                paidBetGames = new HashMap<>();
            }
            boolean ret = paidBetGames.remove(bet_game_key)!=null;
            if(ret)
                gemAdd(gems, GemIncome.EGemSources.BET);
            return ret;
        }

        /**
         * Not Found = 0
         */
        public int readPaidBet(String bet_game_key) {
            // Returns 0 for an unknown bet key.
            Log.v("AccountDataHandler","readPaidBet:"+bet_game_key);
            if(paidBetGames==null) {
                paidBetGames = new HashMap<>();
            }
            Integer ret = paidBetGames.get(bet_game_key);
            return ret!=null ? ret : 0;
        }

        /**
         * Finds the map data, also under the older key forms, and moves it to the given key
         */
        public AccountMapData getMapDataSafe(String mapKey) {
            // Tries the exact key, then the key with ".map" replaced by ".tmx", then that form
            // without the custom map prefix; a hit on an alternate form is moved, e.g. data under
            // "x.tmx" found for "x.map" is removed there and stored under "x.map".
            AccountMapData accountMapData1 = accountMapData.get(mapKey);
            if(accountMapData1!=null)
                return accountMapData1;
            // Try the tmx form of the key
            if(accountMapData1==null) {
                String mapKeyTMXReplaced = mapKey.replace(".map",".tmx");
                accountMapData1 = accountMapData.get(mapKeyTMXReplaced);
                if(accountMapData1==null && mapKeyTMXReplaced.startsWith(Maps.C_CUSTOM_MAP_PREFIX)) {
                    mapKeyTMXReplaced = mapKeyTMXReplaced.replace(Maps.C_CUSTOM_MAP_PREFIX,"");
                    accountMapData1 = accountMapData.get(mapKeyTMXReplaced);
                }
                if(accountMapData1!=null) {
                    // A lookup can therefore rewrite the map, so even the read-only queries above
                    // may change the stored data.
                    accountMapData.remove(mapKeyTMXReplaced);
                    accountMapData.put(mapKey,accountMapData1);
                }
            }
            return accountMapData1;
        }

        public void addNotifMessage(NotifMessage notifMessage) {
            if(notifMessages==null) {
                notifMessages = new ArrayList<>();
            }
            notifMessages.add(notifMessage);
        }

        public boolean hasNotifMessageToShow() {
            // True when at least one message is queued.
            return notifMessages !=null && notifMessages.size()!=0 && notifMessages.size()>0 ;
        }

        /**
         * Returns and removes the oldest message, or null when the queue is empty or was never
         * created.
         */
        public NotifMessage removeNotifMessage() {
            if(notifMessages !=null && notifMessages.size()!=0) {
                return notifMessages.remove(0)
                        ;
            }
            return null;
        }


        /**
         * The balance changes through gemSet and is not clamped, unlike gemSubstract; a null
         * reason changes only the balance, otherwise the amount is added to the single GemIncome
         * entry for that reason, created on first use.
         */
        public void gemAdd(int gemAmount, GemIncome.EGemSources reason) {
            gemSet(gemCount + gemAmount);
            if(reason==null)
                return;

            if(gemSources==null) {
                gemSources = new ArrayList<>();
            }

            GemIncome found = KtTools.INSTANCE.findInGemSourceArray(gemSources,reason);
            if(found==null) {
                gemSources.add(new GemIncome(reason,gemAmount));
            } else {
                found.add(gemAmount);
            }

        }

        /***************************************************************************
         * For Bought MAP-s
         */
        public volatile ArrayList<String> marketBoughtSkirmishMapKeys; // Skirmish

        /**
         * False until the first market map is recorded.
         */
        public boolean isMarketMapOwned(String mapKey) { // Skirmish
            if(marketBoughtSkirmishMapKeys==null) {
                return false;
            } else {
                return marketBoughtSkirmishMapKeys.contains(mapKey);
            }
        }

        /**
         * Keys are recorded once; a repeat purchase of the same map adds nothing.
         */
        public void addMarketBoughtSkirmishMap(MapIdent mapIdent) {
            if(marketBoughtSkirmishMapKeys==null) {
                marketBoughtSkirmishMapKeys = new ArrayList<>();
            }
            if(!marketBoughtSkirmishMapKeys.contains(mapIdent.mapKey)) {
                marketBoughtSkirmishMapKeys.add(mapIdent.mapKey);
            }
        }

        /**
         * A map counts as user-designed only when its ID is TMX-free and MapPersistHandler has it
         * stored under USER.
         */
        public boolean isUserDesignedMap(String mapKey) {
            if(!Maps.isTMXFreeMapID(mapKey))
                return false;
            MapIdent mapIdent = MapPersistHandler.loadMapIdent(MapPersistHandler.EMapidentType.USER,mapKey);
            return mapIdent!=null;
        }

        /**
         * Counts completed entries and returns as soon as the count is reached; with no entries it
         * returns false even for count 0.
         */
        public boolean hasCompletedMapCount(int count) {
            int completed = 0;
            for(AccountMapData accountMapData1 : accountMapData.values()) {
                if(accountMapData1.isMapCompleted()) {
                    completed++;
                }
                if(completed >= count) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The income is recorded under DONATE before the donation event fires.
         */
        public void gemAddFromDonation(int gems) {
            gemAdd(gems, GemIncome.EGemSources.DONATE);
            EventHandler.eventGemGetDonate(this,gems);
        }

        /**
         * Clamps at zero: 3 gems minus 5 gives 0, not -2.
         */
        public void gemSubstract(int gemAmount) {
            int newGemCount = gemCount - gemAmount;
            if(newGemCount < 0) {
                newGemCount = 0;
            }
            gemSet(newGemCount);
        }

        /**
         * When userIDForIOS is set and the new value is positive, the recorded value must match
         * the hash of the current gemCount, else it throws; so a gemCount written directly without
         * gemSet makes the next positive gemSet fail, while setting 0 skips the check.
         */
        public void gemSet(int gemCount) {
            if(userIDForIOS!=null && gemCount > 0 && userIDForIOS.intValue() != getUserIdForIOS()) {
                throw new RuntimeException("Account compromised CODE 3, please try again");
            }
            this.gemCount = gemCount;
            // Recording the hash of the new count keeps the next call's check consistent.
            this.userIDForIOS = getUserIdForIOS();
        }

        /**
         * Created on first access with a null argument when the stored account has none.
         */
        public CounterValues getCounterValues() {
            if(counterValues==null) {
                counterValues = new CounterValues(null);
            }
            return counterValues;
        }

        /**
         * Created on first access when the stored account has none.
         */
        public Achievements getAchievements() {
            if(achievements==null)
                achievements = new Achievements();
            return achievements;

        }

        /**********************************************************************
         * Maps Designed by users
         */
        public volatile MapIdentHolderList zipableUserDesignedMaps; // EMapidentType.USER
        /**
         * Filled when stored JSON is parsed and set to null by afterLoadedFromGson after the maps
         * are moved into MapPersistHandler.
         */
        public volatile MapIdentHolderList zipableMarketBoughtSkirmishMaps; // EMapidentType.MARKET


    } //END__________________________________ACCOUNT DATA

    /***************************************************************************
     * Stars & Gems earning
     */
    public class AccountMapData {
        /**
         * 0 stars means not completed; onGameOver only raises it.
         */
        public int stars;
        /**
         * Highest newGamePhace value reported by onGameOver.
         */
        public int score;
        /**
         * Gems already paid out for this map; onGameOver pays only the difference to a new reward.
         */
        public int gems = 0;
        public boolean isLocked;
        /**
         * Lowest positive turn count seen; 0 means none recorded.
         */
        public int turns;

        /**
         * Any star counts as completed.
         */
        public boolean isMapCompleted(){
            return stars>0;
        }

        /**
         * Three stars is the maximum result.
         */
        public boolean isMapCompletedMax(){
            return stars==3;
        }

    }

    /**
     * Result of isMapCompletedDetailed: FALSE for no stars, TRUE for some, MAX for three.
     */
    public enum EMapComplete {
        TRUE,
        FALSE,
        MAX
    }

    /**
     * Win and loss counts per game type with the summed turns of each, so average turns is turns
     * divided by count.
     */
    public class MapTypeStat {
        int wonCnt,lostCnt;
        int wonTurns,lostTurns;
    }

    /**
     * onGameOver maps FIX to the RND event class, MULTI to MULTI and every other type to CAMP.
     */
    enum EGameTypes{
        TUTO,HIST,FICT,FIX,MULTI,MCOOP
    }

    /**
     * msg holds the draft error when wasSave is false and the success text when it is true.
     */
    public static class SaveMapDesignDraftResult{
        String msg;
        boolean wasSave;
    }




    /**
     * Filled by onGameOver; all values stay at their defaults when the stars did not improve.
     */
    static public class gemEarningInfo {
        int gemsWasGivenEarlier = 0;
        int gemsGivenNow = 0;
        boolean wasGemEarn = false;
    }

    /**
     * The context is ignored; both constructors create a handler without state.
     */
    public AccountDataHandler(Context context) {
    }
    public AccountDataHandler() {}

    /***********************************************************************************************
     * Methods
     */


    public void setAccountData(AccountData accountData1) {
        // Saves under userGlobalIDForTheLoadedData, which is not changed here, so the data goes to
        // the key of the player that was last loaded.
        accountData = accountData1;
        saveAccountData();
    }
    public static boolean isDirty() {
        // Defaults to true when the flag was never written.
        return Prefs.getBool(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_IS_DIRTY,true);
    }

    /**
     * One Gson per handler, created on first use.
     */
    public Gson getGson() {
        if(this.gson==null) {
            this.gson = new Gson();
        }
        return this.gson;
    }

    /**
     * Must have global id
     */
    public static boolean hasAccount() {
        // Logged in means a global ID is stored under "acc_id".
        return getLoggedPlayerGlobalID() != null;
    }

    public boolean hasEmail() {
        // Loads the account if needed; an empty or null validEmail means no email.
        AccountData accountData = getAccountData();
        return !ZTSPacket.isStrEmpty(accountData.validEmail);
    }

    /**
     * Returns a string resource ID, not the text.
     */
    public static int getAccountProblemMsg() {
        return R.string.dialog_game_setup_launch_not_logged_in;
    }

    public static String getLoggedPlayerName() {
        return AccountFragment.getLoggedPlayerName(ZTSApplication.getContext());
    }

    public AccountData getAccountData() {
        return getAccountData(null);
    }

    /**
     * Loads the account of the logged player from the preferences, or creates a new one
     */
    public synchronized AccountData getAccountData(GameForm.OnLoadProgressListener listener) {
        // The preference key uses this ID, and a null ID selects the "accnull" entry.
        String loggedPlayerGlobalID = getLoggedPlayerGlobalID();
        // Other player logged in since the load
        if(!ZTSPacket.cmpString(loggedPlayerGlobalID, userGlobalIDForTheLoadedData)) {
            accountData = null;
            userGlobalIDForTheLoadedData = null;
        }
        if(accountData==null) {
            // Nothing stored under the key leaves accountData null, and a fresh account is built
            // further down.
            String json = Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + loggedPlayerGlobalID, null);
            if(json!=null) {
                if(listener!=null)
                    listener.onLoadProgress("Loading account (1) Kb:" + String.valueOf(Math.round(json.length() / 1024.0F)));
                // Zipped values start with the prefix; when unzipping yields an empty string the
                // raw prefixed text is parsed as JSON.
                if(json.indexOf(PREFIX_ACC_ZIP)==0) {
                    String unzipped = getJsonFromB64zip(json.substring(PREFIX_ACC_ZIP.length(), json.length()));
                    if(listener!=null)
                        listener.onLoadProgress("Loading account (2) Kb:" + String.valueOf(Math.round(unzipped.length() / 1024.0F)));
                    if(!ZTSPacket.isStrEmpty(unzipped))
                        json = unzipped;
                }
                // Gson builds the object with the empty constructor, so fields absent from the
                // JSON stay null.
                accountData = getGson().fromJson(json, AccountData.class);
                userGlobalIDForTheLoadedData = loggedPlayerGlobalID;
                // Any exception here, including a null parse result or a failing save, is only
                // logged; a null result is then replaced by a fresh account below.
                try {
                    if(accountData.afterLoadedFromGson()) {
                        Log.e("MAP_PERSIST", "saving account");
                        saveAccountData();
                    }
                } catch (Exception e) {
                    Log.e("MAP_PERSIST", "error on save:" + Log.getStackTraceString(e));
                }
            }
        }
        // A fresh account starts with the default gems through gemSet, so userIDForIOS is recorded
        // from the start; it is not saved until something calls saveAccountData.
        if(accountData==null) {
            accountData = new AccountData();
            accountData.gemSet(Defines.DEFAULT_GEM_COUNT);
            accountData.accountMapData = new HashMap<>();
            accountData.stats = new HashMap<>();
            accountData.publicUserID = loggedPlayerGlobalID;
            userGlobalIDForTheLoadedData = loggedPlayerGlobalID;
        }
        return accountData;
    }

    /**
     * For loading
     */
    synchronized private String getJsonFromB64zip(String encodedMd5) {
        // Undoes the zip that genSave applies.
        return ZTSPacket.Serializing.getStringUnzipped(encodedMd5);
    }

    /**
     * accountData must already be loaded, since it is dereferenced directly; every save sets the
     * dirty flag regardless of what changed.
     */
    public synchronized void saveAccountData() {
        accountData.beforeSaveAccountData();
        String save = genSave(getGson().toJson(accountData));
        Prefs.setString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + userGlobalIDForTheLoadedData, save);
        Prefs.setBool(ZTSApplication.getContext(), KEY_ACCOUNT_DATA_IS_DIRTY, true);
    }

    private String genSave(String json) {
        // The prefix lets getAccountData tell zipped values from plain JSON.
        String ret = PREFIX_ACC_ZIP + ZTSPacket.Serializing.getStringZipped(json);
        Log.e("Account compress", "OK");
        return ret;
    }

    /**
     * Progress saved while nobody was logged in is moved to the newly logged player's key only
     * when that player has no saved data, so existing data is never overwritten; the load that
     * follows picks it up.
     */
    public void userLoggedInEvent(String userGlobalID) {
        // Data saved without a logged player goes to the logged player
        if(Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + null, null) != null
                && Prefs.getString(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + userGlobalID, null) == null) {
            // Renames the preference from "accnull" to the player's key.
            Prefs.changeStringKey(ZTSApplication.getContext(), KEY_ACCOUNT_DATA + null, KEY_ACCOUNT_DATA + userGlobalID);
        }
        getAccountData();
    }

    /*****************************************************************************
     * Management of shop items
     */
    public boolean hadShopItem(ShopItems.ShopItem shopItem) {
        // Looks up by the item's ID.
        return hadShopItem(shopItem.id);
    }
    public boolean hasShopItem(ShopItems.ShopItem shopItem) {
        // Looks up by the item's ID.
        return hasShopItem(shopItem.id);
    }

    public boolean hasShopItem(Integer itemID) {
        // An item bought and then fully used has count 0, so it is no longer held here though
        // hadShopItem still returns true.
        return getShopitemOwnedAmount(itemID)!=0;
    }

    /**
     * Returns 0 when the item was never bought or the map does not exist.
     */
    public int getShopitemOwnedAmount(Integer itemID) {
        AccountData accountData = getAccountData();
        if(accountData.ownedShopItemsAndCounts!=null && accountData.ownedShopItemsAndCounts.get(itemID)!=null) {
            return accountData.ownedShopItemsAndCounts.get(itemID);
        }
        return 0;
    }

    /**
     * Looks up by the item's ID.
     */
    public int getShopitemOwnedAmount(ShopItems.ShopItem shopItem) {
        return getShopitemOwnedAmount(shopItem.id);
    }

    /**
     * True for any entry, including a count of 0.
     */
    public boolean hadShopItem(Integer itemID) {
        AccountData accountData = getAccountData();
        if(accountData.ownedShopItemsAndCounts!=null && accountData.ownedShopItemsAndCounts.get(itemID)!=null) {
            return true;
        }
        return false;
    }

    /**
     * Decrements by one only when the count is above zero, e.g. 2 becomes 1 and 0 stays 0; the
     * account is saved either way.
     */
    public void consumeShopItem(Integer itemID) {
        AccountData accountData = getAccountData();
        if(hasShopItem(itemID)) {
            Integer amount = accountData.ownedShopItemsAndCounts.get(itemID)-1;
            accountData.ownedShopItemsAndCounts.remove(itemID);
            accountData.ownedShopItemsAndCounts.put(itemID,amount);
        }
        saveAccountData();
    }

    /**
     * Fires the effect-used event before the count drops.
     */
    public void consumeShopItemOutGame(Integer itemID) {
        EventHandler.eventUpgradeEffectUsed(this,false);
        consumeShopItem(itemID);
    }

    /**
     * isCreateEffect true grants the item without charging; the count starts at 1 or grows by one,
     * and the event still receives gemCost in both cases.
     */
    public void shopItemBought(ShopItems.ShopItem shopItem,boolean isCreateEffect) {
        AccountData accountData = getAccountData();
        if(!isCreateEffect)
            accountData.gemSubstract(shopItem.gemCost);
        if(accountData.ownedShopItemsAndCounts==null) {
            accountData.ownedShopItemsAndCounts = new HashMap<>();
        }
        if(accountData.ownedShopItemsAndCounts.get(shopItem.id)==null) {
            accountData.ownedShopItemsAndCounts.put(shopItem.id,1);
        }

        // We already have item
        else if(accountData.ownedShopItemsAndCounts.get(shopItem.id)!=null) {
            Integer amount = accountData.ownedShopItemsAndCounts.get(shopItem.id);
            accountData.ownedShopItemsAndCounts.remove((Integer)shopItem.id);
            accountData.ownedShopItemsAndCounts.put(shopItem.id,amount+1);
        }
        EventHandler.eventBuyUpgrade(this,shopItem.gemCost,shopItem.reSellable);
        saveAccountData();
    }

    /**
     * The price comes from CosmCommon.getPrice; isCreateEffect true adds the cosmetic without
     * charging, and the account is saved at the end.
     */
    public void cosmeticBought( CosmCommon.ECosmeticType ECosmeticType, int cosmeticID,
                                 boolean isCreateEffect)
    {
        AccountData accountData = getAccountData();
        int gemCost = CosmCommon.getPrice(ECosmeticType
                ,cosmeticID);

        if(!isCreateEffect)
            accountData.gemSubstract(gemCost);
        accountData.addCosmetic(ECosmeticType, cosmeticID);

        EventHandler.eventBuyCosmetic(this, gemCost);
        this.saveAccountData();
    }

    /**
     * @param gemsReward Real amount
     * @return Gem info
     */
    public gemEarningInfo onGameOver(EGameTypes gameType, String mapKey, boolean isVictory, int turns, int newGamePhace, int battleStars, int gemsReward) {
        // Gems are paid only when stars improve: with 1 star and 5 gems already given, a 3-star
        // finish with gemsReward 12 pays 7 and sets the map's gems to 12; replaying at the same
        // stars pays nothing.
        AccountData accountData = getAccountData();
        gemEarningInfo ret = new gemEarningInfo();
        ret.wasGemEarn = false;
        AccountMapData accountMapData = accountData.getMapDataForWriting(mapKey);


        if(accountMapData.stars<battleStars) {
            ret.gemsWasGivenEarlier = accountMapData.gems;
            accountMapData.stars = battleStars;

            // Gem gain !
            ret.gemsGivenNow = gemsReward-ret.gemsWasGivenEarlier;
            accountData.gemAdd(ret.gemsGivenNow, null);
            accountMapData.gems+=ret.gemsGivenNow;
            ret.wasGemEarn = true;
        }

        // Keeps the highest value seen.
        if(accountMapData.score<newGamePhace) {
            accountMapData.score = newGamePhace;
        }
        // Keeps the lowest positive turn count, 0 meaning unset: 15 is stored first, then 12
        // replaces it, a later 20 does not; zero or negative turns are ignored.
        if(turns > 0 && (accountMapData.turns > turns || accountMapData.turns==0)) {
            accountMapData.turns = turns;
        }
        // The next map is unlocked whatever the outcome, victory or not.
        accountData.unlockNextMap(mapKey);
        accountData.addMapTypeStat(gameType, isVictory, turns);

        // Picks the event class from the game type for the finished-game event.
        EventHandler.EMapClass eMapClass = EventHandler.EMapClass.CAMP;
        if(gameType== EGameTypes.FIX) {
            eMapClass = EventHandler.EMapClass.RND;
        } else if(gameType==EGameTypes.MULTI) {
            eMapClass = EventHandler.EMapClass.MULTI;
        }

        EventHandler.gameFinished(eMapClass,isVictory,battleStars,ret.gemsGivenNow,this);

        saveAccountData();

        return ret;
    }

    /**
     * When no info box exists yet one is created for the form instead of hiding anything.
     */
    public void hideUnitInfoBox(GameForm gameForm) {
        if(gameForm.ui.hudUnitInfoBox==null) {
            gameForm.ui.hudUnitInfoBox = new UiHudInfoBoxEntity(null, gameForm);
        } else {
            gameForm.ui.hudUnitInfoBox.hide();
        }
    }

    /**
     * Reports whether a HUD press is allowed; with no waypoint handler it is refused, and with no
     * game or turn handler the form is closed and the press refused.
     */
    public boolean onHudButtonPressIsEnablePress(GameForm gameForm, boolean isSkip) {
        if(gameForm.waypointModeHandler==null)
            return false;
        if(gameForm.game==null || gameForm.game.turnHandler==null) {
            gameForm.finish();
            return false;
        }
        boolean isEnabled = !gameForm.isReadonlyMode() && !gameForm.waypointModeHandler.isWayPointMode()
                && gameForm.game.turnHandler.isCurrentObservingPlayerPlaying();
        // Skipping is allowed when presses are enabled or the form is not read-only for skipping,
        // and never while in waypoint mode.
        if(isSkip)
            return (isEnabled || !gameForm.isReadonlyModeForSkipping()) && !gameForm.waypointModeHandler.isWayPointMode();
        return isEnabled;
    }

    /**
     * FIX maps get the territory space check, every other map type the trigger check; null means
     * the draft is valid.
     */
    public static String checkDraft(Game game1){
        if(game1.modifiedMapIdent.mapType== Maps.EMapTypes.FIX) {
            return checkDraftRandomFIXMap(game1,null);
        }
        else {
            return checkDraftMapSkirmishMap(game1);
        }
    }

    /**
     * Installs the edited map's triggers into the game and resolves their references; a non-null
     * error text becomes the returned message.
     */
    public static String checkDraftMapSkirmishMap(Game game1){
        String ret = null;
        // Try trigger
        game1.setTriggers(game1.modifiedMapIdent.triggers);
        String errorCond = TriggerManager.fillTriggerReferences(game1);
        if(errorCond!=null) {
            ret = "The triggers are incorrect, please fix them.\n\nError:\n" + errorCond;
        }
        return ret;
    }
    /**
     * Rebuilds terrain, waters and lands, then requires each of the six territories to offer
     * countNeutralTCByEachPlayer+1 places: with 3 per player a territory with 3 places fails; the
     * first failure ends the loop, and with none the errorMsg argument is returned unchanged.
     */
    public static String checkDraftRandomFIXMap(Game game1, String errorMsg){
        WorldMap.initOnDeviceTerrainRefreshTerrainTileArray(game1.mWorldMap.getTileTerrain(), game1.modifiedMapIdent.terrain);
        game1.mWorldMap.generateTileWaters();
        game1.mWorldMap.generateTileLands();

        GenerateTCHandler.TcAmounts tcAmounts = GenerateTCHandler.generateTCsGetTCAmounts(WorldMap.EMapTCs.MANY, game1.mWorldMap.mapSizeColumns, game1.mWorldMap.mapSizeRows);
        // Check each of the 6 territories
        for(int territory=0;territory<6;territory++) {
            ArrayList places = GenerateTCHandler.getTCPlacesByGivenTerritory(game1, territory, new ArrayList<>(), false, true);
            String testIfHas = "Space needed per corner:"+(tcAmounts.countNeutralTCByEachPlayer+1)
                    +"\nSpace have:"+places.size()+"\nTerritory:"+GenerateTCHandler.getTerritoryName(territory);
            if(places.size()< tcAmounts.countNeutralTCByEachPlayer+1) {
                errorMsg = "The territory "+GenerateTCHandler.getTerritoryName(territory)
                        +" has no enough free ground tiles to put the TC-s, fix the map before activating.\n\nDetails: \n"+testIfHas;
                break;
            }
        }

        return errorMsg;
    }

    /**
     * Checks the draft and, if it is valid, saves it as a user map and reloads the user maps
     */
    public static SaveMapDesignDraftResult saveMapDesignDraftToAccount(Context context, String mapKey) {
        // Loads the draft saved on the device under mapKey.
        LocalSaveManager ls = LocalSaveManager.getLs(context);
        Game game1 = ls.loadGameFromPhone(mapKey, null);

        SaveMapDesignDraftResult ret = new SaveMapDesignDraftResult();

        // null means the draft passed the check for its map type.
        String msg = checkDraft(game1);

        ret.wasSave = msg == null;
        if(ret.wasSave) {
            AccountDataHandler accountDataHandler = new AccountDataHandler(context);

            // Update the starter players
            game1.modifiedMapIdent.starterPlayer = GameSetupFragment.convertGamePlayersToStarterPlayers(game1);
            // Stored under the edited map's own key, which is not necessarily the draft key passed
            // in.
            MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.USER, game1.modifiedMapIdent.mapKey, game1.modifiedMapIdent);

            msg = Lang.getString(R.string.map_edit_added_to_custom_map);
            // Refresh
            LoadMaps.loadMapsUserCreated(context,accountDataHandler);
            if(LoadMaps.throwLoadUserMaps.isSet()) {
                throw new RuntimeException("error loading usermaps: "+LoadMaps.throwLoadUserMaps.print());
            }

        }

        ret.msg = msg;
        return ret;

    }

    /**
     * Returns null when no player is logged in.
     */
    public static String getLoggedPlayerGlobalID(Context context) {
        return Prefs.getString(context, "acc_id", null);
    }
    public static String getLoggedPlayerGlobalID() {
        return getLoggedPlayerGlobalID(ZTSApplication.getContext());
    }


    /**
     * Uploads to the logged user
     */
    public static boolean netSaveAccountToServer(final Activity activity, AccountDataHandler accountDataHandler) {
        // The account is zipped before any dialog appears, so a confirmed upload sends the state
        // as of this call; the return value only tells whether an upload was started or offered,
        // not whether it succeeded.
        Context context = ZTSApplication.getContext();
        if(accountDataHandler==null)
            accountDataHandler = new AccountDataHandler(context);
        final String zippedf = ZTSPacket.Serializing.getStringZipped(accountDataHandler.getGson().toJson(accountDataHandler.getAccountData()));

        if(zippedf==null) {
            return false;
        }

        final String loggerUserId = AccountDataHandler.getLoggedPlayerGlobalID(context);
        if(loggerUserId==null) {
            return false;
        }

        // Posts the zipped bytes with project, user, h and d query parameters and handles the
        // answer asynchronously.
        final Runnable uploadTask = new Runnable() {
            @Override
            public void run() {
                Log.e("SAVE_ACC","Save init");
                new ZTSHttp.httpPostFileAttachment(
                        zippedf.getBytes()
                        ,Defines.URL_SAVE_ACC
                        + "?project=" + Defines.APP_PREFIX + "&user="  + loggerUserId + "&h="+ GameUploadManager.getH() + "&d="  + GameUploadManager.getDeviceID()
                        ,new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack result) {
                        // On a null result or a technical error the dirty flag stays set and no
                        // upload time is stored.
                        if(result==null || Tools.handleNetTechnicalError(activity, result))
                            return;
                        long millisSave = System.currentTimeMillis();
                        Log.e("SAVE_ACC", "Saved:"+millisSave);
                        Prefs.setBool(ZTSApplication.getContext(),KEY_ACCOUNT_DATA_IS_DIRTY,false);
                        Prefs.set(KEY_ACC_LAST_UPLOAD_TO_SERVER, millisSave);

                        // The finished dialog is shown only when an activity was given.
                        if(activity!=null) {
                            final VisualPack.ArtDialog dialog1 = VisualPack.ArtDialog.makeArtDialog(activity);
                            dialog1.txtTitle.setText(R.string.ZTS_Information);
                            dialog1.txtMsg.setText(R.string.ZTS_Finished);
                            dialog1.btCancel.setVisibility(View.GONE);
                            dialog1.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog1.cancel();
                                }
                            });
                            dialog1.show();
                        }
                    }
                }).execute("");
            }
        };

        // With an activity the upload waits for the OK button; without one it starts immediately.
        if(activity!=null) {
            final VisualPack.ArtDialog dialog1 = VisualPack.ArtDialog.makeArtDialog(activity);
            dialog1.txtTitle.setText(R.string.ZTS_Information);
            dialog1.txtMsg.setText(R.string.account_acc_save_confirm);
            dialog1.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadTask.run();
                    dialog1.cancel();
                }
            });
            dialog1.show();
        } else {
            uploadTask.run();
        }


        return true;
    }

    /**
     * Returns false only when no player is logged in; true means the request was sent, and the
     * result is handled in the callback.
     */
    public static boolean netLoadAccountFromServer(final Activity activity, AccountDataHandler accountDataHandler) {
        if(accountDataHandler==null)
            accountDataHandler = new AccountDataHandler(activity);

        final String loggerUserId = AccountDataHandler.getLoggedPlayerGlobalID(activity);
        if(loggerUserId==null) {
            return false;
        }
        final AccountDataHandler finalAccountDataHandler = accountDataHandler;
        new ZTSHttp.httpGet(Defines.URL_LOAD_ACC
                             + "?project="+Defines.APP_PREFIX+"&user="+loggerUserId
                ,new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(final ZTSHttp.ResponsePack result) {
                if((Tools.handleNetTechnicalError(activity, result)))
                    return;

                // No saved data for this account
                if (ZTSPacket.cmpString(result.result, NET_RESULT_NO_SAVED_DATA)) {
                    final VisualPack.ArtDialog dialog1 = VisualPack.ArtDialog.makeArtDialog(activity);
                    dialog1.txtTitle.setText(R.string.ZTS_Information);
                    dialog1.txtMsg.setText(R.string.account_acc_load_no_data);
                    dialog1.btCancel.setVisibility(View.GONE);
                    dialog1.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog1.cancel();
                        }
                    });
                    dialog1.show();
                }
                // Has data for this account
                else if (ZTSPacket.cmpString(result.result, NET_RESULT_OK)) {
                    final VisualPack.ArtDialog dialog1 = VisualPack.ArtDialog.makeArtDialog(activity);
                    dialog1.txtTitle.setText(R.string.ZTS_Information);
                    dialog1.txtMsg.setText(R.string.account_acc_load_confirm);
                    dialog1.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The payload is unzipped and parsed only at confirmation, and a
                            // missing payload or parse result throws.
                            if(result.resultData==null)
                                throw new RuntimeException("netLoadAccountFromServer result.resultData is null");

                            String json = ZTSPacket.Serializing.getStringUnzipped(result.resultData);
                            AccountData accountData = finalAccountDataHandler.getGson().fromJson(json, AccountData.class);
                            if(accountData==null)
                                throw new RuntimeException("netLoadAccountFromServer AccountData is null");
                            // Replacing the static data and its owner ID makes every handler see
                            // the downloaded account, and the save that follows overwrites the
                            // local copy and sets the dirty flag.
                            AccountDataHandler.accountData = accountData;
                            AccountDataHandler.userGlobalIDForTheLoadedData = loggerUserId;
                            // Forget prev account & save downloaded
                            finalAccountDataHandler.saveAccountData();

                            final VisualPack.ArtDialog dialog2 = VisualPack.ArtDialog.makeArtDialog(activity);
                            dialog2.txtTitle.setText(R.string.ZTS_Information);
                            dialog2.txtMsg.setText(R.string.ZTS_Finished);
                            dialog2.btCancel.setVisibility(View.GONE);
                            dialog2.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.cancel();
                                }
                            });
                            dialog2.show();
                            dialog1.cancel();
                        }
                    });
                    dialog1.show();
                } else {
                    // Any response other than NO_DATA or OK throws.
                    throw new RuntimeException("netLoadAccountFromServer unknown response:"+result.result);
                }

            }
        }).execute("");
        // Returned before the response arrives.
        return true;
    }

}
