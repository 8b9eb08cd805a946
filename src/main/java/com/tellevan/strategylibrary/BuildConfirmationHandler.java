package com.tellevan.strategylibrary;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.GameForm.OnBuildListener;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Holds the state of a single floating placement. Each start call overwrites the fields of the
 * previous one.
 */
public class BuildConfirmationHandler
{
    /** true while a floating build confirmation is shown */
    public boolean isBuildConfirmationMode = false;
	/** tiles where the floating item can be put */
	private ArrayList<TileLocation> greens;
	/** true if greens variables is not interesting, greens are everywhere */
	private boolean isGreenEverywhere;
	private Unit unitBuilder;

	/** the location where the floating item starts */
	private TileLocation putToSuggestedLocation;
	private Integer unitTypeToPut;
	/** if not null, greens are collected around it within putAroundRadius */
	private TileLocation putAroundCenter;
	private boolean putAcceptedInCenter=false;
	private int putAroundRadius=1;
	private OnBuildListener onBuildListener;
	private AnimatedSprite floatingSprite;
	/** if not null, we are in environment mode and the floating texture is the effect's texture */
	private EffectDef effectEnvironment;
	private final GameForm gameForm;
	
	BuildConfirmationHandler(GameForm gameForm)
	{
		this.gameForm = gameForm;
	}
	
	private boolean isEnvMode()
	{
		return effectEnvironment != null;
	}

	
	
