/*
 * Holds the state of one participant on a WorldMap: owned techs, a per-tile visibility grid, ally
 * IDs, status, score counters and cached unit lists. Tech changes go through addTech, which clears
 * the requirement memo, pushes property changes and unit upgrades to the player's units, and then
 * recomputes visibility. Visibility lives in tileVisible, a row-by-column grid sized from the map
 * at construction. refreshVisibility rebuilds that grid from each unit's sight and sorts enemy
 * stealth units into seen and unseen lists. Scores, building allowances and ally migration are
 * computed on demand by asking the map for the player's units.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.XpPlayerMapData;
import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.HashSet;

public class Player
{
   /**
    * Prepended to the name by migratePlayerToAI, so a player named X becomes (AI)X.
    */
   public static final String  CONST_AI_PLAYER_PREFIX  = "(AI)";

   // unit list filters kept next to the full list (index 0)
   private static final int[]  filteredListOptions     = { 1, 2, 3, 4 };

   // player statuses
   public static final int     STATUS_WAIT_TO_JOIN     = -1;
   /**
    * Values stored in status. setStatus fires a status-changed event for PLAYING to LOST and for
    * any set to WON, and getStatusText maps each value to its name.
    */
   public static final int     STATUS_PLAYING          = 0;
   public static final int     STATUS_WON              = 1;
   public static final int     STATUS_LOST             = 2;

   /**
    * Cell values of tileVisible. unRevealAll turns VIS_VISIBLE into VIS_KNOWN, so a tile once seen
    * stays known. isTileKnownToPlayer accepts any value but VIS_HIDDEN, while
    * isTileVisibleToPlayer accepts only VIS_VISIBLE.
    */
   public static final int     VIS_KNOWN               = -1;
   public static final int     VIS_HIDDEN              = 0;
   public static final int     VIS_VISIBLE             = 1;

   /**
    * isNeutral compares globalID with this exact string. Neutral players get no default techs,
    * have nothing to steal, and are skipped by the enemy and ally visibility loops.
    */
   public static final String  PLAYER_NEUTRAL          = "NEUTRAL";
   private Defines.EColors     color;
   /**
    * Last unit count stored by getUnitCountForPopLimit; startNewTurn resets it to null. Being
    * transient, it is not serialized with the player.
    */
   transient Integer           cachePopCounter         = null;
   /**
    * getUnitList returns null until this is set true through setUnitListUpToDate; add and remove
    * keep updating the lists either way.
    */
   private transient boolean   isUnitListUpToDate      = false;
   /**
    * Key 0 holds every added unit. Keys 1 to 4 hold the unit that
    * WorldMap.getAllPlayerUnitsSubNeedUnit maps each added unit to for that key. initUnitList
    * creates the lists lazily.
    */
   private transient SparseArrayToGson<ArrayList<Unit>> unitLists;
   private int                 teamNumber              = 0;
   /**
    * Optional whitelist of unit types for canBuildUnitType; null allows every type.
    */
   public HashSet<Integer>     buildableUnits;
   /**
    * Default radius for shopItemRevealerExecute, measured with WorldMap.getTileDistance.
    */
   public static final int     C_REVEAL_DISTANCE       = 5;

   /**
    * who is this player. can be local human, or any sorts of computer like AI or middleman network player controlled
    * locally
    */
   public Defines.EController  controller;
   /**
    * Changed by migratePlayerToAI, which prepends CONST_AI_PLAYER_PREFIX.
    */
   public String               name;
   /**
    * Identity used by isAlly, isNeutral and getPlayerByID lookups. It must be non-null for
    * isNeutral, and migratePlayerToAI has the game replace it with the kicked form.
    */
   public String               globalID;
   public int                  playerIndex;
   /**
    * Returns the constant's name for logging; any value outside the four codes yields Unknown.
    */
   public String               getStatusText()
   {
      switch (status) {
         case STATUS_WAIT_TO_JOIN:
            return "STATUS_WAIT_TO_JOIN";
         case STATUS_PLAYING:
            return "STATUS_PLAYING";
         case STATUS_WON:
            return "STATUS_WON";
         case STATUS_LOST:
            return "STATUS_LOST";
         default:
            return "Unknown";
      }
   }
   /**
    * Incremented once per playerTurnEnds. getPlayerIsInTurn reports it plus one, and the
    * elapsed-turn bonus reads it.
    */
   public int                  cntNextTurnPresses      = 0;
   int                         cntNextTurnSkipped      = 0;
   /**
    * Owned tech types, created lazily by addTech, which keeps them free of duplicates; null means
    * no techs.
    */
   public ArrayList<Integer>   techs;
   /**
    * Created on first use by getCounterValues.
    */
   CounterValues               counterValues;

   /**
    * Memo of hasTechToBuild results per unit type, for the stop-at-first, upgrade-variant query
    * only. removePlayerLevelCaches clears it whenever a tech is added.
    */
   public SparseArrayToGson<ArrayList<Integer>> hasTechToBuildCache; 
   public int                  raceOfPlayer            = 0;

   /**
    * Indexed [row][column] and holding VIS_* values; sized from the map in the constructor.
    */
   int[][]                     tileVisible;
   /**
    * getAllies resolves these IDs only when the list has more than one entry; isAlly matches any
    * entry.
    */
   ArrayList<String>          allyGlobalIDs;
   boolean                     autoNextTillEvent       = false;
   /**
    * Transient, so it is not serialized; most methods dereference it without a null check.
    */
   public transient WorldMap   map;

   int                         status                  = STATUS_PLAYING;
   /**
    * Accumulated score parts that getScore adds to the parts derived from the map.
    */
   int                         scoreKills              = 0;
   int                         scoreOccupiesEnemy      = 0;
   int                         scoreOccupiesNeutral    = 0;
   /**
    * Match-wide and this-turn counts of consumable upgrades. canUseUpgradeConsumable allows one
    * per turn up to the game's maxUsableUpgrades, and startNewTurn resets the per-turn count.
    */
   int                         usedUpgradeCount        = 0;
   int                         usedUpgradeCountThisTurn= 0;

   /**
    * Enemy stealth units that this player's units currently detect, and those they do not. Both
    * are rebuilt on each full refresh, and revealTilesSub moves units from the second list to the
    * first.
    */
   transient ArrayList<Unit>   unitsStealthOnFieldISee;
   private transient ArrayList<Unit> unitsStealthOnFieldIDontSee;

   /**
    * Created on first use by getXpPlayerMapData.
    */
   XpPlayerMapData             xpPlayerMapData;
   String                      gcmRegID;

   public Defines.EColors getColor()
   {
      return color;
   }
   public void setColor(Defines.EColors color)
   {
      this.color = color;
   }
   /**
    * Stores identity and settings, then sizes tileVisible to the map's rows and columns and calls
    * unRevealAll with terrain kept. On a TERRAIN-visibility map every cell therefore starts as
    * VIS_KNOWN, and on other maps as VIS_HIDDEN; on a revealed map the grid stays all zero. map
    * must be non-null here.
    */
   public Player(String globalID, WorldMap map, String name, Defines.EColors color, Defines.EController controller, int raceOfPlayer,
         int teamNumber, String gcmRegID, int playerIndex)
   {
      super();
      this.globalID = globalID;
      this.map = map;
      this.name = name;
      this.setColor(color);
      this.controller = controller;
      this.raceOfPlayer = raceOfPlayer;
      this.setTeamNumber(teamNumber);
      this.gcmRegID = gcmRegID;
      this.playerIndex = playerIndex;

      tileVisible = new int[map.mapSizeRows][map.mapSizeColumns];
      unRevealAll(true);
   }
   /**
    * Grants two batches to non-neutral players through addTech, so each grant also updates units
    * and visibility. The first batch runs when the map option is ALL or the controller has the
    * all-techs AI ability, and covers buildable techs that are neither shop nor unit upgrade techs
    * and fit the player's race in multi-race games. The second batch gives AI players each tech
    * flagged IS_TECH_DEFAULT_FOR_AI.
    */
   void addDefaultTechs(WorldMap.EMapTechs mapOption)
   {
      if (!isNeutral()) {
         if (                                                                                // default techs
         mapOption == WorldMap.EMapTechs.ALL                                                 // all techs from options
                  || AiDifficultyManager.hasAbility(controller, AiDifficulty.EAblility.GRANT_THE_ALL_TECHS)                  // AI special ability
         ) {
            int[] buildableTechs = Game.getBuildableTechnologies();
            for (int i = 0; i < buildableTechs.length; i++) {
               int b = buildableTechs[i];

               boolean usableTech = !Buildable.isShopTechnology(b);
               usableTech = usableTech && !Unit.isTechUnitUpgradeTech(b); // no ABILITY UPGRADE TECH INCLUDED IN COLLECTION

               // if multirace game and also has race
               boolean raceMatch = true;
               if (Races.isMultiRaceGame()) {
                  if (!FileHandling.isRaceInUnitOrRaceless(b, raceOfPlayer)) {
                     raceMatch = false;
                  }
               }

               boolean isAllTechMember = Unit.hasSpecUnitAction(b, Unit.ESpecUnitAction.IS_ALL_TECH_MEMBER);
               boolean isNOTAllTechMember = Unit.hasSpecUnitAction(b, Unit.ESpecUnitAction.IS_NOT_ALL_TECH_MEMBER);
               // IS_ALL_TECH_MEMBER overrides every other test, so a shop tech with that flag is
               // still granted. IS_NOT_ALL_TECH_MEMBER excludes any tech that lacks it.
               if (isAllTechMember || (!isNOTAllTechMember && usableTech && raceMatch)) {
                  addTech(b);
               }
            }
         }
      }

      if (!isNeutral()) {
         if (isAiControlled()) {
            int[] buildableTechs = Game.getBuildableTechnologies();
            for (int i = 0; i < buildableTechs.length; i++) {
               int b = buildableTechs[i];
               boolean isAiDefaultTech = Unit.hasSpecUnitAction(b, Unit.ESpecUnitAction.IS_TECH_DEFAULT_FOR_AI);
               // The hasTech check skips techs the first batch already gave, so the log line is
               // written only for new grants; addTech would ignore a duplicate anyway.
               if (isAiDefaultTech && !hasTech(b)) {
                  addTech(b);
                  Log.e("DEFAULT_TECH_TO_AI", "ai:" + name + " techid:" + b);
               }
            }
         }
      }
   }
   /**
    * lists the requirements of a unit type that the player is still missing. results are cached when only the first
    * missing requirement is asked for the upgrade variant.
    * 
    * @return missing requirements, null if none
    */
   public ArrayList<Integer> hasTechToBuild(int utype, boolean doTryAll, boolean upgradeVariant)
   {
      // Only the stop-at-first, upgrade-variant form is memoized, because the result depends on
      // both flags. For example, hasTechToBuild(t, false, true) reads and fills the memo, while
      // doTryAll true always recomputes.
      int cacheable = (!doTryAll && upgradeVariant) ? 1 : 0;
      if (cacheable == 1 && (hasTechToBuildCache != null && hasTechToBuildCache.indexOfKey(utype) >= 0)) {
         return hasTechToBuildCache.get(utype);
      }
      
      // Passing utype as utypeForAction keeps the unit's own type from counting as missing, even
      // if it appears in its own requirement list.
      ArrayList<Integer> realtechs = hasTechToRequirement(utype, UnitRelations.getRequiresForUnitType(utype), doTryAll,
            upgradeVariant);

      if (cacheable == 1) {
         if (hasTechToBuildCache == null) {
            hasTechToBuildCache = new SparseArrayToGson<ArrayList<Integer>>();
         }
         // A null result, meaning nothing is missing, is stored too; the indexOfKey test above
         // still counts it as a hit.
         hasTechToBuildCache.append(utype, realtechs);
      }
      return realtechs;
   }
   /**
    * Uses utypeForAction 0. Without upgradeVariant, a missing unit upgrade tech therefore never
    * counts here.
    */
   public ArrayList<Integer> hasTechToRequirement(ArrayList<Integer> requires, boolean doTryAll, boolean upgradeVariant)
   {
      return hasTechToRequirement(0, requires, doTryAll, upgradeVariant);
   }
   /**
    * Walks the requirement list and collects the entries the player lacks. A technology counts
    * when it is not owned. A non-technology type counts when it is relevant to the player's race
    * and getFirstUnitOnMap finds none of it for this player. Returns null when nothing is missing;
    * unless doTryAll is set, it returns a list holding only the first missing entry.
    */
   public ArrayList<Integer> hasTechToRequirement(int utypeForAction,ArrayList<Integer> requires, boolean doTryAll, boolean upgradeVariant)
   {
      ArrayList<Integer> techs = null;

      if (requires != null) {

         for (int i = 0; i < requires.size(); i++) {
            int b = requires.get(i);

            boolean techIsFit = false;
            boolean techIsMustExist = Unit.isTechnology(b);
            if(techIsMustExist && !hasTech(b)) {
               
               techIsFit = true;
               // Without upgradeVariant, a missing unit upgrade tech counts only when it does not
               // belong to utypeForAction. With no unit given (0), such a tech is ignored
               // entirely.
               if(!upgradeVariant) {
                  if(Unit.isTechUnitUpgradeTech(b)) { // unit ability upgrade techs only count for their own unit
                     if(utypeForAction>0) {
                        techIsFit = !Unit.isTechUnitUpgradeTechForThisUnit(b, utypeForAction);
                     } else {
                        techIsFit = false;
                     }
                  }
               }
            } 

            // a required non-tech unit of a relevant race must exist on the map
            if (!techIsMustExist) {
               // A null from getFirstUnitOnMap for this player is taken as not owning any unit of
               // type b.
               if (Unit.isRaceRelevant(b,raceOfPlayer) && map.getFirstUnitOnMap(b, this,false,0) == null) {
                  techIsFit = true;
               }
            }

            // A unit never requires itself: its own type is dropped here even if an earlier test
            // marked it.
            if(utypeForAction>0 && utypeForAction==b) {
               techIsFit = false;
            }
            
            if (techIsFit) {
               if (techs == null) {
                  techs = new ArrayList<Integer>();
               }
               techs.add(b);
               // Stop-at-first mode returns a one-element list as soon as any entry is missing.
               if (!doTryAll) {
                  return techs;
               }
            }
         }
      }
      return techs;
   }
   /**
    * The game is reached through mapUiConnector, so map must already be set on first use.
    */
   public CounterValues getCounterValues()
   {
      if (counterValues == null) {
         counterValues = new CounterValues(map.mapUiConnector.getGame());
      }
      return counterValues;
   }
   /**
    * Drops the whole requirement memo, because a new tech can change the missing list of any unit
    * type.
    */
   public void removePlayerLevelCaches() {
      hasTechToBuildCache=null;
   }

   public int getStatus()
   {
      return status;
   }

   /**
    * The argument is a STATUS_* code. The event fires before the assignment, so a handler calling
    * getStatus still sees the old status. It fires for PLAYING to LOST and for every set to WON,
    * even a repeated one.
    */
   public void setStatus(int teamNumber)
   {
      if ((isPlaying() && teamNumber == STATUS_LOST) || teamNumber == STATUS_WON) {
         EventHandler.eventPlayerStatusChanged(map.game,this,teamNumber);
      }
      status = teamNumber;
   }

   public boolean isPlaying()
   {
      return getStatus() == STATUS_PLAYING;
   }
   public boolean isDefeated()
   {
      return getStatus() == STATUS_LOST;
   }

   /**
    * Valid keys are 0 and the filteredListOptions entries. Before setUnitListUpToDate(true) this
    * returns null, so callers must handle null.
    */
   public ArrayList<Unit> getUnitList(int filter)
   {

      initUnitList();
      
      if (isUnitListUpToDate()) {
         return unitLists.get(filter);
      }
      return null;
   }

   /**
    * Adds u once to the full list. For each filter key it also adds whatever
    * getAllPlayerUnitsSubNeedUnit returns for u; a null there means that list is skipped. The
    * contains checks make repeated adds harmless, and a null u is ignored.
    */
   public void addUnitToUnitList(Unit u)
   {
      if(u==null) {
         return;
      }
      initUnitList();
      
      ArrayList<Unit> allUnits = unitLists.get(0);
      if (!allUnits.contains(u)) {
         allUnits.add(u);
      }

      for (int i : filteredListOptions) {
         Unit targetUnit = WorldMap.getAllPlayerUnitsSubNeedUnit(u, i);
         ArrayList<Unit> filteredList = unitLists.get(i);
         if (targetUnit!=null) {
            if (!filteredList.contains(targetUnit)) {
               filteredList.add(targetUnit);
            }
         }
      }
   }
   
   /**
    * Mirrors addUnitToUnitList: each filtered list drops whichever unit the mapping yields for u
    * at the time of removal.
    */
   public void removeUnitFromUnitList(Unit u)
   {
      if(u==null) {
         return;
      }
      initUnitList();
      
      ArrayList<Unit> allUnits = unitLists.get(0);
      allUnits.remove(u);

      for (int i : filteredListOptions) {
         Unit targetUnit = WorldMap.getAllPlayerUnitsSubNeedUnit(u, i);
         ArrayList<Unit> filteredList = unitLists.get(i);
         if (targetUnit!=null) {
            filteredList.remove(targetUnit);
         }
      }

   }
   
   /**
    * Creates key 0 plus one empty list per filteredListOptions entry, so get(i) in add and remove
    * finds a list for each of those keys.
    */
   private void initUnitList() {
      if (unitLists == null) {
         
         unitLists = new SparseArrayToGson<ArrayList<Unit>>();
         ArrayList<Unit> allUnits = new ArrayList<Unit>();
         unitLists.put(0, allUnits);
         
         for (int i : filteredListOptions) {
            unitLists.put(i, new ArrayList<Unit>());
         }
      }
   }
   /**
    * resets per-turn player state when a turn of the player starts.
    * 
    * @param is19 when true the per-turn upgrade counter is kept
    */
   public void startNewTurn(boolean is19)
   {
      // When is19 is false, the one-upgrade-per-turn limit opens again. The pop count cache is
      // always cleared.
      if(!is19) {
         usedUpgradeCountThisTurn=0;
      }
      cachePopCounter = null;
   }
   public XpPlayerMapData getXpPlayerMapData() {
      if(xpPlayerMapData==null) {
         xpPlayerMapData=new XpPlayerMapData();
      }
      return xpPlayerMapData;
   }
   /**
    * All three conditions must hold. For example, with maxUsableUpgrades 3 and two used in earlier
    * turns, one more is allowed in a turn where none was used yet.
    */
   public boolean canUseUpgradeConsumable()
   {
      return map.game.canUseUpgrades() && //
      usedUpgradeCount < map.game.maxUsableUpgrades && usedUpgradeCountThisTurn ==0;
   }
   /**
    * Raises both counters without checking the limit; canUseUpgradeConsumable does that check.
    */
   public void useUpgradeConsumable()
   {
      usedUpgradeCount++;
      usedUpgradeCountThisTurn++;
   }
   /**
    * adds technology. if the player already has this tech, nothing happens.
    * @param b tech type
    * @return true when the tech was newly added
    */
   public boolean addTech(int b)
   {
      if(techs==null) {
         techs = new ArrayList<Integer>();
      }
      
      if(!techs.contains(b)) {

            // The memo is cleared before anything else, so any later hasTechToBuild call
            // recomputes with the new tech.
            removePlayerLevelCaches();
            
            //add to techs list
            techs.add(b);
   
            //apply prop change to units 
            ArrayList<Unit> units = map.getAllPlayerUnits(this, 1);
            // Every unit in the filter-1 list gets the property change for b, and the same list is
            // passed to the upgrade step so both steps cover the same units.
            for (Unit u : units) {
               u.applyPropChange(b, /*UPDATE UNIT*/ true, false);
            }
            
            // After unit upgrades, visibility is recomputed. An ally line-of-sight tech first
            // copies ally-known tiles into hidden cells, then refreshes without calling allies.
            // Any other tech runs a full refresh that also refreshes allies holding the ally
            // line-of-sight tech.
            addTechDoUnitUpgrade(b,units);
            
            //refresh visibility affected by the new tech
            if (isTechSeeAllyLOS(b)) {
               refreshVisibilityInheritFromAllies();
            } else {
               refreshVisibility(true, true);
            }
   
            return true;
         }
         return false;
       
   }
   /**
    * upgrades productions and units when the tech is a unit upgrade tech
    * @param utype
    * @param units
    */
   private void addTechDoUnitUpgrade(int utype, ArrayList<Unit> units)
   {
      
      //add techs and upgrade buildings/units if needed
      Unit techSample = UnitSamples.getSample(utype);
      // Only unit upgrade techs have any effect here. For each upgrade definition of the tech, a
      // definition with more than one grantor tech applies only once all its other grantors are
      // owned. For example, with grantors {A, B} and A just added, nothing happens until B is
      // added; adding B then applies the definition. Applying it redirects production orders and
      // upgrades each unit of the revoked type.
      if (techSample.isTechUnitUpgradeTech()) {//replace grant/revoker unit tech
         ArrayList<Unit.UnitUpgradeDef> defs = UnitRelations.upgradeDefs.get(techSample.type);
         for(Unit.UnitUpgradeDef def : defs) {
            if (def!=null) {
                   boolean satisfied = true;
                   // Lists of zero or one grantor skip the check and apply at once.
                   if(def.getGrantorTech()!=null&&def.getGrantorTech().size()>1) {
                      for(int gtech : def.getGrantorTech()) {
                         if(gtech!=utype) { // except this new tech
                            if (!hasTech(gtech)) {
                               satisfied=false;
                               break;
                            }
                         }
                      }
                   }
                   if(satisfied) {
                      addTechUpgradeProducions(def);
                      
                      for (Unit u : units) {
                         //IF EXISTS, UPDATE / UPGRADE UNIT
                         if (u.type == def.revokedUnitType) {// effected units
                            u.upgradeUnit(def);
                         }
                         
                      }
                   }
                }
            }
         }
   }
   
   /**
    * change production orders and next orders from one to another
    * @param def
    */
   public void addTechUpgradeProducions(Unit.UnitUpgradeDef def)
   {
      //look all units and change the revoker building production to granted building if necessary
      ArrayList<Unit> units = map.getAllPlayerUnits(this, 3);
      // Visits the filter-3 unit list, clears each unit's own caches, and retargets both the
      // running order and the queued next order from the revoked type to the granted type. A
      // factory making the old type therefore continues with the upgraded one.
      for (Unit u : units) {
         u.removeUnitLevelCaches();//some of the caches gone invalid now.
         
         if(u.isProducingCurrently()) {
            if (u.currentlyBuilding.getCreateUnitType() == def.revokedUnitType) {
               u.currentlyBuilding.setCreateUnitClass(def.grantedUnitType);
               u.currentlyBuildingSet(u.currentlyBuilding,Defines.DEV_DEBUG); 
            }
         }
         
         if (u.currentlyBuildingNextProduct != null && 
                  u.currentlyBuildingNextProduct.getCreateUnitType() == def.revokedUnitType)
                  {
            u.currentlyBuildingNextProduct.setCreateUnitClass(def.grantedUnitType);
         }
      }
   }

   /**
    * Linear search of techs; a null list means the player has no techs.
    */
   public boolean hasTech(int b) {
      return (techs==null) ? false:techs.contains(b);
          
    }
   
   /**
    * lists the techs (and their equivalents) of this player that the given player does not have yet and that fit
    * the given player's race. age techs are skipped.
    */
   public ArrayList<Integer> techsThatPlayerCanStealFromYou(Player fromPlayer, ArrayList<Integer> techList)
   {
      // When techList is null, a shallow clone of this player's techs is walked. The result is
      // never null: it is empty for a neutral player or when nothing qualifies. Each non-age tech
      // is expanded into its equivalents plus itself, and each candidate is listed when fromPlayer
      // lacks it and its race fits fromPlayer. For example, for tech T with equivalent E where
      // fromPlayer owns E, only T can be listed.
      ArrayList<Integer> canStealTheseTechs = null;
      if(techList==null && techs!=null) {
         techList =  (ArrayList<Integer>) techs.clone();
      }
      canStealTheseTechs = new ArrayList<Integer>();

      if (isNeutral()) {
         return canStealTheseTechs;// nothing to steal from neutral
      }
      
      if(Defines.isL()) {
         Log.v("canStealTheseTechs","tech is null?:"+(techList==null)+" player:"+name);
      }
      if (techList != null) {
         if(Defines.isL()) {
            Defines.logv("applySteal","have techs");
         }
         for (Integer b : techList) {
            
            Unit unitTech = UnitSamples.getSample(b);
            if(!unitTech.isAgeTechnology()) {//age techs cannot be stolen
               ArrayList<Integer> techToTryCanStealList = getTechAndEquivalentsToCheck(unitTech);
               
               for(Integer tryTech : techToTryCanStealList) {
                  
                  if (fromPlayer.techs==null || !fromPlayer.techs.contains(tryTech)) {
                     if (fromPlayer.isRaceOfBuildableFitToMe(tryTech)) {
                        canStealTheseTechs.add(tryTech);
                     }
                  }
                  
               }
               
            }
         }
      }
      return canStealTheseTechs;
      
   }
   /**
    * Called on the receiving player, so it checks that player's race. In single-race games every
    * type fits; otherwise the sample's races must include raceOfPlayer, and a null races list fits
    * nothing.
    */
   private boolean isRaceOfBuildableFitToMe(Integer b)
   {
      boolean ret = false;
      if(!Races.isMultiRaceGame()) {
         ret=true;
         return ret;
      }
      Unit unitStockByType = UnitSamples.getSample(b);
      if (unitStockByType.races!=null){
         for(int race : unitStockByType.races) {
            if(race == raceOfPlayer) {
               ret = true;
               break;
            }
         }
      }
      return ret;
   }
   /**
    * Builds a new list of the equivalents followed by the tech's own type, so the sample's
    * equivalents list is not altered.
    */
   private ArrayList<Integer> getTechAndEquivalentsToCheck(Unit unitTech)
   {
      ArrayList<Integer> ret ;
      if(unitTech.equivalentsGet()!=null) {
         ret= new ArrayList<Integer>(unitTech.equivalentsGet());         
      } else {
         ret = new ArrayList<Integer>();
      }
      ret.add(unitTech.type);
      return ret;
      
   }
   /**
    * A null return stands for a revealed map, on which revealTiles does not write the grid.
    */
   public int[][] getTileVisible()
   {
      if (map.isRevealedMap())
         return null;
      return tileVisible;
   }
   public boolean isNeutral()
   {
      return globalID.equals(PLAYER_NEUTRAL);
   }
   public boolean isAiControlled()
   {
      return Defines.isControllerAi(controller);
   }
   /**
    * MULTIPLAYER controllers count as human here alongside HUMAN.
    */
   public boolean isHumanControlled()
   {
      return controller == Defines.EController.HUMAN || controller == Defines.EController.MULTIPLAYER;
   }
   /**
    * globalIdToKicked adds the kicked prefix; contains matches the prefix anywhere in the ID, not
    * only at the start.
    */
   public static boolean isKickedHumanGlobalID(String globalID) {
      return globalID.contains(Defines.PLAYER_NAME_PREFIX_WHEN_KICKED);
   }
   public boolean isAiControlledButWasHumanBefore() {
      return isAiControlled() && isKickedHumanGlobalID(globalID);
   }
   /**
    * Hands this player's techs and units to the ally chosen by migratePlayerToWho; with no playing
    * ally, nothing moves. For each tech given, if one of the ally's factories is producing that
    * tech, the order is cancelled unless currentlyBuildingNext returns true. Units are moved last,
    * one setPlayer call each, over the filter-0 list.
    */
   public void migratePlayerPosessionsToAnAlly()
   {
      Player allyPlayer = migratePlayerToWho();
      if(allyPlayer!=null) {
         // Reuses the steal check, so only techs the ally lacks and that fit its race are given.
         ArrayList<Integer> canStealTechs = this.techsThatPlayerCanStealFromYou(allyPlayer,null);
         
         for(int techid:canStealTechs) {
            allyPlayer.addTech(techid);
            Unit unitBuilding = allyPlayer.findBuildingThatIsBuildingThis(techid);
            if(unitBuilding!=null) {
               if(!unitBuilding.currentlyBuildingNext()) {
                  unitBuilding.currentlyBuildingCancel(false);
               }
            }
         }
         
         ArrayList<Unit> units = map.getAllPlayerUnits(this, 0);
         for (Unit u : units) {
            u.setPlayer(allyPlayer);
         }
      }
      
   }
   /**
    * look for another player to migrate states. 
    * a human ally is preferred, if none exists an AI ally is selected
    * @return
    */
   public Player migratePlayerToWho() {
      // Scans allies excluding this player. The last playing human ally in the list wins; only
      // when there is none is the last playing AI ally taken. Returns null when no ally is
      // playing.
      ArrayList<Player> allies = getAllies(false);
      Player allyPlayer = null;
      
      for(Player a : allies) {
         if(a.isPlaying()) {
            if(a.isHumanControlled()) {
               allyPlayer = a;
            }
         }
      }
      if(allyPlayer==null) {
         for(Player a : allies) {
            if(a.isPlaying()) {
               if(a.isAiControlled()) {
                  allyPlayer = a;
               }
            }
         }
      }
      return allyPlayer;
   }
   /**
    * Switches this player to the AI1 controller, adds the (AI) name prefix and empties gcmRegID.
    * The game then swaps globalID for the kicked form, which isKickedHumanGlobalID recognises
    * afterwards.
    */
   public void migratePlayerToAI()
   {
      controller=Defines.EController.AI1;
      name= CONST_AI_PLAYER_PREFIX+name;
      gcmRegID =  "";//no ai playes have gcm id
      String customOrComputerName = globalIdToKicked(globalID);
      map.mapUiConnector.getGame().changePlayerGlobalID(this, customOrComputerName);
      
   }
   public static String globalIdToKicked(String customOrComputerName) {
      return Defines.PLAYER_NAME_PREFIX_WHEN_KICKED+customOrComputerName;
   }
   /**
    * A player is always its own ally. Otherwise p's globalID is compared with each entry of this
    * player's list using ZTSPacket.cmpString, so the test reads only this side's list. A null list
    * means no allies.
    */
   public boolean isAlly(Player p)
   {
      if(p==this) {
         return true;
      }
      if(allyGlobalIDs!=null) {
         for(String allyID : allyGlobalIDs ) {
            if(ZTSPacket.cmpString(p.globalID,allyID)) {
               return true;
            }   
         }
      }
      return false;
   }
   /**
    * Ally IDs are resolved through the game only when the list has two or more entries. With one
    * entry or none, the result is just this player when includingMe is set, and empty otherwise.
    */
   public ArrayList<Player> getAllies(boolean includingMe)
   {
      ArrayList<Player> ret = new ArrayList<Player>();
      if(allyGlobalIDs!=null && allyGlobalIDs.size()>1) {
         for(String allyID : allyGlobalIDs ) {
            Player allyPlayer = map.game.getPlayerByID(allyID);
            if (includingMe || allyPlayer!=this) {
               ret.add(allyPlayer);
            }
         }
      } else {
         if(includingMe) {
            ret.add(this);
         }
      }
      
      return ret;
   }
   /**
    * list all players that i have war state. NEUTRAL is not requested
    * @return
    */
   public ArrayList<Player> getEnemies() {
      // Collects every game player that isAlly rejects and that is not neutral. This player is
      // never included, since isAlly(this) is true.
      ArrayList<Player> ret = new ArrayList<Player>();
      for(Player p : this.map.game.players) {
         if(!this.isAlly(p))  {
            if(!p.isNeutral()) {
               ret.add(p);               
            }
         }
      }
      return ret;
   }
   
   /**
    * post game calculations, who is bigger?
    * @return
    */
   public int getOwnedThingsCost() {
      return getOwnedTechCost() + getOwnedUnitsCost();
   }
   
   /**
    * counts the player's units, town centers excluded
    * @return
    */
   public int getOwnedUnitsCount() {
      int ret = 0;
      ArrayList<Unit> pUnits = map.getAllPlayerUnits(this, 0);
      for(Unit u : pUnits) {
         if(!u.isTC()) {
            ret++;
         }
      }
      return ret;
   }

   /**
    * post game calculations, who is bigger?
    * @return
    */
   public int getOwnedUnitsCost() {
      // Sums costTurn over filter-0 units that are not isTC, logging each addition at error level.
      int ret = 0;
      ArrayList<Unit> pUnits = map.getAllPlayerUnits(this, 0);
      for(Unit u : pUnits) {
         if(!u.isTC()) {
            Log.e("COSTCALC","adding:"+u.costTurn+" unit:"+u.name());
            ret += u.costTurn;            
         }
      }
      return ret;
   }
   
   /**
    * post game calculations, sum of the owned techs' cost
    * @return
    */
   public int getOwnedTechCost() {
      // Techs without a sample are skipped rather than failing.
      int ret = 0;
      if(techs!=null) {
         for(Integer techType :techs) {
            Unit u = UnitSamples.getSample(techType);
            if(u!=null ) {
               Log.e("COSTCALC","adding:"+u.costTurn+" unit:"+u.name());
               ret += u.costTurn;
            }
         }
      }
      return ret;
   }

   
   /**
    * Returns true when there are no allies, because the loop never runs.
    */
   public boolean isAllAllyAI()
   {
      ArrayList<Player> allies = getAllies(false);
      boolean allAlliesAI = true;
      for(Player p : allies) {
         if(!p.isAiControlled()) {
            allAlliesAI=false;
            break;
         }
      }
      return allAlliesAI;
   }

   /**
    * Demotes visibility without forgetting tiles: each cell becomes minus its absolute value, so 1
    * becomes -1, -1 stays -1 and 0 stays 0. With keepTerrainIfRequired on a TERRAIN-visibility
    * map, hidden cells become known as well. Does nothing on a revealed map.
    */
   private void unRevealAll(boolean keepTerrainIfRequired)
   {

      if (map.isRevealedMap())
         return;

      for (int r = 0; r < tileVisible.length; r++) {
         for (int c = 0; c < tileVisible[r].length; c++) {
            int terrainVisibility;
            terrainVisibility = Math.abs(tileVisible[r][c]) * -1;
            if (keepTerrainIfRequired && terrainVisibility==0 && map.getMapVisiblity() == WorldMap.EMapVisibility.TERRAIN) {
               terrainVisibility = -1;
            } 
            
            tileVisible[r][c] = terrainVisibility;
         }
      }
   }
   /**
    * Each hidden cell becomes VIS_KNOWN when any non-neutral player that counts this player as an
    * ally has a nonzero value there. Only VIS_KNOWN is copied, never VIS_VISIBLE, so current sight
    * comes from the refresh that follows. Cells that are already known or visible are left
    * unchanged.
    */
   public void refreshVisibilityInheritFromAllies()
   {
      for (int r = 0; r < tileVisible.length; r++) {
         for (int c = 0; c < tileVisible[r].length; c++) {
            if (tileVisible[r][c] != 0) continue; // do not disturb already known tiles
            int isVisible = 0;
            {
               for (int i = 0; i < map.mapUiConnector.getGame().players.length; i++) {
                  Player p = map.mapUiConnector.getGame().players[i];
                  // This player's own entry also passes the ally test, but its cell is zero here
                  // and so cannot match. The other player's grid is read before the neutral and
                  // ally checks, so every player's grid must be at least this grid's size.
                  int targetIsVisible = p.tileVisible[r][c];
                  if (p.isNeutral())continue;
                  if (!p.isAlly(this))continue;
                  if (targetIsVisible == 0)continue;
                  isVisible = -1;
                  break;
               }

               if (isVisible != 0) {// an ally knows this tile
                  tileVisible[r][c] = isVisible;
                  if(Defines.isL()) {
                     Log.v("VISIBILITY","INHERITED:! :"+r+"/"+c);
                  }
               }
            }
         }
      }
      refreshVisibility(true,false);
   }
   /**
    * Allies' stealth units are visible, and enemy ones only once a refresh has detected them.
    * Before the first refresh the list is null, so every unit reads as not visible.
    */
   public boolean isStealthUnitVisibleToMe(Unit stealthUnit) {
      return unitsStealthOnFieldISee!=null && (this.isAlly(stealthUnit.getPlayer()) || unitsStealthOnFieldISee.contains(stealthUnit)) ;
   }
   
   /**
    * Reuses the lists by clearing them when they exist. It then puts every non-allied stealth unit
    * returned by map.getAllPlayerUnits(null, 1) into the unseen list; revealTiles later moves
    * detected units to the seen list.
    */
   public void refreshVisibilityInitUnitsStealthOnFieldArrays()
   {
      if(unitsStealthOnFieldISee==null) {
         unitsStealthOnFieldISee = new ArrayList<Unit>();
      } else {
         unitsStealthOnFieldISee.clear();
      }
      if( getUnitsStealthOnFieldIDontSee()==null) {
         setUnitsStealthOnFieldIDontSee(new ArrayList<Unit>());
      } else {
         getUnitsStealthOnFieldIDontSee().clear();
      }
      
      ArrayList<Unit> allMapUnits = map.getAllPlayerUnits(null, 1);
      for (Unit u : allMapUnits) {
         if(!u.getPlayer().isAlly(this) && u.isStealthUnit() ) {
             getUnitsStealthOnFieldIDontSee().add(u);
         }
     }
      
   }
   /**
    * The two-argument form always runs unRevealAll, and its second argument is passed on as
    * callAlliesToo.
    */
   public void refreshVisibility(boolean refreshUi,boolean isFirstCall) {
      refreshVisibility(refreshUi,isFirstCall,true);
   }
   /**
    * Returns at once when the UI connector reports that no animations are needed. Otherwise it
    * rebuilds the stealth lists and optionally demotes visible tiles to known. Each own unit then
    * reveals its sight area, along with ally, animal or corpse units when the matching techs are
    * held. The visibility event fires before the optional UI refresh.
    */
   public void refreshVisibility(boolean refreshUi,boolean callAlliesToo, boolean useUnRevealAll)
   {
      if (Defines.isL()) {
         Log.v("PLAYER_REFR_VISIBILITY", "player :" + name + " type" + controller);
      }
      if(!map.mapUiConnector.isUserNeedsAnimations() || (!Defines.DEV_DEBUG && map==null)) {
         return;
      }
      
      
      refreshVisibilityInitUnitsStealthOnFieldArrays();
      if (Defines.isL()) {
         Log.v("PLAYER_REFR_VISIBILITY", "refreshVisibilityInitUnitsStealthOnFieldArrays:"+getUnitsStealthOnFieldIDontSee().size());
      }
      boolean isRevealedMap = map.isRevealedMap();
      // On a revealed map the grid is unused, so the pass continues only when undetected enemy
      // stealth units exist or the game is hotseat.
      if (isRevealedMap && getUnitsStealthOnFieldIDontSee().size() == 0 && !map.game.isHotseatGame())
         return;
   
      
      // useUnRevealAll false keeps cells already marked visible, such as a shop revealer's circle;
      // shopItemRevealerExecute relies on this.
      if(useUnRevealAll && !isRevealedMap) {
         unRevealAll(false);
      }
 
      ArrayList<WorldMap.EGetUnitsExtras> extraList= new ArrayList<WorldMap.EGetUnitsExtras>();
      if (hasTechSeeAllyLOS())
         extraList.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
      if (hasTechNatureCall())
         extraList.add(WorldMap.EGetUnitsExtras.WITH_ANIMALS);
      if (hasTechBoneSight())
         extraList.add(WorldMap.EGetUnitsExtras.WITH_CORPSES);
      if (Defines.isL()) {
         Defines.logv("PLAYER_REFR_VISIBILITY", "start cycle");
      }
         ArrayList<Unit> units = map.getAllPlayerUnits(this, 0, WorldMap.EUnitListOrderBy.DEFAULT, extraList);
         
         for (Unit u : units) {
            revealTiles(isRevealedMap, u);
         }
      if (Defines.isL()) {
         Defines.logv("PLAYER_REFR_VISIBILITY", "cycle end");
      }
      if(callAlliesToo) {
         for (int i = 0; i < map.mapUiConnector.getGame().players.length; i++) {
            Player p = map.mapUiConnector.getGame().players[i];
                  // Allies are refreshed with callAlliesToo false, so A refreshing B never makes B
                  // refresh A again, and the recursion stays one level deep.
                  if (!p.isNeutral() &&  p != this && p.isAlly(this) && p.hasTechSeeAllyLOS()) {
                     p.refreshVisibility(refreshUi,false);
                  }
         }
      }
      
      // Fired on every completed refresh, before the UI refresh below.
      EventHandler.eventPlayerVisibilityRefreshed(map.game,this,callAlliesToo); //refresh now
      if (refreshUi)  {
         if (Defines.isL()) {
            Defines.logv("PLAYER_REFR_VISIBILITY", "ui refresh");
         }
         map.mapUiConnector.refreshVisibility(this);
      }
      if (Defines.isL()) {
         Defines.logv("PLAYER_REFR_VISIBILITY", "end");
      }
   }
   /**
    * These tech queries delegate to Game.units with this player as the argument.
    */
   public boolean hasTechStealing() {
      return Game.units.hasTechStealing(this);
   }
   public boolean hasTechStealingDefense() {
      return Game.units.hasTechStealingDefense(this);
   }
   public boolean hasTechLoyalty() {
      return Game.units.hasTechLoyalty(this);
   }

   /**
    * Asks about a tech type, not about this player; addTech uses it to choose the refresh that
    * inherits from allies.
    */
   private boolean isTechSeeAllyLOS(int tech)
   {
      return Game.units.isTechSeeAllyLOS(tech);
   }

   public boolean hasTechSeeAllyLOS()
   {
      return Game.units.hasTechSeeAllyLOS(this);
   }

   public boolean hasTechBoneSight()
   {
      return Game.units.hasTechBoneSight(this);
   }
   public boolean hasTechNatureCall()
   {
      return Game.units.hasTechNatureCall(this);
   }

   /**
    * reveals tiles seen by a particular unit
    * 
    * @param refreshUi
    * @param callAlliesToo
    * @param u
    * 
    */
   public void refreshVisibilityAddUnit(boolean refreshUi, boolean callAlliesToo, Unit u)
   {
      
      // Incremental refresh for one unit. It needs a prior full refresh, detected by a non-null
      // unseen list, and it only adds visibility: tiles the unit no longer sees are not demoted.
      if (getUnitsStealthOnFieldIDontSee()==null) return; //-was not inited, refreshVisibility will do this
      
      if(!map.mapUiConnector.isUserNeedsAnimations()) {
         return;
      }

      boolean isRevealedMap = map.isRevealedMap();
      if (isRevealedMap && getUnitsStealthOnFieldIDontSee().size() == 0 && !map.game.isHotseatGame())
         return;

      revealTiles(isRevealedMap, u);

      if (refreshUi) {
         if (Defines.isL()) {
            Defines.logv("PLAYER_REFR_VISIB ADD", "ui refresh");
         }
         map.mapUiConnector.refreshVisibility(this);
      }
   }
   private void revealTiles(boolean isRevealedMap, Unit u)
   {
      // Units under construction or disabled use sight 0, so they still mark tiles at distance 0
      // and detect stealth units there.
      int iterationDistance = u.sight;
      if (u.isUnderConstruction || u.isDisabled()) {
         iterationDistance = 0;
      }
      int currentRow = u.getSafeRow();
      int currentCol = u.getSafeCol();
      int rowStart = currentRow - iterationDistance;
      int rowEnd = currentRow + iterationDistance;
      int colStart = currentCol - iterationDistance;
      int colEnd = currentCol + iterationDistance;
      
      // For multi-tile units the scan box grows upward by unitSizeRow and rightward by
      // unitSizeCol. getTileDistance(u, r, c) then filters the box, so only tiles within sight are
      // marked.
      if(!u.isSingleTiled()) {
         rowStart -= u.unitSizeRow;
         colEnd += u.unitSizeCol;
      }
      for (int r = rowStart; r <= rowEnd; r++) {
         for (int c = colStart; c <= colEnd; c++) {
            int d = WorldMap.getTileDistance(u, r, c);
            if (d<=iterationDistance) {
               // Box cells outside the map are skipped, which keeps the grid index in range.
               if(map.isTileInMap(r, c)) {
                  // On a revealed map the grid is left alone, but stealth detection below still
                  // runs.
                  if (!isRevealedMap) {
                     tileVisible[r][c] = VIS_VISIBLE;
                  }
                  Unit targetTileUnit = map.getTileUnits()[r][c];
                  // detect stealth unit on the tile
                  revealTilesSub(u, targetTileUnit);
                  if(targetTileUnit!=null) {
                     // A stealth unit carried on a bridge-like unit is also checked, using
                     // getFirstCarriedUnitToDamage as the candidate.
                     if(targetTileUnit.isBridgeLike()) {
                        if(targetTileUnit.isCarryingCurrently()) {
                           Unit carrier = targetTileUnit.getFirstCarriedUnitToDamage();
                           if(carrier!=null) {
                                 // detect stealth unit carried by a bridge
                                 revealTilesSub(u, carrier);
                           }
                        } 
                     }
                  }
               }
            }
         }
      }
   }
   /**
    * moves a stealth unit to the seen list when the seeing unit can detect it
    * 
    * @param u seeing unit
    * @param targetTileUnit unit to check
    */
   private void revealTilesSub(Unit u, Unit targetTileUnit)
   {
      // The candidate is replaced by the result of canSeeStealthUnit, and only a non-null result
      // goes on. A unit moves to the seen list only when removing it from the unseen list
      // succeeds, so allies' units and units already seen are never added, and no unit is added
      // twice in one pass.
      if (targetTileUnit!=null) {
         targetTileUnit = u.canSeeStealthUnit(targetTileUnit);
      }
      if (targetTileUnit!=null) {
         //seen, check before : was i seen before? no
         if(getUnitsStealthOnFieldIDontSee().remove(targetTileUnit)) {
            //seen=yes, remove from off and add to on
            unitsStealthOnFieldISee.add(targetTileUnit);
         }
      }
   }

   /**
    * A single-tile unit checks its one tile. A multi-tile unit takes its carrier's result when
    * carried; otherwise it is visible when any of its tiles is. A tile with row or column -1
    * aborts with a RuntimeException carrying position details.
    */
   public boolean isTileVisibleToPlayer(Unit ou)
   {
      boolean destinationVisibleToPlayer = true;

      if (ou.isSingleTiled()) {
         destinationVisibleToPlayer = isTileVisibleToPlayer(ou.getSafeRow(), ou.getSafeCol());
      } else {
         if (ou.isCarriedCurrently()) {
            // a passenger is visible when its carrier is visible
            destinationVisibleToPlayer = isTileVisibleToPlayer(ou.carriedBy);
         } else {
            WorldMap.TileLocation[] tiles = ou.getUnitTiles();
            destinationVisibleToPlayer = false;
            for (WorldMap.TileLocation t : tiles) {
               if(t.row==-1 || t.column==-1) {
                  String carinf = "not carried";
                  if (ou.isCarriedCurrently()) {
                     Unit o = ou.carriedBy;
                     carinf = "DEBUG INFO: carr locrowcol:"+o.getSafeRow()+"/"+o.getSafeCol()+" unit:"+o.name()+"2 tiles:";
                     int counter =0;
                     for (WorldMap.TileLocation t2 : tiles) {
                        carinf+="cnt:"+counter+" r:"+t2.row+"c:"+t2.column;
                        counter++;
                     }
                  }
                  
                  throw new RuntimeException("unit position error: row:"+t.row+" col:"+t.column+" rows:"+ou.getSafeRow()+" cols:"+ou.getSafeCol()
                  +" unit:"+ou.name()+" carrierinfo:"+carinf);
               }
               destinationVisibleToPlayer = isTileVisibleToPlayer(t.row, t.column);
               if (destinationVisibleToPlayer == true)
                  break;
            }
         }
      }
      return destinationVisibleToPlayer;
   }
   /**
    * Returns true on a revealed map, when the grid is null, or for negative coordinates. Otherwise
    * only VIS_VISIBLE counts, so known tiles read as not visible.
    */
   public boolean isTileVisibleToPlayer(int r, int c)
   {
      boolean destinationVisibleToPlayer = true;
      if(map==null || !map.isRevealedMap()) {
         if (tileVisible != null && r > -1 && c > -1) {
            destinationVisibleToPlayer = tileVisible[r][c] == VIS_VISIBLE;
         }
      }
      return destinationVisibleToPlayer;
   }
   /**
    * Either end being visible is enough; the second pair is tested first.
    */
   public boolean isTilesVisibleToPlayer(int r1, int c1, int r2, int c2)
   {
      return isTileVisibleToPlayer(r2, c2) || isTileVisibleToPlayer(r1, c1) ;
   }
   /**
    * For a multi-tile unit, one known tile makes the whole unit known.
    */
   public boolean isTileKnownToPlayer(Unit u)
   {
      if(u.isSingleTiled()) {
         return isTileKnownToPlayer(u.getSafeRow(), u.getSafeCol());
      } else {
         boolean destinationKnownToPlayer = false;
         WorldMap.TileLocation[] tiles = u.getUnitTiles();
         for (WorldMap.TileLocation t : tiles) {
            destinationKnownToPlayer = isTileKnownToPlayer(t.row, t.column);
            if (destinationKnownToPlayer == true)
               break;
         }
         return destinationKnownToPlayer;
      }
   }
   /**
    * Known means any value except VIS_HIDDEN, so both VIS_KNOWN and VIS_VISIBLE count; a revealed
    * map or a null grid yields true.
    */
   public boolean isTileKnownToPlayer(int r, int c)
   {
      boolean destinationVisibleToPlayer = true;
      if ((map==null || !map.isRevealedMap()) && tileVisible != null) {
         destinationVisibleToPlayer = tileVisible[r][c] != VIS_HIDDEN;
      }
      return destinationVisibleToPlayer;
   }
   
   /**
    * Uses C_REVEAL_DISTANCE as the radius.
    */
   public void shopItemRevealerExecute(int r, int c) {
      shopItemRevealerExecute(r, c,C_REVEAL_DISTANCE);
   }
   
   /**
    * Demotes current sight to known, marks the circle around (r, c) as visible, then refreshes
    * without another unRevealAll. The circle therefore stays visible alongside the units' sight
    * until the next full refresh.
    */
   public void shopItemRevealerExecute(int r, int c,int revealRadius)
   {
      unRevealAll(false);
      shopItemRevealerExecureCore(r,c,revealRadius);

      refreshVisibility(true, false,false);
   }
   /**
    * Marks each in-map tile within revealRadius of (r, c), measured with getTileDistance, as
    * visible; 1 is the VIS_VISIBLE value.
    */
   public void shopItemRevealerExecureCore(int r, int c,int revealRadius)
   {

      for (int rr = r-revealRadius; rr <= r+revealRadius ; rr++) {
         for (int cc = -revealRadius; cc <= c+revealRadius ; cc++) {
            int d = WorldMap.getTileDistance(r, c, rr, cc);
            if (d<=revealRadius) {
               if (map.isTileInMap(rr,cc)) {
                  tileVisible[rr][cc] = 1;
               }
            }
         }
      }
   }
   /**
    * Collects every unit type that passes canBuildUnitType; tech requirements are not considered
    * here.
    */
   public HashSet<Integer> getPlayerBuildableUnitTypes()
   {
      HashSet<Integer> res = new HashSet<Integer>();
      int[] utypes = Unit.getAllUnitTypes();
      for (int utype : utypes) {
         if (canBuildUnitType(utype)) {
            res.add(utype);
         }
      }
      return res;
   }
   /**
    * True when nothing is missing, using the memoized stop-at-first, upgrade-variant query.
    */
   public boolean hasTechToBuild(int utype) {
      return hasTechToBuild(utype,false,true) == null;
   }
   
   /**
    * 
    * @param utype
    * @return highest upgrade of this unit type the player can build
    */
   public int getTopLevelOwnedUpgradeOfUnit(int utype) {
      // Only units with revoker techs are followed. The getUnitUpgrade chain is walked while the
      // next type is positive and buildable. For example, with A upgrading to B and B to C, where
      // B is buildable and C is not, the result is B. The walk stops at the first gap even if
      // later steps would be buildable.
      int recLevel = utype;
      Unit u = UnitSamples.getSample(utype);
      if(u.hasRevokerTechs()) {
         
         int targetUType = u.getUnitUpgrade(); //look for the next upgrade of this unit
         while(targetUType>0 && hasTechToBuild(targetUType)) {
            u = UnitSamples.getSample(targetUType);
            recLevel = targetUType;
            targetUType = u.getUnitUpgrade();
         }
      }
      return recLevel;
   }
   /**
    * Both tests must pass: the whitelist, where null allows all, and the race test, where
    * raceOfPlayer 0 passes any unit type.
    */
   public boolean canBuildUnitType(int actionUnitType)
   {
      return (buildableUnits==null || buildableUnits.contains(actionUnitType) ) //filter if defined
            && (FileHandling.isRaceInUnitOrRaceless(actionUnitType,raceOfPlayer) || raceOfPlayer==0)
            ;
   }
   /**
    * Recounts the filter-4 units on every call and stores the count in cachePopCounter before
    * returning it. A null map triggers Tools.killApplicationAndRestart instead.
    */
   public int getUnitCountForPopLimit(WorldMap map) {
      if(map==null) {
         Tools.killApplicationAndRestart();
      } else {
         cachePopCounter = map.getAllPlayerUnits(this, 4).size();
      }
      return cachePopCounter;
   }
   /**
    * 
    * @return zero or positive when the limit is reached. negative is fine
    */
   public int getPopOverPopLimit() {
      // Unit count minus maxPop. For example, 48 units with maxPop 50 gives -2, and 50 units gives
      // 0, which isPopLimitReached treats as reached.
      return getUnitCountForPopLimit(this.map) - this.map.game.maxPop;
   }
   public boolean isPopLimitReached() {
      return getPopOverPopLimit()>=0;
   }

   /**
    * list all prop changing techs for controls. null if there are none
    * 
    * @return
    */
   public ArrayList<Integer> getPropertyChangerTechs()
   {

      // Starts from the result of Game.units, which may be null, and appends each owned tech whose
      // sample is a property changer, skipping duplicates. An owned tech with no sample throws.
      ArrayList<Integer> retList = null;
      
      //techs provided by units
      retList = Game.units.hasTechPropertyChange(this);
      
      //techs owned by the player
      if (techs != null) {
         for (Integer techType : techs) {
            Unit u = UnitSamples.getSample(techType);
            if (u == null)
               throw new RuntimeException("isOnlyKnownUnits - Unknown tech type:  " + techType);
            if (u.isPropChanger()) {
               if (retList == null) {
                  retList = new ArrayList<Integer>();
               }
               if (!retList.contains(techType)) {
                  retList.add(techType);
               }
            }
         }
      }

      return retList;

   }
   /**
    * Result of countBuildings. A limit is exceeded only when its count is strictly above its
    * allowance. The class is non-static, so each instance refers to its Player.
    */
   public class BuildingsStats {
      public int TCs;
      public int factories;
      public int megas;
      public int totalBuildableMegas;
      public int totalBuildableFactories;
      public boolean isFactoriesExceeded()
      {
         return totalBuildableFactories< factories;
      }
      public boolean isMegasExceeded()
      {
         return totalBuildableMegas< megas;
      }
      public boolean isAnyExceeded()
      {
         return isMegasExceeded() || isFactoriesExceeded();
      }
      
   }
   /**
    * Counts this player's units: isTC units as TCs, and others as factory or mega, with factory
    * checked first. Units flagged as negative subtract from a counter whatever their category, so
    * factory and mega counts can go below zero. advance shifts the TC count, which is then floored
    * at 0. With a null map every field stays 0.
    */
   public BuildingsStats countBuildings(int advance) {
      BuildingsStats stats = new BuildingsStats();
      stats.TCs = 0;
      stats.factories = 0;
      stats.megas = 0;
      if(map!=null) {
         ArrayList<Unit> units = map.getAllPlayerUnits(this, 0);
         for (Unit u : units) {
             if (u != null) {
                if (u.isTC()) {
                   stats.TCs++;
                } else {
                   if (u.isUnitCountedAsNormalFactory()) {
                      stats.factories++;
                   } else if (u.isUnitCountedAsMega()) {
                         stats.megas++;
                      }
                }
                // units that reduce the counters
                if (u.isUnitCountedAsNormalFactoryNegative()) {
                   stats.factories--;
                }
                if (u.isUnitCountedAsMegaNegative()) {
                   stats.megas--;
                }
                
             }
         }
         stats.TCs += advance;
         if(stats.TCs<0) stats.TCs=0;
         
         // If the per-TC factory limit were 1.5 with 3 TCs, floor(4.5) gives 4, raised to the base
         // limit when the base is higher; 0 TCs therefore still leaves the base allowance.
         stats.totalBuildableMegas = (int) Math.floor(Defines.DEFINE_LIMIT_MEGAS_PER_TC * stats.TCs);
         stats.totalBuildableFactories = (int) Math.floor(Defines.DEFINE_LIMIT_FACTORIES_PER_TC * stats.TCs);
         
         stats.totalBuildableMegas = Math.max(Defines.DEFINE_LIMIT_BASE_MEGAS, stats.totalBuildableMegas); 
         stats.totalBuildableFactories = Math.max(Defines.DEFINE_LIMIT_BASE_FACTORIES, stats.totalBuildableFactories);

      }

      return stats;
   }
   
   
   
   public Unit findBuildingThatIsBuildingThis(int utype) {
      return findBuildingThatIsBuildingThis(utype, true);
   }
   /**
    * Returns the first factory in the filter-3 list whose running order creates utype, or whose
    * queued next order does when andNext is set; null when none matches. Since && binds tighter
    * than ||, both halves require isFactory.
    */
   public Unit findBuildingThatIsBuildingThis(int utype, boolean andNext) {
      Unit factoryUnit = null;
      for (Unit u : map.getAllPlayerUnits(this, 3)) {
          
          if (u.isFactory() && u.isProducingCurrently() && u.currentlyBuilding.getCreateUnitType() == utype
               ||
                   (andNext) && u.isFactory() && u.currentlyBuildingNextProduct != null && u.currentlyBuildingNextProduct.getCreateUnitType() == utype
              ) {
              factoryUnit = u;
              break;
         }
      }
      return factoryUnit;
   }
   /**
    * Types flagged IS_FACTORY_NOT_COUNTED are always allowed, as are types that are neither
    * factories nor counted as mega or normal. Other types are checked against countBuildings(0):
    * mega types against the mega allowance, all others against the factory allowance. Building is
    * refused once the count reaches the allowance; for example, an allowance of 4 with 4 factories
    * owned returns false. A null utype falls through to the factory check.
    */
   public boolean canBuildThisFactory(Integer utype) {
      boolean canBuildThisFactory = true;
      
      if(utype!=null && Unit.hasSpecUnitAction(utype, Unit.ESpecUnitAction.IS_FACTORY_NOT_COUNTED)) {
         return true;
      }
      
      if (utype!=null && !Unit.isFactory(utype) 
            && !Unit.hasSpecUnitAction(utype, Unit.ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA)
            && !Unit.hasSpecUnitAction(utype, Unit.ESpecUnitAction.IS_FACTORY_COUNTED_AS_NORMAL)
            ) 
            {
         return true;
      }
      
      boolean isMega = false;
      if (utype!=null)
         isMega = Unit.isUnitCountedAsMega(utype);
      
      BuildingsStats stats = countBuildings(0);
      if (isMega) {
         if (stats.totalBuildableMegas <= stats.megas) {
            canBuildThisFactory = false;
         }
      } else {
         if (stats.totalBuildableFactories <= stats.factories) {
            canBuildThisFactory = false;
         }
      }
      return canBuildThisFactory;
   }
   /**
    * Zero presses means turn 1.
    */
   public int getPlayerIsInTurn()
   {
      return cntNextTurnPresses + 1;
   }
   /**
    * 100 points per unit in the filter-2 list.
    */
   public int getScoreOccupiableOwned()
   {
      return map.getAllPlayerUnits(this, 2).size()*100;
   }
   /**
    * Each filter-1 unit adds Scores.getUnitScoreOwned of its costTurn.
    */
   public int getScoreUnitOwned()
   {
      int score = 0;
      for( Unit u : map.getAllPlayerUnits(this, 1)) {
         score += Scores.getUnitScoreOwned(u.costTurn);
      }
      return score;
   }
   /**
    * Each owned tech adds Scores.getTechScoreOwned of its costTurn; techs without a sample are
    * skipped.
    */
   public int getScoreTechOwned()
   {
      int score = 0;
      if (techs!=null) {
         for (Integer t : techs) {
            Unit tech = UnitSamples.getSample(t);
            if(tech!=null) {
               score += Scores.getTechScoreOwned(tech.costTurn);
            }
         }
      }
      return score;
   }
   /**
    * Zero when Maps has no entry for the map name. Otherwise Scores turns the 3-star and 2-star
    * turn targets and the turns taken into a bonus.
    */
   public int getScoreElapsedTurnBonus()
   {
      MapIdent ident = Maps.getMap(map.mapName);
      if (ident == null) return 0;
            
      return Scores.getElapsedTurnBonus(ident.maxTurnsFor3Star, ident.maxTurnsFor2Star, cntNextTurnPresses);
   }
   
   public int getScoreEndGame() {
      return getScore()+getScoreElapsedTurnBonus();
   }
   /**
    * Map-derived parts are recomputed on each call, while the score counters only accumulate.
    */
   public int getScore() {
      return getScoreOccupiableOwned()+ getScoreUnitOwned()+getScoreTechOwned()+scoreKills+scoreOccupiesEnemy+scoreOccupiesNeutral;
   }
   
   /**
    * The amount comes from the victim's costTurn through Scores.
    */
   public void addScoreKillOrConvert(Unit u)
   {
      scoreKills += Scores.getUnitScoreKilledOrConverted(u.costTurn);
   }
   /**
    * Adds a fixed 30 points to scoreKills; the neutral variant below adds 10.
    */
   public void addScoreOccupyEnemy(Unit u)
   {
      scoreKills += 30;
   }
   public void addScoreOccupyNeutral(Unit u)
   {
       scoreKills += 10;
   }
   /**
    * Score listeners are notified before the press counter rises, so they still see the count for
    * the turn that is ending.
    */
   public void playerTurnEnds()
   {
      map.mapUiConnector.onScoreChanged(this);
      {
         cntNextTurnPresses++;
      }
   }
   /**
    * Replaces a random-or-select race with an entry of Races.races picked uniformly. Math.random()
    * stays below 1, so the index stays in range; for example, size 3 gives 0, 1 or 2.
    */
   public void randomizeRaceIfSelectOrRandomType() {
      if (Races.isRaceRandomOrSelect(raceOfPlayer)) {
         raceOfPlayer = Races.races.valueAt((int) (Math.random()*(Races.races.size()))).raceID;
      }
   }
   public int getXp()
   {
      return 1;
   }
   public ArrayList<Unit> getUnitsStealthOnFieldIDontSee()
   {
      return unitsStealthOnFieldIDontSee;
   }
   public void setUnitsStealthOnFieldIDontSee(ArrayList<Unit> unitsStealthOnFieldIDontSee)
   {
      this.unitsStealthOnFieldIDontSee = unitsStealthOnFieldIDontSee;
   }
   public boolean isUnitListUpToDate()
   {
      return isUnitListUpToDate;
   }
   public void setUnitListUpToDate(boolean isUnitListUpToDate)
   {
      this.isUnitListUpToDate = isUnitListUpToDate;
   }
   public int getTeamNumber()
   {
      return teamNumber;
   }
   public void setTeamNumber(int teamNumber)
   {
      this.teamNumber = teamNumber;
   }

}
