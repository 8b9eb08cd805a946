package com.tellevan.strategylibrary;
import android.util.Log;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.Shape;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

	Shape[][] shapesVisiblity;
	public static SparseArrayToGsonUnitDefinition unitDefinitions;
	public Entity layerVisibility, layerUnits;

	/**
	 * Returns true only when a new image variant was found. A unit without a UI reference is
	 * ignored.
	 */
	@Override
	public boolean updateUiUnitImage(Unit unitParam,
			EUnitImageChangeReason reason, boolean refreshAllNeighboours) {
		UiUnit uiUnit = (UiUnit) unitParam.uiReference;
		if (uiUnit == null)
			return false;
		UiUnit.UiUnitMultiTiled uiUnitMultiTiled;

		if (refreshAllNeighboours)
			uiUnitMultiTiled = getBestUiUnitMultiTiledWithNeighborRefresh(
					unitParam, reason);
		else
			uiUnitMultiTiled = getBestUiUnitMultiTiled(unitParam, reason, null);
		if (uiUnitMultiTiled != null) {
			if (!uiUnit.sprites.tryUpdateSprites(
					this,
					unitParam.getPlayer().getColor(),
					uiUnitMultiTiled.getImageParts(),
					uiUnitMultiTiled.imagePartListID

			)) {
				// sprites could not be updated in place: destroy the old ones and create new ones
				destroyUiUnitSprites(uiUnit);
				createUiUnitSprites(uiUnit);
			}
		}
		if (uiUnitMultiTiled != null)
			return true;
		else
			return false;
	}

	@Override
	public void hideUiUnit(Unit unitParam) {
		UiUnit uiUnit = (UiUnit) unitParam.uiReference;
		// With no engine, nothing is hidden. Unregistering the touch area and hiding are done
		// under one lock so the unit can't be touched while invisible.
		if (getMf() == null)
			return;
		if (getMf().getEngine() != null) {
			Engine.EngineLock eLock = getMf().getEngineCustom().getEngineLock();
			eLock.lock();
			uiUnit.sprites
					.sceneRegisterTouchArea(Ui.this.getMf(), false);
			uiUnit.sprites.setVisible(false);
			eLock.unlock();
		}
	}

	@Override
	public Unit getHighLightedUnit() {
		if (getHighLight() != null)
			return getHighLight().getHighlightedOnlyUnit();
		return null;
	}

	@Override
	public void destroyUiUnit(Unit unit) {
		UiUnit uiUnit = (UiUnit) unit.uiReference;
		if (uiUnit != null && uiUnit.sprites != null) {
			if (Defines.isL())
				Defines.logv("SPY", "destroyUiUnit go : " + unit.name());

			destroyUiUnitSprites(uiUnit);
		}
	}

	/**
	 * The production indicator is destroyed before the sprites are detached from layerUnits.
	 */
	public void destroyUiUnitSprites(UiUnit uiUnit) {

		if (uiUnit.spriteHp != null) {
			ProductionIndicator pi = uiUnit.spriteHp.getProductionIndicator();
			if (pi != null) {
				pi.destroy();
			}
		}

		Engine.EngineLock eLock = getMf().getEngineCustom().getEngineLock();
		eLock.lock();
		uiUnit.sprites.removeShapesFrom(this, layerUnits);
		eLock.unlock();
	}

	@Override
	public <T> Unit addUnitToGameCall(int uiUnitType, Player owner,
			Unit bridgeCarrier, WorldMap.TileLocation location) {
		return addUnitToGameCall(uiUnitType, owner, bridgeCarrier, location,
				true);
	}

	public <T> Unit addUnitToGameCall(int uiUnitType, Player owner,
			Unit bridgeCarrier, WorldMap.TileLocation location, boolean refreshVisibility) {

		UiUnit uiUnit;
		// A unit placed into a bridge carrier gets no map position. It is shown only if the
		// observing player owns it.
		if (bridgeCarrier != null) {
			uiUnit = addUnit(uiUnitType, owner, -1, -1, -1, null,
					bridgeCarrier, false, false);
			if (getMf().game.turnHandler.currentObservingPlayer == uiUnit.unit
					.getPlayer())
				showUiUnit(uiUnit.unit);
		} else
			uiUnit = addUnit(uiUnitType, owner, location.row, location.column,
					-1, null, null, false, false);

		// Fails loudly when the type has no UI class, rather than returning a unit-less result.
		if (uiUnit.unit == null)
			throw new RuntimeException(
					"ERROR: Unit tried to be added to game but no uiClass found:"
							+ uiUnitType + " into building?:"
							+ ((bridgeCarrier == null) ? false : true));
		// Only units of the player whose turn it is update that player's visibility.
		if (refreshVisibility) {
			if (uiUnit.unit.getPlayer() == getGame().turnHandler
					.getCurrentPlayer()) {
				getGame().turnHandler
						.getCurrentPlayer()
						.refreshVisibilityAddUnit(
								true, true, uiUnit.unit);
			}
		}
		return uiUnit.unit;
	}

	/**
	 * On first use the grid is allocated to the current map size, so row and col must lie inside
	 * it. Tiles are square, and each new rectangle starts fully transparent.
	 */
	public Shape getShapeVisiblityShape(int row, int col, boolean createIfNeeded) {
		if (shapesVisiblity == null)
			shapesVisiblity = new Shape[getMf().game.mWorldMap.mapSizeRows][getMf().game.mWorldMap.mapSizeColumns];
		if (shapesVisiblity[row][col] != null)
			return shapesVisiblity[row][col];
		else {
			if (createIfNeeded) {
				shapesVisiblity[row][col] = new Rectangle(toScene(col),
						toScene(row), getScreenTileWidth(),
						getScreenTileWidth(), getMf()
								.getVertexBufferObjectManager());

				shapesVisiblity[row][col].setColor(0, 0, 0, 0);
				layerVisibility.attachChild(shapesVisiblity[row][col]);
				return shapesVisiblity[row][col];
			} else
				return null;
		}
	}

	@Override
	public void refreshAllUnitsPositionAndVisibility() {

		if (Defines.isL()) {
			Defines.loge("refreshAllVisibility", "needs?");
		}
		// The full refresh runs only when the user does not need animations; the animation state
		// is switched first.
		if (!isUserNeedsAnimations()) {
			startStopUserNoNeedsAnimations(Game.EAnimSkip.ANIM);
			getGame().turnHandler.currentPlayer.refreshVisibility(
					true, true);
		}
	}

	@Override
	public void refreshVisibility(Player playerParam) {
		if (GameForm.isModifyMode)
			return;
		Player observer = getMf().game.turnHandler.currentObservingPlayer;
		boolean observerSeesAlly = observer.hasTechSeeAllyLOS()
				&& observer.isAlly(playerParam);
		Player player = playerParam;
		// Only the observer's own view is refreshed, unless the observer shares ally line of sight
		// or the game is hotseat. In the ally case the observer is refreshed instead of the ally.
		if (player != observer && !observerSeesAlly && !getGame().isHotseatGame()) {
			if (Defines.isL()) {
				Defines.logv("RefreshVisibilty", "Quitting:" + player.name);
			}
			return;
		}
		if (observerSeesAlly)
			player = observer;
		if (Defines.isL()) {
			Defines.loge("RefreshVisibilty", "Doing:" + player.name + "stack:"
					+ Log.getStackTraceString(new RuntimeException("X: No error, just need stack")));
		}
		refreshVisibilityOfEntities(player);
		ArrayList<Unit> units = null;
		// In hotseat games, the stealth pass also covers the player's and allies' units. Otherwise
		// units stays null.
		if (getGame().isHotseatGame()) {
			ArrayList<WorldMap.EGetUnitsExtras> extras = new ArrayList<WorldMap.EGetUnitsExtras>();
			extras.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
			units = getGame().mWorldMap.getAllPlayerUnits(player, 0, WorldMap.EUnitListOrderBy.DEFAULT, extras);
		}
		refreshVisibilityStealthUnits(player, units);

	}

	/**
	 * In hotseat games, units must be non-null because it is iterated without a check. Hidden
	 * stealth units are handled first, then seen ones, and the hotseat list last. A unit in more
	 * than one list therefore ends visible and touchable.
	 */
	public void refreshVisibilityStealthUnits(Player player, ArrayList<Unit> units) {
		Engine.EngineLock eLock = getMf().getEngineCustom().getEngineLock();
		// All sprite and touch-area changes happen under the engine lock so the update thread
		// never sees half-applied visibility.
		eLock.lock();
		// refresh parts of stealth units

		if (player.getUnitsStealthOnFieldIDontSee() != null)
			for (Unit unit : player.getUnitsStealthOnFieldIDontSee()) { // units not seen

				UiUnit uiUnit = ((UiUnit) unit.uiReference);
				// Dead units, non-stealth units, and units inside a non-bridge carrier are left
				// alone.
				if (unit.isAlive() == false || !unit.isStealthUnit()
						|| unit.isCarriedCurrentlyByNonBridgeCarrier()) {
					continue;
				}
				uiUnit.sprites.setVisible(false);
				uiUnit.sprites.sceneRegisterTouchArea(getMf(), false);
			}
		if (player.unitsStealthOnFieldISee != null)
			for (Unit unit : player.unitsStealthOnFieldISee) { // seen units

				UiUnit uiUnit = ((UiUnit) unit.uiReference);
				if (unit.isAlive() == false || !unit.isStealthUnit()
						|| unit.isCarriedCurrentlyByNonBridgeCarrier())
					continue;
				setSpriteVisibleVisuallyStealthSafe(uiUnit);
				uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
			}
		if (getGame().isHotseatGame()) {
			for (Unit u : units) {
				if (u == null || u.isStealthUnit() == false)
					continue;
				UiUnit uiUnit = ((UiUnit) u.uiReference);
				setSpriteVisibleVisuallyStealthSafe(uiUnit);
				uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
			}
		}

		eLock.unlock();
	} 

	/**
	 * Picks the image variant for a unit and returns null when the reason needs no image change.
	 * Later visuals in the definition overwrite earlier construction or occupied matches. A join
	 * match applies only while nothing is chosen yet. When neigbourUnitsOut is non-null, it
	 * receives every similar neighbour found.
	 */
	public static UiUnit.UiUnitMultiTiled getBestUiUnitMultiTiled(Unit unit,
			EUnitImageChangeReason reason, ArrayList<Unit> neigbourUnitsOut) {
		UiUnit.UiUnitMultiTiled uiUnitMultiTiled = null;
		boolean needsImage = false;

		boolean isConstruction = false; 
		// Construction images only react to HP changes or a full refresh.
		if (unit.isUnderConstruction
				&& (reason == EUnitImageChangeReason.HP_GAIN
						|| reason == EUnitImageChangeReason.HP_LOSS || reason == EUnitImageChangeReason.ALL))
			isConstruction = true;

		boolean isJoinPossibility = false; 
		if (reason == EUnitImageChangeReason.OBJ_CREATED
				|| reason == EUnitImageChangeReason.ALL)
			isJoinPossibility = true;

		boolean occupiedChanged = (unit.needOccupacyDisplay() && (reason == EUnitImageChangeReason.OCCUPACY_CHANGED || reason == EUnitImageChangeReason.ALL));

		if(isConstruction || isJoinPossibility || occupiedChanged)
			needsImage = true;
			
		if (Defines.isL())
			Defines.loge("AAA", "getting best images: constr:" + isConstruction
					+ " join:" + isJoinPossibility);
		if (needsImage && unitDefinitions != null) {

			UiUnit.UnitDefinition def = getUnitDefinitionWithCosmetics(unit);

			if (def != null) {
				String joinCombinedTypes = null; // for optimization, to regen
													// the types only when
													// needed.

				for (UiUnit.UiDefinition.UiVisual uiVisual : def.uiDefinition.visuals) {
					if (Defines.isL())
						Defines.loge("AAA", "uivisual:" + uiVisual.imgName);
					// The threshold must be below the current construction percent, and the last
					// visual that qualifies wins.
					if (isConstruction
							&& uiVisual
									.isType(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION)
							&& uiVisual.getTypeExtra(UiUnit.UiDefinition.EUiVisualType.CONSTRUCTION) < unit
									.getConstructionPercent()) { // lower means
																	// less hp;
																	// the last
																	// matching
																	// visual wins
						uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
					}
					if (occupiedChanged && 
							uiVisual
							.isType(UiUnit.UiDefinition.EUiVisualType.OCCUPIED) && unit.isCarryingCurrently()) { // occupied changed
						uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
					}

					if (isJoinPossibility && uiUnitMultiTiled == null
							&& (uiVisual
									.isType(UiUnit.UiDefinition.EUiVisualType.JOIN) || uiVisual
											.isType(UiUnit.UiDefinition.EUiVisualType.JOINX))) {
						if (Defines.isL())
							Defines.loge("AAA", "joiner");

						// The neighbour string is built once, from the first JOIN or JOINX visual
						// met, and reused for the later ones. Diagonals are only in it if that
						// first visual is JOINX.
						if (joinCombinedTypes == null) {

							int nRow = unit.getSafeRow(), nCol = unit
									.getSafeCol(); // has to be safe here
							int neighborRow, neighborCol;
							neighborRow = nRow + 1;
							neighborCol = nCol; // down
							Unit downUnit = null;
							if (unit.map.isTileInMap(neighborRow, neighborCol))
								downUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
							if (downUnit != null
									&& (def.uiDefinition.isSimilarAtJoin(
											unit.type, downUnit.type))) {
								// Every direction token is wrapped in commas so matches are whole
								// tokens. For example, similar units below and to the right give
								// "," + DN + "," + RT + ",".
								joinCombinedTypes = "," + UiUnit.UiDefinition.UiVisual.DN + ",";
								if (neigbourUnitsOut != null)
									neigbourUnitsOut.add(downUnit);
							}else
								joinCombinedTypes = ",";

							neighborRow = nRow - 1;
							neighborCol = nCol; // up
							if (unit.map.isTileInMap(neighborRow, neighborCol)) {
								Unit neighborUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
								if (neighborUnit != null
										&& (def.uiDefinition.isSimilarAtJoin(
												unit.type, neighborUnit.type))) {
									joinCombinedTypes += UiUnit.UiDefinition.UiVisual.UP + ",";
									if (neigbourUnitsOut != null)
										neigbourUnitsOut.add(neighborUnit);
								}
							}
							neighborRow = nRow;
							neighborCol = nCol + 1; // right
							if (unit.map.isTileInMap(neighborRow, neighborCol)) {
								Unit neighborUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
								if (neighborUnit != null
										&& (def.uiDefinition.isSimilarAtJoin(
												unit.type, neighborUnit.type))) {
									joinCombinedTypes += UiUnit.UiDefinition.UiVisual.RT + ",";
									if (neigbourUnitsOut != null)
										neigbourUnitsOut.add(neighborUnit);
								}
							}
							neighborRow = nRow;
							neighborCol = nCol - 1; // left
							if (unit.map.isTileInMap(neighborRow, neighborCol)) {
								Unit neighborUnit = unit.map.getTileUnits()[neighborRow][neighborCol];
								if (neighborUnit != null
										&& (def.uiDefinition.isSimilarAtJoin(
												unit.type, neighborUnit.type))) {
									joinCombinedTypes += UiUnit.UiDefinition.UiVisual.LT + ",";
									if (neigbourUnitsOut != null)
										neigbourUnitsOut.add(neighborUnit);
								}
							}
							
							if (uiVisual.isType(UiUnit.UiDefinition.EUiVisualType.JOINX)) {
								neighborRow = nRow + 1;
								neighborCol = nCol + 1; // dr
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.DR + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
									}
								}
								neighborRow = nRow - 1;
								neighborCol = nCol - 1; // ul
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.UL + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
									}
								}

								neighborRow = nRow - 1;
								neighborCol = nCol + 1; // ur
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.UR + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
									}
								}
								neighborRow = nRow + 1;
								neighborCol = nCol - 1; // dl
								if (unit.map.isTileInMap(neighborRow,
										neighborCol)) {
									Unit neighborUnit = unit.map
											.getTileUnits()[neighborRow][neighborCol];
									if (neighborUnit != null
											&& (def.uiDefinition
													.isSimilarAtJoin(
															unit.type,
															neighborUnit.type))) {
										joinCombinedTypes += UiUnit.UiDefinition.UiVisual.DL + ",";
										if (neigbourUnitsOut != null)
											neigbourUnitsOut.add(neighborUnit);
								
									}
								}

							}
						}

						if (uiVisual
								.isTypeExtraFitsWallSetup(joinCombinedTypes)) {
							if (Defines.isL())
								Defines.loge("AAA", "isTypeExtraFitsWallSetup: ACTIVATING");
							uiUnitMultiTiled = uiVisual.uiUnitMultiTiled;
						}
					}

				}
			}
		}

		// fall back to the default image:
		if (uiUnitMultiTiled == null && needsImage) {
			if (Defines.isL())
				Defines.loge("AAA", "giving default");
			uiUnitMultiTiled = getImgData(unit);
		}

		return uiUnitMultiTiled;
	}
	
}
