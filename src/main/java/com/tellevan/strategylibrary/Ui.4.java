package com.tellevan.strategylibrary;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.text.Text;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXLoader;
import org.andengine.extension.tmx.TMXProperties;
import org.andengine.extension.tmx.TMXProperty;
import org.andengine.extension.tmx.TMXTile;
import org.andengine.extension.tmx.TMXTileProperty;
import org.andengine.extension.tmx.TMXTiledMap;
import org.andengine.extension.tmx.util.exception.TMXLoadException;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.Color;

/**
 * Connects game logic to the AndEngine scene: map loading, unit sprites, score texts and dialogs.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
	public static SparseArrayToGsonUnitDefinition unitDefinitions;

	public static class HpPercentIndicatorColoringAndSize {
		private Color color;
		private long size;
		public long getSize() {
			return size;
		}
		public void setSize(long size) {
			this.size = size;
		}
		public Color getColor() {
			return color;
		}
		public void setColor(Color color) {
			this.color = color;
		}
	}

	
	public void notifyUniqueOrLegendaryStoppedProduction(final Unit relatedTC, Unit toBeBuilt) {

		// Dialogs must be built on the UI thread, so this is posted to the handler.
		getMf().handler.post(new Runnable() {
			
			@Override
			public void run() {
				String s = "";
				if (toBeBuilt.hasSpecUnitAction(Unit.ESpecUnitAction.IS_LEGENDARY)) {
					s = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_legendary_already), toBeBuilt.name());
				} else {
					s = ZTSPacket.repStr(Lang.getString(R.string.game_u_have_unique_already), toBeBuilt.name());
				}

				
				final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(Ui.this.getMf());
				a.txtTitle.setText(R.string.ZTS_Information);
				a.txtMsg.setText(s);
				a.btCancel.setVisibility(View.GONE);
				a.btOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// OK moves the camera to the town center that stopped production.
						getMf().gameFormHud.cameraCenterOnUnit(relatedTC);
						a.cancel();
					}
				});
				a.show();
			}
		});
		
	}

	public boolean isUserHaveShopItem(int id) {
		AccountDataHandler adh = new AccountDataHandler(getMf());
		boolean b = adh.hasShopItem(id);
		return b;
	}
	
	ArrayList<Text> scoreTexts;
	
	
	public void onScoreChanged(Player byP) {
		// Texts are changed under the engine lock so the update thread never draws a half-updated
		// score list.
		final Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();	
		engineLock.lock();
		if (scoreTexts != null) {
			int y = 0;
			for (final Text t: scoreTexts) {
				// Score lines sit below the map, 2 px below its bottom edge and 16 px apart; the
				// index y also picks the player, so there must be no more texts than players.
				t.setPosition(0, 1+1+getGame().mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS + y * 16);
				Player p = getGame().players[y];
				String text = p.name + ": " + p.getScore() + "(" + p.getTeamNumber() + ")";
				
				// Status 1 appends the won text and 2 the lost text; any other status appends
				// nothing.
				switch (p.getStatus()) {
				case 1:text += Lang.getString(R.string.game_player_won);break;
				case 2:text += Lang.getString(R.string.game_player_lost);
				}
				
				t.setText(text);
				t.setColor(Defines.getColor(p.getColor()));
				y++;
			}
		}
		engineLock.unlock();
	
	}
	
	public void centerOnUnit(Unit u) {
		getMf().gameFormHud.cameraCenterOnUnit(u);
	}
	public void centerOnTile(int row, int col) {
		getMf().gameFormHud.cameraCenterOnTile(row, col);
		
	}
	public void showMsgHotseatPlayer(final Player p) {
		final Ui ui = this;
		getMf().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getMf().gameUtils.centerOnPlayerSomething(p);
				
				final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(ui.getMf());
				a.txtTitle.setText(R.string.ZTS_Information);
				// The name shown comes from the turn handler's current player, not from p.
				a.txtMsg.setText(Tools.stringFormat(Lang.getString(R.string.dialog_hotseat_player), ui.getMf().game.turnHandler.getCurrentPlayer().name));
				a.btCancel.setVisibility(View.GONE);
				a.btOK.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						a.cancel();
					}
				});
				a.show();
			}
		});
	}
	
	public void finishGame() {
		Tools.finishActivity(getMf());
		
	}
	/**
	 * Loads a TMX map from assets, fills starter units and terrain per tile, and returns the map,
	 * or null if it cannot be parsed.
	 */
	public static TMXTiledMap createWorldMapLoadTMXMap(final Context ctx,
			final Engine engine,
			final String map,
			final WorldMap.TileStarterUnit[][] tileStarterUnits,
			final WorldMap.Tile[][] tileTerrain) {
		TMXTiledMap localTmxTiledMap = null;
		try {
			TMXLoader.ITMXTilePropertiesListener m = new TMXLoader.ITMXTilePropertiesListener() {


				public void createWorldMapSubPutStarterUnit(TMXTile tile,
						TMXProperties<TMXTileProperty> properties,
						int nrUnitType) {
					int playerNr = 0;
					// Player defaults to 0; if several "player" values match, the highest index
					// wins.
					for (int i = 0; i < Defines.MAX_PLAYERS; i++) {
						if (properties.containsTMXProperty("player", String.valueOf(i))) {
							playerNr = i;
						}
					}
					tileStarterUnits[tile.getTileRow()][tile.getTileColumn()] = new WorldMap.TileStarterUnit(nrUnitType, playerNr);
				}
				
				@Override
				public void onTMXTileWithPropertiesCreated(
						TMXTiledMap pTMXTiledMap, TMXLayer pTMXLayer,
						TMXTile pTMXTile,
						TMXProperties<TMXTileProperty> pTMXTileProperties) {
					boolean insw = false;

					//Unit types registered by their TMX property name
					for (String nameProp: Game.units.getArrTMXPropertyUnitTypeRelation().keySet()) {
						if (pTMXTileProperties.containsTMXProperty("type",nameProp)) {
							createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, (int)Game.units.getArrTMXPropertyUnitTypeRelation().get(nameProp));
							insw = true;
						}
					}

					//Otherwise match by unit type name
					if (!insw)
						for (int nrUnitType: Unit.getAllUnitTypes()) {
							// Technologies are unit types too but are never placed on the map.
							if (FileHandling.isTechnology(nrUnitType)) {continue;}
							if (pTMXTileProperties.containsTMXProperty("type",FileHandling.translateUnitTypeIDToName(nrUnitType))) {
								createWorldMapSubPutStarterUnit(pTMXTile, pTMXTileProperties, nrUnitType);
								insw = true;
							}
						}


					//If no Unit was assigned to it, try to extract terrain type
					if (!insw) {
						// Only the tile's first property is read as a terrain name; an unknown
						// name leaves the tile null, and createWorldMap rejects that.
						TMXProperty a = pTMXTileProperties.get(0);
						if (a != null) {
							String name = a.getName();
							Integer id = Const.getTerrainIDByTypeName(name);
							if (id != null) {
								Const.TerrainType ttype = Const.terrainTypes.get(id.intValue());
								tileTerrain[pTMXTile.getTileRow()][pTMXTile.getTileColumn()] = new WorldMap.Tile(ttype.oldTileTypeForBackwardCompatibility, ttype.id);
							}
						}
					}
				}
			};

			TMXLoader aTMXLoader = new TMXLoader(
					ctx.getAssets(),
					engine.getTextureManager(),
					TextureOptions.BILINEAR_PREMULTIPLYALPHA,
					engine.getVertexBufferObjectManager(), m);

			ctx.getAssets();
			String s = ZTSPacket.Files.readAssetTextFile(ctx, map);
			// Each tileset placeholder in the map text is replaced by the tileset file before
			// parsing; if a file cannot be read, its placeholder stays as it is.
			if (Defines.mapTilesetDefinitions != null)
				for (Defines.MapTilesetDefinition mapTilesetDefinition: Defines.mapTilesetDefinitions) {
					String ss = ZTSPacket.Files.readAssetTextFile(ctx, Defines.pathTmx+mapTilesetDefinition.tilesetBodyFileName);
					if (Defines.isL()) {Defines.logv("mapgen", "map:" + map + "tileset: " + Defines.pathTmx+mapTilesetDefinition.tilesetBodyFileName);}
					if (ss != null) {
						if (Defines.isL()) {Defines.logv("mapgen", "map:" + map + "tileset: " + Defines.pathTmx+mapTilesetDefinition.tilesetBodyFileName + " sslength:" + ss.length());}
						s = s.replace(mapTilesetDefinition.tilesetSearchString, ss);
					}
				}
			InputStream ba = new ByteArrayInputStream(s.getBytes());
			localTmxTiledMap = aTMXLoader.load(ba);

		} catch (final TMXLoadException tmxle) {
			// A TMX parse failure yields null; any other failure is rethrown with the map name and
			// stack trace.
			return null;
		} catch (Exception e) {
			throw new RuntimeException(map + Log.getStackTraceString(e));
		}
		return localTmxTiledMap;
	}
	public TMXTiledMap mTMXTiledMap;

	
	public void createWorldMap(Engine engine,final Scene scene) {
		final String map = getMf().game.mWorldMap.mapName;
		// Maps without a TMX file keep their terrain as is and skip all of the loading below.
		if (Maps.isTMXFreeMapID(getMf().game.mWorldMap.mapName)) {return;}
		// The starter grid copies the terrain grid's size, so the terrain array must already exist
		// with at least one row.
		getMf().game.mWorldMap.tileStarterUnits = new WorldMap.TileStarterUnit[getMf().game.mWorldMap.getTileTerrain().length][getMf()
																													 .game.mWorldMap.getTileTerrain()[0].length];
		mTMXTiledMap = createWorldMapLoadTMXMap(getMf(), engine, map, getMf().game.mWorldMap.tileStarterUnits,
				getMf().game.mWorldMap.getTileTerrain());
		scene.attachChild(mTMXTiledMap.getTMXLayers().get(0));
		// Every terrain cell must be filled from tile properties; one gap aborts loading.
		for (int row=0; row < getMf().game.mWorldMap.getTileTerrain().length;row++) {
			for (int col=0; col < getMf().game.mWorldMap.getTileTerrain()[row].length;col++) {
				if( getMf().game.mWorldMap.getTileTerrain()[row][col] == null) {
					if (Defines.isL()) {Defines.logv("LOAD_MAP", "NO MAPTERRAININFO PRESENT: " + row + "/" + col);}
					throw new RuntimeException("No tile property present!: NO MAPTERRAININFO: " + row + "/" + col);
				}
			}
		}
		if (Defines.isL()) {Defines.loge("LOAD_MAP", "CHECK OVER");}
		
		getMf().game.mWorldMap.starterPlayers = new ArrayList<Maps.StarterPlayer>();
		// Map players are numbered from 1; the loop ends at the first missing "pN-name".
		for (int object=1; object < Defines.MAX_PLAYERS;object++) {
			String playerName = mTMXTiledMap.getTMXTiledMapProperties().getTMXPropertyValue("p" + object + "-name");
			if (playerName == null) {return;}
			Maps.StarterPlayer p = new Maps.StarterPlayer();
			p.name = playerName;
			p.playerNr = object;
			String value = mTMXTiledMap.getTMXTiledMapProperties().getTMXPropertyValue("p" + object + "-type");
			// A type other than HUMAN or AI leaves the controller type unset.
			if (ZTSPacket.cmpString(value, "HUMAN")) {
				p.controllerType = Defines.EController.HUMAN;
			}
			if (ZTSPacket.cmpString(value, "AI")) {
				p.controllerType = Defines.EController.AI1;
			}
		}
		
	}

	public AnimatedSprite initArrowSprite(TiledTextureRegion arrowsTiledTextureRegion) {
		return initArrowSprite(arrowsTiledTextureRegion, layerHighlight); 
	}
	public AnimatedSprite initArrowSprite(TiledTextureRegion arrowsTiledTextureRegion, Entity layer) {
		// The sprite starts hidden at tile (1,1), and culling skips drawing it while off screen.
		AnimatedSprite spr = new AnimatedSprite(toScene(1), toScene(1), arrowsTiledTextureRegion, this.getMf().getVertexBufferObjectManager());
		spr.setCullingEnabled(true);
		layer.attachChild(spr);
		spr.setVisible(false);
		return spr;
	}
	
	public Entity layerUnits;
	public Entity layerCarriers;
	public Entity layerCarriersThatCanMove;
	public Entity layerHighlight;
	
	public AccountDataHandler adh;
	

	
	public int screenToTile(float a) {
		// Floor rather than a cast, so a coordinate just left of or above the map gives tile -1
		// instead of 0; with tile width W, 2.5W gives tile 2 and -0.2W gives -1.
		return (int)Math.floor(a / Float.valueOf(getScreenTileWidth()));
	}
	
	public static int toScene(int x) {
		return x * getScreenTileWidth();
	}
	/**
	 * getScreenTileWidth() / 2 is integer division, so the round does nothing and an odd tile
	 * width loses the half pixel, e.g. a width of 33 gives an offset of 16.
	 */
	public static int toSceneTileCenter(int x) {return toScene(x) + Math.round(getScreenTileWidth() / 2); }
	
	public static Point toPhoneCoordinates(GameForm mf, Point xyDesignScene) {
		// Scene coordinates go to camera coordinates first, then scale from the camera's design
		// size to real display pixels, e.g. camera x 400 of width 800 on a 1920 px display gives
		// 960.
		float[] new1 = mf.mCamera.getCameraSceneCoordinatesFromSceneCoordinates(xyDesignScene.x, xyDesignScene.y);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mf.getWindowManager().getDefaultDisplay();
		display.getRealMetrics(metrics);
		int phoneTileWidth = Math.round((new1[0] * metrics.widthPixels)/GameForm.CAMERA_WIDTH);
		int phoneTileHeight = Math.round((new1[1] * metrics.heightPixels)/GameForm.CAMERA_HEIGHT);
		return new Point(phoneTileWidth, phoneTileHeight);
	}
	/**
	 * The point is used directly as camera coordinates, with no scene conversion.
	 */
	public static Point toPhoneCoordinatesHUD(GameForm mf, Point xyDesignScene) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = mf.getWindowManager().getDefaultDisplay();
		display.getRealMetrics(metrics);
		int phoneTileWidth = Math.round((xyDesignScene.x * metrics.widthPixels)/GameForm.CAMERA_WIDTH);
		int phoneTileHeight = Math.round((xyDesignScene.y * metrics.heightPixels)/GameForm.CAMERA_HEIGHT);
		return new Point(phoneTileWidth, phoneTileHeight);
	}
	public static int getScreenTileWidth() {
		return Defines.MAP_TILE_PIXELS;
	}
	public static boolean isUnitDefinitionExists(int type) {
		return (unitDefinitions != null && unitDefinitions.get(type) != null);
	}
	public static HpPercentIndicatorColoringAndSize getHpPercentIndicatorColoringAndSize(Unit attachedUnit, int hpPercentStatus) {
		
		// A negative status means use the unit's current HP percent.
		if (hpPercentStatus < 0) {
			hpPercentStatus = attachedUnit.getHpPercentStatus();
		}
		HpPercentIndicatorColoringAndSize data = new HpPercentIndicatorColoringAndSize();
		
		Color color = null;
		if (attachedUnit.isUnderConstruction) {
			color = new Color(0.8f,0.8f,0.8f, 0.9f);
		} else {		
			// Above 70 is green, 31 to 70 yellow, 30 or less red; units under construction are
			// always grey.
			if (hpPercentStatus > 70) {color = new Color(0f,1f,0f, 0.9f);}
			else if (hpPercentStatus > 30) {color = new Color(1f,1f,0f, 0.9f);}
			else {color = new Color(1f,0f,0f, 0.9f);}
		}
		data.setColor(color);
		// Full HP gives a bar of tile width / 2.7 and 50% gives half that; the minimum of 1 keeps
		// a nearly dead unit's bar visible.
		long size = Math
				.round((double) (Defines.MAP_TILE_PIXELS / 2.7 * hpPercentStatus / 100));
		data.setSize(size);
		if (data.getSize() < 1) {
			data.setSize(1);
		}
		//Uninjured units show no HP bar
		if (!attachedUnit.isUnitInjured()) {
			data.setSize(0);
		}
		return data;
	}
	
	public <T extends UiUnit> Unit.ParamToBuildClassInfoGrabber getUiUnitAndUnitInfo(int type) {
		final Unit tmp = UnitSamples.getSample(type);
		final Unit.ParamToBuildClassInfoGrabber r = new Unit.ParamToBuildClassInfoGrabber();
		r.uiUnitIsOnlyWaterUnit = tmp.canSwimOnly();
		r.uiUnitImgTexture = Ui.getImgName(tmp.type);
		r.costTurn = tmp.costTurn;
		return r;
	}

	private void addUnitInternalJsonBased(UiUnit rl, final int row, final int col, Defines.EColors color, boolean unitVisible) {
		
		// Sprites must exist before the layer is attached and the HP indicator is built from them.
		rl.sprites = rl.new Sprites(rl);
		
		UiUnit.UiUnitMultiTiled imageData = this.getBestUiUnitMultiTiledWithNeighborRefresh(rl.unit, IMapUiConnector.EUnitImageChangeReason.ALL);
		
		
		try {
		rl.sprites.createSprites(row, col, color, getMf(), imageData.getImageParts(), imageData.imagePartListID);
		} catch (Exception e) {
			throw new RuntimeException("unit type:" + rl.unit.type + ":" + rl.unit.unitTypeName + " :" + Log.getStackTraceString(e));	
		}
		rl.sprites.setUserData(rl);
		
		// Carriers are kept on their own layers, split by whether they can move; all other units
		// go to layerUnits.
		if (rl.unit.canCarryIfConstructionReady()) {
			if (rl.unit.canMove()) {
				rl.sprites.attachToLayer(this, layerCarriersThatCanMove);
			} else {
				rl.sprites.attachToLayer(this, layerCarriers);
			}
		} else {
			rl.sprites.attachToLayer(this, layerUnits);
		}
		
		rl.spriteHp = new HpIndicator(this, rl, rl.unit.getHpPercentStatus());
		
		// Visibility is set last so hidden or invisible units never show after creation.
		if (unitVisible) {
			showUiUnit(rl.unit);
		} else {
			hideUiUnit(rl.unit);
		}

	}
	
	
	public UiUnit addUnit(int unitType, Player byPlayer, int row, int col) {
		return addUnit(unitType, byPlayer, row, col, -1, null, null, false, false);
	}
	
	@Override
	public void refreshUnitUi(Unit u) {
		UnitSamples.unitVersionCheck(u.type, "On refreshing UI");
		// The unit model is kept; only its UI is destroyed and rebuilt.
		destroyUiUnit(u);
		addUnit(u.type, null, -1, -1, -1, u, u.carriedBy, false, true);
	}
	
	public UiUnit addUnit(final int unitType, final Player byPlayer, int row, int col, float currentHp, Unit preUnit, Unit carrier, boolean isConstruction, boolean isRefresh) {
		final UiUnit rl = new UiUnit();
		
		// Only new units get an id, a position, a player and the spawn events; existing units only
		// get sprites rebuilt.
		final boolean isNewUnit = preUnit == null;
		
		if (preUnit == null) {
			Game.units.setContext(getMf());
			preUnit = new Unit(getMf().game.mWorldMap, unitType);
			preUnit.setId(getMf().game.idNextval());
			if (!preUnit.isTC()) {
				//Only TCs keep their name
				preUnit.name = null;
			}
		}
		preUnit.uiReference = rl;
		rl.unit = preUnit;
		if (isNewUnit) {
			rl.unit.setPlayer(byPlayer);
			addUnitSetCosmetics(byPlayer, rl);
			// -1 means keep the unit type's default HP.
			if (currentHp != -1) {
				preUnit.hp = currentHp;
			}
			
			preUnit.isUnderConstruction = isConstruction;
			
			// A unit placed under construction cannot move this turn.
			if (preUnit.isUnderConstruction) {
				preUnit.setRemainingMovement(0);
			}
			
			{
				// A carried unit goes into its carrier instead of onto a map tile.
				if (carrier != null) {
					carrier.carryMe(rl.unit, true);
				} else {
					getMf().game.mWorldMap.putUnitToLoc(rl.unit, row, col);
				}
			}
			// This runs before sprites exist; z-index, the spawn hook and the added event below
			// need the sprites.
			preUnit.onCreateUnitBeforeAuras();

		} else {
			// Cosmetics are reapplied only on refresh, since rebuilt sprites would otherwise lose
			// them.
			if (isRefresh) {
				addUnitSetCosmetics(preUnit.getPlayer(), rl);
			}
			// The carrier's indicators are updated to show its cargo.
			if (rl.unit.carriedBy != null) {
				updateUiUnitStatusIndicators(rl.unit.carriedBy, null, false);
			}
		}
		
		//Sprites are created for new and existing units alike
		createUiUnitSprites(row, col, rl);
		
		if (isNewUnit) {
		
			preUnit.setUnitZIndex();
			
			preUnit.onCreateUnitOnSpawned();
	
			EventHandler.eventUnitAdded(getMf().game, rl.unit.getPlayer(), rl.unit, carrier);
		}
		return rl;
	}
	
	public void addUnitSetCosmetics(final Player byPlayer, final UiUnit rl) {
		// Cosmetics apply only to the observing player's own units; other players' units keep the
		// default look.
		if (getGame().turnHandler.currentObservingPlayer == byPlayer) {
			adh = new AccountDataHandler();
			if (adh.getAccountData().hasSelectedCosmeticForUnit(rl.unit.type)) {
				final int value = adh.getAccountData().getSelectedCosmeticForUnit(rl.unit.type);
				rl.unit.cosmeticID = value;
			}
		}
	}
	
	public void createUiUnitSprites(UiUnit rl) {
		createUiUnitSprites(rl.unit.getSafeRow(), rl.unit.getSafeCol(), rl);
	}
	public void createUiUnitSprites(final int row, final int col, UiUnit rl) {
		final Unit preUnit = rl.unit;
		addUnitInternalJsonBased(rl, row, col, rl.unit.getPlayer().getColor(), !preUnit.isUnitHiddenInBuildingOrTemporaryInvisible());
	}
	
}
