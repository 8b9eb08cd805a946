/*
 * Builds and refreshes the map overlay sprites for one unit: a coloured hp bar over a grey
 * background, waypoint and stand-ground stance markers, a production callout, and indicators for
 * effects and auras. update(int) is the main path. It asks Ui for the bar's colour and width and
 * decides whether the production callout is needed, which may create the ProductionIndicator.
 * Then, under the engine lock, it resizes the bar, attaches and toggles the stance sprites and
 * refreshes the callout, and after unlocking it may ask Ui to refresh effect indicators.
 * updateIndicators and updateUiUnitAuraIndicator act on the HpIndicator reached through
 * uiUnit.spriteHp, not on this instance, and record which effect is shown by its def ID.
 */
package com.tellevan.strategylibrary.gfx;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.HpPercentIndicatorColoringAndSize;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.EUnitStance;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.gui.GuiTools;
import com.tellevan.strategylibrary.unit.EffectManager;

import org.andengine.engine.Engine;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;

/** The small life bar that shows the current health of a unit on a map */
public class HpIndicator {

	final Ui ui;
	Rectangle hpShape;
	Rectangle hpShapeBg;
	/**
	 * Set only by the constructor; update(int) does not change it.
	 */
	int percent;
	StanceIndicator stanceIndicator;
	AnimatedSprite auraIndicator;
	ProductionIndicator productionIndicator;
	/**
	 * Keyed by effect def ID, with key 0 standing for the multi-effect "plus" sprite;
	 * updateIndicators creates it the first time it runs.
	 */
	public SparseArrayToGson<AnimatedSprite> effectIndicators;
	/**
	 * Def ID of the aura sprite now shown: -1 for the multi-aura "plus" sprite, null when none is
	 * shown.
	 */
	Integer auraIndicatorIsForDEfID;
	UiUnit uiUnit;
	
	public HpIndicator(Ui ui, UiUnit uiUnit, int proc) {
		this.ui = ui;
		this.percent = proc;
		this.uiUnit = uiUnit;
		// The field is still null at this point, so a StanceIndicator is always created here.
		if(stanceIndicator == null) {
			stanceIndicator = new StanceIndicator(uiUnit);
		}
		initHpObjects();
		// Runs before the bars are attached; it already attaches the stance sprites and may create
		// the production callout.
		update(proc);
		if(uiUnit.unit.isInattackable() == false) {
			// inattackable units get no hp bar
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
            uiUnit.sprites.attachIndicator(hpShapeBg);
            uiUnit.sprites.attachIndicator(hpShape);
			engineLock.unlock();
		}
	}

	public void initHpObjects() {
		this.hpShape = new Rectangle(Defines.INDICATOR_LPAD, 0, ui.getScreenTileWidth(), Defines.INDICATOR_HEIGHT, ui.getMf().getVertexBufferObjectManager());
		// Background width is the tile width divided by 2.7 and rounded, e.g. a 64-pixel tile
		// gives 24. The bar starts at full tile width and is resized by update.
		this.hpShapeBg = new Rectangle(Defines.INDICATOR_LPAD, 0, Math.round(ui.getScreenTileWidth() / 2.7), Defines.INDICATOR_HEIGHT, ui.getMf().getVertexBufferObjectManager());
		hpShapeBg.setColor(0.5f, 0.5f, 0.5f, 0.75f);
	}
	
	public void update(int proc) {
		HpPercentIndicatorColoringAndSize result = Ui.getHpPercentIndicatorColoringAndSize(uiUnit.unit, proc);
		hpShape.setColor(result.getColor());
		// Evaluated before taking the lock; as a side effect it can create productionIndicator.
		boolean needToShowProductionCallout = ProductionIndicator.isNeedToShowProductionCallout(uiUnit, this);
		Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
		engineLock.lock();
		updateHpIndicatorInEngine(result);
		stanceIndicator.updateStanceInEngineLock();
        ProductionIndicator.updateProductionIndicatorInEngine(this, needToShowProductionCallout);
		engineLock.unlock();
		// Runs after unlocking, because it may call back into Ui.
		updateEffectIndicator();
	}