	/** Starts the drag&drop build confirmation for a unit type or an environment effect.
	 * If no confirmation is needed, the unit is not the observing player's or the game is read-only,
	 * onBuild is called right away.
	 * @param effectEnvironment not null means environment mode
	 * @param unitBuilder the unit that builds
	 * @param putToSuggestedLocation the starting location; if null, the closest green tile is used
	 * @param putAroundCenter null if not used; otherwise greens are collected around it
	 * @return false if there is no place where to put this building
	 * */
	public boolean startFloating(Integer unitTypeToPut,EffectDef effectEnvironment,Unit unitBuilder,TileLocation putToSuggestedLocation,TileLocation putAroundCenter,int putAroundRadius,OnBuildListener onBuildListener,boolean isNoConfirmationNeeded) 
	{
		this.unitTypeToPut = unitTypeToPut;
		this.unitBuilder = unitBuilder;
		this.putAroundCenter = putAroundCenter;
		this.putAroundRadius = putAroundRadius;
		
		this.putToSuggestedLocation = putToSuggestedLocation;
		this.onBuildListener = onBuildListener;
		this.effectEnvironment = effectEnvironment;
		this.isGreenEverywhere = false;
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.1");
		
		// Greens are collected before the start location is settled. So without putAroundCenter,
		// basepoints are searched around the caller's suggestion as given.
		collectGreenTiles();
		
		// A caller's suggestion must itself be buildable, or the whole call fails. In environment
		// mode the suggestion is ignored.
		if ((putToSuggestedLocation != null) && (!isEnvMode()))
		{
			if (!gameForm.game.mWorldMap.getBuildIsPossibleWithBasepoint(unitTypeToPut, putToSuggestedLocation))
				return false;
		}
		else if (isEnvMode())
		{
			// Only the parameter is reassigned here. The field keeps the caller's value.
			putToSuggestedLocation = unitBuilder.getSafeLocation();
		}
		else
		{
			if (greens.size() > 0)
			{
				putToSuggestedLocation = getClosestGreenToCaster(unitBuilder);
    		}else return false;
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.2");
		
		// Units of other players, read-only games and no-confirmation requests build at once, and
		// no sprite is shown.
		if ((isNoConfirmationNeeded) || (gameForm.game.turnHandler.currentObservingPlayer != unitBuilder.getPlayer()) || (gameForm.isReadonlyMode()))
		{
			if (onBuildListener != null) 
				onBuildListener.onBuild(putToSuggestedLocation);
			return true;
		}
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.3 getTiledTextureRegion:");
		
		AssetManager assets = gameForm.getAssets();
		TiledTextureRegion tiledTextureRegion;
		if (!isEnvMode())
		{
			Bitmap image = BitmapHandler.getUiUnitBitmap(unitTypeToPut,gameForm.game.turnHandler.currentPlayer.getColor(),assets,true);
			tiledTextureRegion = PreparedTextures.getTiledTextureRegion(gameForm, gameForm.getTextureManager(),null,1,image);
		}
		else
		{
			tiledTextureRegion = PreparedTextures.get(gameForm, gameForm.getTextureManager(), effectEnvironment.actionTextureID); 
		}
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.4");
		
		
		
		floatingSprite = new AnimatedSprite(Ui.toScene(putToSuggestedLocation.column),Ui.toScene(putToSuggestedLocation.row), tiledTextureRegion, gameForm.getVertexBufferObjectManager());
		floatingSprite.setCullingEnabled(true);
		// The sprite is lifted by its height minus one tile, so its bottom cell sits on the target
		// row. Example: with 64 px tiles and a 128 px sprite, y = row*64 - 64.
		float resty = Float.valueOf(Ui.getScreenTileWidth());
		floatingSprite.setPosition(Ui.toScene(putToSuggestedLocation.column),Ui.toScene(putToSuggestedLocation.row) - floatingSprite.getHeight()+ resty );
		floatingSprite.setUserData(this);
		gameForm.ui.layerHighlight.attachChild(floatingSprite);
		
		gameForm.sceneRegisterTouchArea(floatingSprite);
		floatingSprite.setAlpha(0.7f);
		refreshColoring();
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.5");
		isBuildConfirmationMode = true;
		
		
		// Toasts need the Android UI thread, hence runOnUiThread.
		gameForm.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(ZTSApplication.getContext(), R.string.buildconfirmation_toast, Toast.LENGTH_SHORT).show();
			}
		});
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.6");

		return true;
	}
	/**
	 * Needs a non-empty greens list, because greens.get(0) is read first. Distance 1 is taken as
	 * good enough, so the first adjacent green ends the search.
	 */
	public TileLocation getClosestGreenToCaster(Unit unitBuilder) 
	{
		TileLocation bestGreen = greens.get(0);
		TileLocation unitLoc = unitBuilder.getSafeLocation();  
		int bestDistance= Integer.MAX_VALUE;
		for (TileLocation green:greens)
		{
			int newDistance = WorldMap.getTileDistance(green, unitLoc);
			if (bestDistance > newDistance)
			{
				bestGreen = green;
				bestDistance = newDistance;
			}
			if (newDistance == 1) // adjacent tile found, stop searching
				break;
		}
		return bestGreen;
	}
	
	/** Starts the drag&drop confirmation with a given image; every tile counts as green.
	 * If no confirmation is needed, onBuild is called right away.
	 * */
	public boolean startFloatingImage(Bitmap image,TileLocation putToSuggestedLocation,OnBuildListener onBuildListener,boolean isNoConfirmationNeeded) 
	{
		// Every tile counts as green, so no green list is collected for this mode.
		isGreenEverywhere = true;
		this.effectEnvironment = null;
		this.putToSuggestedLocation = putToSuggestedLocation;
		this.onBuildListener = onBuildListener;
		if (isNoConfirmationNeeded)
		{
			if (onBuildListener != null) 
				onBuildListener.onBuild(putToSuggestedLocation);
			return true;
		}
		
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion:");
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion: "+"imagew:"+image.getWidth()+" h:"+image.getHeight());
		
		AssetManager assets = gameForm.getAssets();
		TiledTextureRegion tiledTextureRegion = PreparedTextures.getTiledTextureRegion(gameForm,gameForm.getTextureManager(),null,1,image);
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.4v2");
		
		
		
		floatingSprite = new AnimatedSprite(Ui.toScene(putToSuggestedLocation.column),Ui.toScene(putToSuggestedLocation.row), tiledTextureRegion, gameForm.getVertexBufferObjectManager());
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion: "+"imager:"+putToSuggestedLocation.column+" c:"+putToSuggestedLocation.row);
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.3v2 getTiledTextureRegion: "+"image sr:"+Ui.toScene(putToSuggestedLocation.column)+" sc:"+Ui.toScene(putToSuggestedLocation.row));
		floatingSprite.setCullingEnabled(true);
		float resty = Float.valueOf(Ui.getScreenTileWidth());
		floatingSprite.setPosition(Ui.toScene(putToSuggestedLocation.column),Ui.toScene(putToSuggestedLocation.row) - floatingSprite.getHeight()+ resty );
		floatingSprite.setUserData(this);
		gameForm.ui.layerHighlight.attachChild(floatingSprite);
		
		gameForm.sceneRegisterTouchArea(floatingSprite);
		floatingSprite.setAlpha(0.7f);
		refreshColoring();
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.5v2");
		isBuildConfirmationMode = true;
		
		
		gameForm.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(ZTSApplication.getContext(), R.string.buildconfirmation_toast, Toast.LENGTH_SHORT).show();
			}
		});
		
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","x.6v2");

		return true;
	}
	public void cancelFloatingByUser() 
	{
		stopFloating();	
		gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.game_msg_float_cancelled));
	}
	public void stopFloating() 
	{
		if (Defines.isL()) Defines.logv("setOnBuildableClickListener","STOP FLOATING!");

		gameForm.scene.unregisterTouchArea(floatingSprite);
		gameForm.detachAnything(floatingSprite);
		floatingSprite = null;
		
		isBuildConfirmationMode = false;
	}
	private boolean isTileInGreenList(int row,int column)
	{
		if (isGreenEverywhere)
			return true;
		for (TileLocation tl : greens)
			if ((tl.row == row) && (tl.column == column))
				return true;
		return false;
	}
	
	private void collectGreenTiles() 
	{
		if (isGreenEverywhere)
			return;  // no need for calculate it taking time
		WorldMap map = gameForm.game.mWorldMap;
						
		if (putAroundCenter == null) 
			// basepoints where the unit type can be built
			greens = map.getBuildBasepoints(unitTypeToPut,putToSuggestedLocation,false);
		else
		{
			greens = new ArrayList<TileLocation>();
			// These are the extra rows and columns for a multi-tile building, equal to its size
			// minus 1. Example: a 2x3 building with radius 1 scans rows r-1..r+2 and columns
			// c-1..c+3. The box grows only toward higher rows and columns.
			int center = 0, middle = 0;
			Unit megaBldgItIsIn = null;
			if (unitBuilder != null)
			{
				// The result is dereferenced directly, so it must be non-null whenever a builder
				// is given.
				megaBldgItIsIn = unitBuilder.getMegaBuildingIAmIn();
				if (!megaBldgItIsIn.isSingleTiled()) // many tiles: double plus size
				{
					center = megaBldgItIsIn.unitSizeRow - 1;
					middle = megaBldgItIsIn.unitSizeCol - 1;
				}
			}
	
			// the area around the center is extended by the size of the builder's mega building,
			// distance is measured from the builder tile closest to each candidate
			for (int row = putAroundCenter.row-putAroundRadius;row <= putAroundCenter.row+putAroundRadius+center;row++)
				for (int column = putAroundCenter.column-putAroundRadius;column <= putAroundCenter.column+putAroundRadius+middle;column++)
				{
					int roundTileRow,roundTileColumn; // the tile of the builder, which is the nearest to the candidate
					
					roundTileRow = putAroundCenter.row;
					roundTileColumn = putAroundCenter.column;
					if (unitBuilder != null)
					{
						TileLocation roundTile = unitBuilder.getTileClosestUnitTileHandleMegaBuilding(row, column);
						roundTileRow = roundTile.row;
						roundTileColumn = roundTile.column;
					}
					
					// The scan box is only a bound. Candidates must also lie in the map and within
					// the radius of the builder tile nearest to them.
					if ((map.isTileInMap(row, column)) && (WorldMap.getTileDistance(row, column, roundTileRow, roundTileColumn) <= putAroundRadius))
					{
						if ((isEnvMode()) ||(map.isTileSteppableByBuildable(row, column, unitTypeToPut)))
						{
							// The candidate must not be blocked from that nearest builder tile.
							if (!Unit.isTargetingBlocked(map, map.getTileLocation(roundTileRow,roundTileColumn), map.getTileLocation(row,column)))
							{
								ArrayList<TileLocation> formPoints2;
								if (!isEnvMode())
									formPoints2 = map.getBuildBasepoints(unitTypeToPut,map.getTileLocation(row,column),false);
								else
								{
									formPoints2 = new ArrayList<TileLocation>();
									formPoints2.add(map.getTileLocation(row,column));
								}
								// Basepoints are added without a duplicate check.
								// isTileInGreenList only needs one match.
								if (formPoints2!=null)
									for (TileLocation tl2 : formPoints2)
									{
										greens.add(tl2);
									}
							}
						}
					}
				}
		}
	}

	/** takes the finger-aimed location (getX+width/2, getY+height-width/2), stops floating 
	 * and calls OnBuildListener.onBuild with that tile*/
	public void doBuild() 
	{
		// The aim point is the centre of the sprite's bottom tile-sized cell. This matches the
		// offset used when the sprite is placed.
		float resty = Float.valueOf(Ui.getScreenTileWidth());
		float olX = floatingSprite.getX()+(resty/2);
		float olY = floatingSprite.getY() + floatingSprite.getHeight() - resty/2;
		
		if (isEnvMode())
		{
			// environment: the center of the sprite
			olX = floatingSprite.getX()+floatingSprite.getWidth()/2;
			olY = floatingSprite.getY()+floatingSprite.getHeight()/2;
		}
		
		// Math.round(0.5 + v) - 1 equals floor(v) for non-negative v. Example: with 64 px tiles,
		// olX = 160 gives 2.5, round(3.0) = 3, so column 2.
		int column = Math.round(+0.5f+olX/resty)-1;
		int row = Math.round(+0.5f+olY/resty)-1;

		stopFloating();
		if (onBuildListener != null) 
			onBuildListener.onBuild(gameForm.game.mWorldMap.getTileLocation(row,column));
	}
	/** true if the finger-aimed location (getX+width/2, getY+height-width/2) is a green tile*/     
	public boolean isGreen()
	{
		float resty = Float.valueOf(Ui.getScreenTileWidth());
		float olX = floatingSprite.getX()+(resty/2);
		float olY = floatingSprite.getY() + floatingSprite.getHeight() - resty/2;

		if (isEnvMode())
		{
			// environment: the center of the sprite
			olX = floatingSprite.getX()+floatingSprite.getWidth()/2;
			olY = floatingSprite.getY()+floatingSprite.getHeight()/2;
		}
		
		// The same tile arithmetic as doBuild, with the -1 for the column applied at the lookup
		// below. The colour therefore matches the tile that doBuild will use.
		int column = Math.round(+0.5f+olX/resty);
		int row = Math.round(+0.5f+olY/resty)-1;
		if (isTileInGreenList(row, column-1))
			return true;
		return false; 
	}
	private void refreshColoring() 
	{
		boolean green = isGreen(); 
		if (green)
			floatingSprite.setColor(0f,1f,0f);
		else
			floatingSprite.setColor(1f,0f,0f);
	}
	public void moveToPosition(float x, float y) 
	{
		// Centres the sprite on the touch point.
		floatingSprite.setPosition(x-floatingSprite.getWidth()/2,y-floatingSprite.getHeight()/2);
		grabbed();
		refreshColoring();
	}
	public void unGrabbed() 
	{
		floatingSprite.setScale(1f);
	}
	public void grabbed() 
	{
		// Sprites taller than one tile grow only 10% while grabbed, while single-tile ones grow
		// 50%. unGrabbed restores scale 1.
		if (floatingSprite.getHeight() > Ui.getScreenTileWidth())
			floatingSprite.setScale(1.1f);
		else
			floatingSprite.setScale(1.5f);
	}
}
