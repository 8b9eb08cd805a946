/*
 * Keeps a unit's terrain-origin effects in step with the terrain affects that fit its tile.
 * applyToUnit gathers the wanted effect ids through fits, then compares them with the effects the
 * unit carries with origin AFFECT_TERRAIN: matching ones stay, others are removed through
 * EffectManager, missing ones are applied, and the UI indicator is refreshed only when something
 * changed.
 */
package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;

/**
 * Applies the effects of the terrain a unit stands on.
 */
public class TerrainAffectHandlerMethods {

    /**
     * The unit gets the effects of the terrain affects that fit its tile's terrain, its type and its
     * owner's techs; terrain-given effects of the tile it left go away.
     */
    public static void applyToUnit(Unit unit) {
        // Returns with no change at all when no affects are loaded, the unit has no map or its
        // tile is off the map.
        if (Const.terrainAffects == null || unit.map == null || !unit.map.isTileInMap(unit.getSafeRow(), unit.getSafeCol())) return;
        WorldMap.Tile tile = unit.map.getTileTerrain()[unit.getSafeRow()][unit.getSafeCol()];
        ArrayList<Integer> wanted = new ArrayList<Integer>();
        // A null tile or a map that needs no apply leaves wanted empty, so every terrain-given
        // effect is removed below.
        if (tile != null && Const.terrainAffects.hasTerrainAffects() && unit.map.isNeedTerrainAffectsApply(unit)) {
            for (LoadConsts.TerrainAffect ta : Const.terrainAffects.affectList) {
                if (ta == null || ta.effects == null || !fits(ta, tile.terrainTypeID, unit)) continue;
                // Each effect id is wanted once, even when several affects give it.
                for (int e : ta.effects) if (!wanted.contains(e)) wanted.add(e);
            }
        }
        boolean changed = false;
        if (unit.getAttachedEffects() != null) {
            // Iterates a copy, since the loop removes effects from the unit.
            for (Unit.EffectAffect ea : new ArrayList<Unit.EffectAffect>(unit.getAttachedEffects())) {
                if (ea.origin != Unit.AFFECT_TERRAIN) continue;
                // The cast picks remove(Object) over remove(index); an effect already carried is
                // taken off wanted, so it is not applied a second time.
                if (!wanted.remove((Integer) ea.getEffectDefID())) {
                    EffectManager.removeEffect(unit, ea, false);
                    changed = true;
                }
            }
        }
        for (int e : wanted) {
            EffectManager.applyEffect(unit, e, unit, Unit.AFFECT_TERRAIN, new Unit.PropChgModifiers(1, 1));
            changed = true;
        }
        if (changed && unit.map.mapUiConnector != null) unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
    }

    /**
     * The tile's terrain must match a listed type or a member of its group; an empty or missing
     * affectedUnits fits every unit type, and every required tech must be owned.
     */
    static boolean fits(LoadConsts.TerrainAffect ta, int terrainTypeID, Unit unit) {
        boolean terrain = false;
        if (ta.terrainTypeIds != null) {
            for (int t : ta.terrainTypeIds) {
                if (Const.terrainTypes.get(t) != null && Const.terrainTypes.get(t).isMeOrMyGroupMember(terrainTypeID)) terrain = true;
            }
        }
        if (!terrain || (ta.affectedUnits != null && ta.affectedUnits.length > 0 && !ta.hasAffectedUnitType(unit.type))) return false;
        if (ta.requires != null) {
            for (int tech : ta.requires) if (!unit.getPlayer().hasTech(tech)) return false;
        }
        return true;
    }
}