	private void updateEffectIndicator() {
		// Acts only while no effect sprite is stored. The first weapon effect whose def has an
		// indicator texture ID above 0 triggers a single Ui refresh, and the remaining effects are
		// not examined.
		if((effectIndicators == null || effectIndicators.size() == 0) && uiUnit.unit.weaponEffectAffects != null) {
			for(EffectAffect eAffect : uiUnit.unit.weaponEffectAffects) {
				EffectDef effectDef = eAffect.getEffectDef();
				if(effectDef == null) {
					// An effect ID with no definition aborts with a RuntimeException instead of
					// being skipped.
					throw new RuntimeException("Effect not found:" + eAffect.getEffectDefID() + "(wrong app version?)");
				}
				if(effectDef.getIndicatorTextureID() > 0) {
					ui.updateUiUnitEffectIndicator(uiUnit.unit);
					break;
				}
			}
		}
	}
	
	private void updateHpIndicatorInEngine(
			HpPercentIndicatorColoringAndSize result) {
		hpShape.setWidth(result.getSize());
		// A size of 0 hides both the bar and its background; any other size shows both.
		hpShape.setVisible(result.getSize() != 0);
		hpShapeBg.setVisible(result.getSize() != 0);
	}
	
	public void update() {
		// Reads the unit's current hp percent and goes through the same path as update(int).
		int proc = uiUnit.unit.getHpPercentStatus();
		update(proc);
	}
	
