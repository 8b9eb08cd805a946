package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayList;

/**
 * Keeps aura effects on the units in range of their casters.
 */
public class AuraHandler {
	final WorldMap map;

	public AuraHandler(WorldMap map) {
		this.map = map;
	}

	/**
	 * A unit appeared, moved, changed or is about to die: every aura-given effect on the map is
	 * brought in line with the auras now in range (a dying unit neither casts nor receives any).
	 */
	public void auraUnitSpawnedOrMovedOrDies(Unit unit, WorldMap.TileLocation oldLocation, boolean dies) {
		refresh(dies ? unit : null, null);
	}

	/** The aura is about to be removed from its unit: what it gave the others goes with it. */
	public void auraBeforeVanish(Unit.EffectAffect effectAffect) {
		refresh(null, effectAffect);
	}

	void refresh(Unit dying, Unit.EffectAffect vanishing) {
		if (map.game == null || map.game.players == null) return;
		ArrayList<Unit> units = new ArrayList<Unit>();
		for (Player p : map.game.players) units.addAll(map.getAllPlayerUnits(p, 0));
		for (Unit target : units) {
			if (!target.isAlive()) continue;
			ArrayList<Unit.EffectAffect> wanted = new ArrayList<Unit.EffectAffect>();
			if (target != dying) {
				for (Unit owner : units) {
					if (owner == dying || !owner.isAlive() || owner.getAttachedEffects() == null) continue;
					for (Unit.EffectAffect ea : owner.getAttachedEffects()) {
						Const.EffectDef ef = ea.getEffectDef();
						if (ea == vanishing || !ef.isAura() || WorldMap.getUnitDistance(owner, target) > ef.auraRadius
								|| !EffectManager.isFriendlinessOk(target, ef, owner)) continue;
						if (find(wanted, ef.effectDefIDRelated) == null) wanted.add(owner.new EffectAffect(ef.effectDefIDRelated, 0, owner, Unit.AFFECT_AURA));
					}
				}
			}
			ArrayList<Unit.EffectAffect> had = new ArrayList<Unit.EffectAffect>();
			if (target.getAttachedEffects() != null) {
				for (Unit.EffectAffect ea : target.getAttachedEffects()) if (ea.origin == Unit.AFFECT_AURA) had.add(ea);
			}
			boolean changed = false;
			for (Unit.EffectAffect ea : had) {
				Unit.EffectAffect w = find(wanted, ea.getEffectDefID());
				if (w != null) {
					wanted.remove(w);
				} else {
					EffectManager.removeEffect(target, ea, false);
					changed = true;
				}
			}
			for (Unit.EffectAffect w : wanted) {
				EffectManager.applyEffect(target, w.getEffectDefID(), w.effectCasterUnit, Unit.AFFECT_AURA, new Unit.PropChgModifiers(1, 1));
				changed = true;
			}
			if (changed && map.mapUiConnector != null) map.mapUiConnector.updateUiUnitEffectIndicator(target);
		}
	}

	static Unit.EffectAffect find(ArrayList<Unit.EffectAffect> list, int effectDefID) {
		for (Unit.EffectAffect w : list) if (w.getEffectDefID() == effectDefID) return w;
		return null;
	}
}