	/**
	 * Several aura effects with indicators lead to the plus sprite (-1), created only if it is not
	 * already shown. A single aura effect keeps its sprite when the ID matches and otherwise
	 * replaces it. No aura effect removes the sprite. Example: 5 shown, effect now 7, so 5 is
	 * detached and 7 attached.
	 */
	public void updateUiUnitAuraIndicator(Unit unit, UiUnit uiUnit) {
		boolean changesNeeded = false;
		Integer newAuraIndicatorId = null;
		boolean deleteOld = false;
		boolean alreadyPlus = uiUnit.spriteHp.auraIndicatorIsForDEfID != null && uiUnit.spriteHp.auraIndicatorIsForDEfID == -1;
		boolean shouldBePlus = EffectManager.hasMultiEffectThatHasIndicator(unit, true);
		if(shouldBePlus) {
			if(!alreadyPlus) {
				changesNeeded = true;
				deleteOld = true;
				newAuraIndicatorId = -1;
			}
		} else {
			EffectAffect affect = EffectManager.hasEffectThatHasIndicator(unit, true);
			if(affect != null) {
				changesNeeded = true;
				deleteOld = alreadyPlus;
				// The Integer is unboxed here, so the IDs are compared by value.
				if(uiUnit.spriteHp.auraIndicatorIsForDEfID == null || uiUnit.spriteHp.auraIndicatorIsForDEfID != affect.getEffectDefID()) {
					newAuraIndicatorId = affect.getEffectDefID();
					deleteOld = true;
				}
			} else {
				changesNeeded = true;
				deleteOld = true;
			}
		}
		if(changesNeeded && deleteOld && uiUnit.spriteHp.auraIndicator != null) {
			// remove old
			AnimatedSprite toBeRemoved = uiUnit.spriteHp.auraIndicator;
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			// The animation is stopped before detaching the sprite, while the lock is held.
			if(toBeRemoved.isAnimationRunning()) {
				toBeRemoved.stopAnimation();
			}
			uiUnit.sprites.detachIndicator(ui.getMf(), toBeRemoved);
			engineLock.unlock();
			uiUnit.spriteHp.auraIndicator = null;
			uiUnit.spriteHp.auraIndicatorIsForDEfID = null;
		}
		if(newAuraIndicatorId != null) {
			// The plus sprite is looked up in Const.effectDefs under the key -1.
			int tex = Const.effectDefs.get(newAuraIndicatorId).getIndicatorTextureID();
			AnimatedSprite auraIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), tex), 
					ui.getMf().getVertexBufferObjectManager());
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			auraIndicator.setCullingEnabled(true);
			// Only textures with more than one tile are animated; single-tile ones stay static.
			if(auraIndicator.getTileCount() > 1) {
				PreparedSprites.animateSpriteOfTexture(auraIndicator, tex, Defines.ANIMATION_SPEED_INDICATORS);
			}
			uiUnit.spriteHp.auraIndicatorIsForDEfID = newAuraIndicatorId;
			uiUnit.spriteHp.auraIndicator = auraIndicator;
			uiUnit.sprites.attachIndicator(auraIndicator);
			engineLock.unlock();
		}
	}
	
	
	/**
	 * Same scheme as the aura method, but with key 0 for the plus sprite and the entry at index 0
	 * as the one replaced. It then sets blinking and always finishes by refreshing the aura
	 * indicator.
	 */
	public void updateIndicators(Unit unit, UiUnit uiUnit) {
		boolean changesNeeded = false;
		boolean deleteOld = false;
		Integer newEffectIndicatorId = null;
		boolean shouldBePlus = EffectManager.hasMultiEffectThatHasIndicator(unit, false);
		boolean isPlus = false;
		if(uiUnit.spriteHp.effectIndicators == null) {
			uiUnit.spriteHp.effectIndicators = new SparseArrayToGson<AnimatedSprite>();
		}
		// The plus sprite is present when key 0 maps to a sprite.
		if(uiUnit.spriteHp.effectIndicators.size() != 0 && uiUnit.spriteHp.effectIndicators.get(0) != null) {
			isPlus = true;
		}
		boolean unitIsOnLastTurnOfEffect = false;
		if(shouldBePlus) {
			if(isPlus == false) {
				changesNeeded = true;
				deleteOld = true;
				newEffectIndicatorId = 0;
			}
		} else {
			EffectAffect effectAffect = EffectManager.hasEffectThatHasIndicator(unit, false);
			// One turn left marks the effect for blinking. In the plus branch this flag stays
			// false.
			if(effectAffect != null && effectAffect.turnsLeft == 1) {
				unitIsOnLastTurnOfEffect = true;
			}
			// The single effect's sprite is looked up by its def ID; if it is absent, the old
			// sprite is replaced with a new one.
			if(effectAffect != null &&( (uiUnit.spriteHp.effectIndicators.get(effectAffect.getEffectDefID()) == null))) {
				changesNeeded = true;
				deleteOld = true;
				newEffectIndicatorId = effectAffect.getEffectDefID();
			} else if(effectAffect != null){
				// same effect already shown - only a plus indicator goes
				changesNeeded = true;
				deleteOld = isPlus;
			} else {
				// unit has no effect - remove indicator
				changesNeeded = true;
				deleteOld = true;
			}
		}
		// Only the entry at index 0 is removed, both its sprite and its key, under the lock.
		if(changesNeeded && deleteOld && uiUnit.spriteHp.effectIndicators.size() > 0) {
			// remove old
			AnimatedSprite toBeRemoved = uiUnit.spriteHp.effectIndicators.valueAt(0);
			int eDefID = uiUnit.spriteHp.effectIndicators.keyAt(0);
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			uiUnit.sprites.detachIndicator(ui.getMf(), toBeRemoved);
			uiUnit.spriteHp.effectIndicators.remove(eDefID);
			engineLock.unlock();
		}
		if(newEffectIndicatorId != null) {
			int tex = Const.effectDefs.get(newEffectIndicatorId).getIndicatorTextureID();
			AnimatedSprite effectIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), tex), 
					ui.getMf().getVertexBufferObjectManager());
			Engine.EngineLock engineLock = ui.getMf().getEngineCustom().getEngineLock();
			engineLock.lock();
			effectIndicator.setCullingEnabled(true);
			if(effectIndicator.getTileCount() > 1) {
				PreparedSprites.animateSpriteOfTexture(effectIndicator, tex, Defines.ANIMATION_SPEED_INDICATORS);
			}
			// Stored under the effect def ID (0 for plus), so the next call can find it via get().
			uiUnit.spriteHp.effectIndicators.append(newEffectIndicatorId, effectIndicator);
			uiUnit.sprites.attachIndicator(effectIndicator);
			engineLock.unlock();
		}
		if(uiUnit.spriteHp.effectIndicators.size() > 0) {
			int eDefID = uiUnit.spriteHp.effectIndicators.keyAt(0);
			AnimatedSprite effectIndicator = uiUnit.spriteHp.effectIndicators.get(eDefID);
			// The plus sprite never blinks. An effect with turnsLeft 1 blinks; with 2 it stops
			// blinking and returns to full opacity.
			if(unitIsOnLastTurnOfEffect && eDefID != 0) {
				GuiTools.startIndicatorBlinking(effectIndicator, 1.0f);
			} else {
				GuiTools.stopIndicatorBlinking(effectIndicator);
				effectIndicator.setAlpha(1.0f);
			}
		}
		uiUnit.spriteHp.updateUiUnitAuraIndicator(unit, uiUnit);
		
	}

	public ProductionIndicator getProductionIndicator() {
		return productionIndicator;
	}

	/**
	 * Waypoint and stand-ground markers, created on first use and attached once, shown to match
	 * the unit's stance.
	 */
	public class StanceIndicator {
		AnimatedSprite standGroundIndicator;
		AnimatedSprite wpIndicator;
		Ui.UiUnit uiUnit;
		
		/**
		 * Guards attachIndicators so that each marker is attached only once.
		 */
		private boolean indicatorsAreAttached = false;
		
		public StanceIndicator(Ui.UiUnit uiUnit) {
			this.uiUnit = uiUnit;
		}
		
		public AnimatedSprite getWpIndicator() {
			if(wpIndicator == null) {
				wpIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), PreparedTextures.TEXTURE_INDICATOR_WAYPOINT), 
						ui.getMf().getVertexBufferObjectManager());
				wpIndicator.setCullingEnabled(true);
			}
			return wpIndicator;
		}
		
		public AnimatedSprite getStandGroundIndicator() {
			if(standGroundIndicator == null) {
				GameForm mf = ui.getMf();
				standGroundIndicator = new AnimatedSprite(0, 0, PreparedTextures.get(mf, 
							mf.getTextureManager(), 
							PreparedTextures.translateTextureIDString("TEXTURE_STANCE_INDICATOR_STAND_GROUND")), 
						mf.getVertexBufferObjectManager());
				standGroundIndicator.setCullingEnabled(true);
			}
			return standGroundIndicator;
		}
		
		public void attachIndicators() {
			if(!indicatorsAreAttached) {
				// Both are attached with bottom z-order, so they sit beneath the other indicators.
				uiUnit.sprites.attachIndicatorZorderedToBottom(getWpIndicator());
				uiUnit.sprites.attachIndicatorZorderedToBottom(getStandGroundIndicator());
				indicatorsAreAttached = true;
			}
		}
		
		/**
		 * NORMAL hides both; a stance other than these three leaves visibility as it was.
		 */
		public void showProperStanceIndicator() {
			if(uiUnit.unit.isStance(EUnitStance.NORMAL)) {
				getWpIndicator().setVisible(false);
				getStandGroundIndicator().setVisible(false);
			} else if(uiUnit.unit.isStance(EUnitStance.WAYPOINT_GO)) {
				getWpIndicator().setVisible(true);
				getStandGroundIndicator().setVisible(false);
			} else if (uiUnit.unit.isStance(EUnitStance.STAND_GROUND)) {
				getWpIndicator().setVisible(false);
				getStandGroundIndicator().setVisible(true);
			}
		}

		/**
		 * Called only from update(int), which already holds the engine lock.
		 */
		private void updateStanceInEngineLock() {
			attachIndicators();
			showProperStanceIndicator();
		}
	}
	

}
