package com.tellevan.strategylibrary;

import android.content.Context;
import com.tellevan.strategylibrary.gfx.HpIndicator;
import com.tellevan.strategylibrary.gui.hud.UiHudInfoBoxEntity;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import java.util.ArrayList;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.color.Color;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector
{
	public static SparseArrayToGsonUnitDefinition unitDefinitions;
	class AnimDataPack
	{
		AnimatedSprite actSprite;
		UiUnit.Sprites actSpriteUnit;
		PreparedSprites.PreparedSpriteHolder animSpot;
		boolean oldVisibility;
	}

	public UiHudInfoBoxEntity hudUnitInfoBox;

	public static UiUnit.UiUnitMultiTiled getImgData(Unit d)
	{
		// Returns null if the unit type has no definition or the definition has no first image.
		if(isUnitDefinitionExists(d.type))
		{
			UiUnit.UiUnitMultiTiled ret = getUnitDefinitionWithCosmetics(d).getImgDataFirst();
			if(ret!=null)
			{
				return ret;
			}
		}

		return null;
	}

	public static Unit.EFacingDirection getUnitDefaultFaceDirection(Unit u)
	{
		UiUnit.UnitDefinition desired = getUnitDefinitionWithCosmetics(u);
		boolean good = (desired!=null && desired.uiDefinition!=null);
		if(good && desired.uiDefinition.imageFacingDirection!=null)
			return desired.uiDefinition.imageFacingDirection;
		// Without a per-unit imageFacingDirection, the game-wide setting decides which way unit
		// images face.
		if(Defines.GRAPHICS_MOSTLY_RIGHT) return Unit.EFacingDirection.RIGHT;
				else return Unit.EFacingDirection.LEFT;
	}

	public static UiUnit.UnitDefinition getUnitDefinitionDefault(int unitType)
	{
		return unitDefinitions.get(unitType);
	}

	public class Decor 
	{	
		AnimatedSprite sprite;
		PreparedTextures.PreparedTextureHolder textureHolder;
	
		public Decor(AnimatedSprite mSprite, PreparedTextures.PreparedTextureHolder mTextureHolder)
		{
			sprite = mSprite;
			textureHolder = mTextureHolder;
		}
	}

	@Override
	public void fireFromTo(Unit fromUn, Unit toUn)
	{}

	public void showUnitInfoBox(Unit selectedTileUnit)
	{
		// The info box is created on first use and reused afterwards.
		if(hudUnitInfoBox == null)
		{
			hudUnitInfoBox = new UiHudInfoBoxEntity(selectedTileUnit, getMf());
		}
		else
			hudUnitInfoBox.showUnitInfo(selectedTileUnit);
	}


	public static class UiUnit implements Unit.IUiUnitReference
	{

		public EBuildingHackType isBuildingHackNeeded;
		public Unit unit;
		public HpIndicator spriteHp;
		public Sprites sprites;
		/**
		 * spriteslist and imagePartList are parallel. The sprite at index i is drawn from image
		 * part i, and every loop here relies on that.
		 */
		public class Sprites
		{
			ArrayList<UiUnitMultiTiled.ImagePart> imagePartList;
			int imagePartListID;

			boolean wasOwnerChange=false;
			ArrayList<AnimatedSprite> spriteslist;

			boolean visible = true;
			private UiUnit uiUnit;

			public Sprites(UiUnit uiUnit)
			{
				this.uiUnit = uiUnit;
				// Sprites is an inner class, so this reads the enclosing UiUnit's unit. That unit
				// must be set before the constructor runs.
				unit.facingDirection=Ui.getUnitDefaultFaceDirection(unit);
			}


			public AnimatedSprite getFirstSprite()			{return spriteslist.get(0);}

			public AnimatedSprite getBottomSprite()
			{
				return spriteslist.get(spriteslist.size()-1);
			}

			public void setColor(float v, float v2, float v3)
			{
				for (AnimatedSprite s : spriteslist)
					s.setColor(v,v2,v3);
			}

			public void faceTo(Unit.EFacingDirection desiredFacing)
			{
				if(unit.facingDirection==null)unit.facingDirection=Ui.getUnitDefaultFaceDirection(unit);
				if(unit.facingDirection!=desiredFacing) // different direction
				{
						// If either the current or the desired facing is NOFLIP, the facing and
						// sprite flip are left unchanged.
						if(
								unit.facingDirection!=Unit.EFacingDirection.NOFLIP
								&&
								desiredFacing!=Unit.EFacingDirection.NOFLIP
						)
					{
						unit.facingDirection=desiredFacing;
						for (AnimatedSprite s : spriteslist)
							s.setFlippedHorizontal(needFlipToFaceThisWay(desiredFacing));
					}
				}
			}

			public void setVisible(boolean value)
			{
				visible=value;
				for (AnimatedSprite s : spriteslist)
				   s.setVisible(value);
			}

			public void removeShapesFrom(Ui ui, Entity layer)
			{
				for (AnimatedSprite s : spriteslist)
					ui.removeShapeFrom(layer, s);
			}

			public void setTextureRegionByColor(Context activity, TextureManager txtManager, Defines.EColors rgb)
			{
				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					updateTexture(s, PreparedTextures.get(activity, txtManager, imagePartList.get(ix).getPreparedTextureID(), rgb));
					ix++;
				}
			}

			public void setPosition(int xPos, int yPos)
			{
				int ix = 0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);
					// Columns map to scene X and rows to scene Y, so yPos is used as the column
					// and xPos as the row, matching createSprites.
					s.setPosition(toScene(ud.absCol(yPos)), toScene(ud.absRow(xPos)));
					ix++;
				}

				if(uiUnit.spriteHp!=null && uiUnit.spriteHp.getProductionIndicator()!=null)
				{
					uiUnit.spriteHp.getProductionIndicator().setPosition();
				}
			}

			public void setAlpha(float f)
			{
				for (AnimatedSprite s : spriteslist)
				{
					s.setAlpha(f);
				}
			}

			public void stopAnimation(int currentTileIndex)
			{
				for (AnimatedSprite s : spriteslist)
				{
					s.stopAnimation(currentTileIndex);
				}
			}

			public void setUserData(Object u)
			{
				for (AnimatedSprite s : spriteslist)
				{
					s.setUserData(u);
				}
			}

			public void sceneRegisterTouchArea(GameForm mf, boolean register)
			{
				int ix = 0;
				for (AnimatedSprite s : spriteslist)
				{
					// Only parts marked clickable are registered or unregistered as touch areas.
					if(imagePartList.get(ix).clickable)
					{
						if(register)
							mf.sceneRegisterTouchArea(s);
						else
							mf.scene.unregisterTouchArea(s);
					}
					ix++;
				}
			}

			public void attachIndicatorZorderedToBottom(Shape shape)
			{
				// The shape is placed one z step below the first existing child and then sorted
				// in, so it draws beneath the other indicators. With no children, its z index is
				// left as is.
				IEntity parent = spriteslist.get(0).getFirstChild();
				if(parent!=null)
					shape.setZIndex(parent.getZIndex()-1);
				attachIndicator(shape);
				spriteslist.get(0).sortChildren(true);
			}

			public void attachIndicator(Shape shape) {

				spriteslist.get(0).attachChild(shape);

				UiUnitMultiTiled.ImagePart ipart = imagePartList.get(0);

				int shiftDown = ipart.shiftIndicatorsDown;

				// Only a positive shift moves the shape. The offset always comes from the first
				// image part, which is the sprite the shape is attached to.
				if(shiftDown>0)
				{
					shape.setPosition(shape.getX(), shape.getY() + shiftDown);
				}

			}

			public void detachIndicator(GameForm mf, Shape shape) {
					mf.detachAnything(shape);
			}

			public void attachToLayer(Ui ui, Entity layer)
			{
				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);

					// OVERLAPS parts always go to the shared overlaps layer, whatever layer is
					// passed in.
					if(ud.layer== PreparedSprites.ETargetedLayers.OVERLAPS)
						ui.layerOverlaps.attachChild(s); // special layer for animation effects
												else
						layer.attachChild(s);

					// The index advances before the try, so a failed texture lookup only skips
					// animating this part and keeps the lists aligned.
					ix++;

					try{
						TiledTextureRegion region = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), ud.getPreparedTextureID());
						if(region!=null)
							if(region.getTileCount()>2)
							{
								 PreparedSprites.animateSpriteOfTexture(s, ud.getPreparedTextureID(), 200);
							}
					}catch(Exception e)
					{}
				}
			}



			public void createSprites(int xPos, int yPos, Defines.EColors rgb, GameForm mf, ArrayList<UiUnitMultiTiled.ImagePart> imgList, int imageDataListId)
			{
				imagePartList= imgList;
				imagePartListID = imageDataListId;

				spriteslist = new ArrayList<AnimatedSprite>();

				for (UiUnitMultiTiled.ImagePart ud : imgList)
				{

					TiledTextureRegion ttr = PreparedTextures.get(mf, mf.getTextureManager(), ud.getPreparedTextureID(), rgb);

					AnimatedSprite s;
					{
						s = new AnimatedSprite(Ui.toScene(ud.absCol(yPos)), Ui.toScene(ud.absRow(xPos)), ttr, mf.getVertexBufferObjectManager());
							s.setCullingEnabled(true);
							spriteslist.add(s);
					}
				}
			}

			// returns false if failed
			public boolean tryUpdateSprites(Ui ui, Defines.EColors rgb, ArrayList<UiUnitMultiTiled.ImagePart> imgData, int imageDataID)
			{
				// With no sprites created yet there is nothing to retexture, so this counts as
				// success. False means the new image data has more parts than there are sprites,
				// or a part's tile count, width or height differs from its sprite. Sprites before
				// that part have already been retextured.
				if(spriteslist==null || spriteslist.size()==0) return true;

				// The part list is replaced even when the ID matches, so later positioning uses
				// the new offsets.
				imagePartList= imgData;

				// if same imageID -> do nothing
				if(imagePartListID ==imageDataID)
					return true;
				imagePartListID =imageDataID;

				int ix=0;
				for (UiUnitMultiTiled.ImagePart ud : imgData)
				{
					TiledTextureRegion ttr = PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), ud.getPreparedTextureID(), rgb);

					if(spriteslist.size()<=ix) return false;// more textures in source than there already are

					AnimatedSprite s = spriteslist.get(ix);

					if(ttr.getTileCount()!=s.getTileCount()
							|| ttr.getWidth()!=s.getWidth()
							|| ttr.getHeight()!=s.getHeight()) return false;

					updateTexture(s, ttr);
					ix++;
				}
				return true;
			}

			public void updateTexture(AnimatedSprite s, TiledTextureRegion ttr)
			{
				s.setTextureRegion(ttr);
			}

			/*
			tile coordinates
			 */
			public void registerEntityMoveModifier(float v, int locationCol, int locationRow, int newlocationCol, int newlocationRow, IEntityModifier.IEntityModifierListener iEntityModifierListener)
			{
				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);

					float pxStartX = toScene(ud.absCol(locationCol));
					float pxStartY = toScene(ud.absRow(locationRow));
					float pxFinishX = toScene(ud.absCol(newlocationCol));
					float pxFinishY = toScene(ud.absRow(newlocationRow));

					// Only part 0 gets the listener, so the callback runs once for the whole
					// multi-part unit.
					if(ix==0)
						s.registerEntityModifier(new MoveModifier(v, pxStartX, pxFinishX, pxStartY, pxFinishY, iEntityModifierListener)); // register listener for the first part
					else
						s.registerEntityModifier(new MoveModifier(v, pxStartX, pxFinishX, pxStartY, pxFinishY));

					ix++;
				}
			}

			public void registerEntityMoveModifier(float totalTimeForMove, int locationCol, int locationRow, WorldMap.TileLocation[] pathFrom0, IEntityModifier.IEntityModifierListener iEntityModifierListener)
			{
				// Each path step gets an equal share of the total time. For example, 1.2 over a
				// 4-tile path gives 0.3 per step. The path must not be empty.
				float modifierDuration = totalTimeForMove/pathFrom0.length;

				int ix=0;
				for (AnimatedSprite s : spriteslist)
				{
					UiUnitMultiTiled.ImagePart ud = imagePartList.get(ix);

					ArrayList<IEntityModifier> modComposerArray = new ArrayList<IEntityModifier>();

					// every sprite part walks the path from the start location
					int currentCol = locationCol;
					int currentRow = locationRow;

					for (WorldMap.TileLocation tile : pathFrom0) // addModifiers to actual sprite
					{
						// cols and rows are swithced with Y and X Axis
						int tileRow = tile.row;
						int tileCol = tile.column;

						float pxStartX = toScene(ud.absCol(currentCol));
						float pxStartY = toScene(ud.absRow(currentRow));
						float pxFinishX = toScene(ud.absCol(tileCol));
						float pxFinishY = toScene(ud.absRow(tileRow));
						modComposerArray.add(new MoveModifier(modifierDuration, pxStartX, pxFinishX, pxStartY, pxFinishY));

						currentCol = tile.column; //update current
						currentRow = tile.row; //update current
					}


					// Only the first part carries the listener, so the callback fires once per
					// move, not once per part.
					if(ix==0) // add listener for only the first part
						s.registerEntityModifier(new SequenceEntityModifier(iEntityModifierListener, modComposerArray.toArray(new MoveModifier[0])));
					else
						s.registerEntityModifier(new SequenceEntityModifier(modComposerArray.toArray(new MoveModifier[0])));

					ix++;
				}
			}

			public void setZIndex(Ui ui, int newZIndex)
			{
				// Only the layers that actually hold one of this unit's parts are re-sorted.
				boolean needSortOverlaps = false;
				boolean needSortUnits = false;

				int ix = 0;
				for (AnimatedSprite s : spriteslist)
				{
					s.setZIndex(newZIndex);

					UiUnitMultiTiled.ImagePart ipart = imagePartList.get(ix);
					if(ipart.layer== PreparedSprites.ETargetedLayers.OVERLAPS)
					{
						needSortOverlaps =true;
					}
					else
					{
						needSortUnits =true;
					}

					ix++;
				}

				try {
					if (needSortOverlaps)
					{
						ui.layerOverlaps.sortChildren();
					}
					if (needSortUnits)
						ui.layerUnits.sortChildren();
				}
				catch(Exception e)
				{}
			}

		}

		public static class SoundDefinition
		{
			public SoundPacks[] soundPacks;

			public SoundDefinition build()
			{return this;}
		}

		public static class SoundPacks
		{
			public String packName;
			/**
			 * Gson skips transient fields, so this ID is not taken from the definition data.
			 */
			transient int soundPackId;
			public ESoundEvents soundEvent;

			public SoundPacks build()
			{return this;}
		}

		public static class ArrowSpriteDefinition
		{
			public ArrowSprite[] arrowSprites;

			public ArrowSpriteDefinition build()
			{return this;}
		}


		public static class ArrowSprite
		{
			public String spriteName;
			/**
			 * Gson skips transient fields, so this ID is not taken from the definition data.
			 */
			transient int spriteId;
			public EUnitSpriteFeatureTypes arrowType;

			public ArrowSprite build()
			{
				return this;
			}
		}

		public enum EUnitSpriteFeatureTypes
		{
			ATTACK_ARROW,
			ATTACK_FIREBURN,
			CONVERT,MEND, HEAL, EXPLOSION;
		}

		public enum EBuildingHackType
		{
			Carrier1x1,
			NoCarry1x1,
			Carrier3x3
			;
		}

		public enum ESoundEvents
		{
			UNIT_SELECTED,
			UNIT_AFFIRM_MOVE,
			UNIT_ATTACK,
			UNIT_MEND_BUILD,
			UNIT_HEAL,
			UNIT_CONVERT,
			UNIT_DAMAGE,
			GLOBAL_TC_OCCUPY,
			GLOBAL_HUD_BUTTON_PRESS,
			GLOBAL_HUD_BUTTON_SHOP_PRESS,
			GLOBAL_WAYPOINT_SET
		}

		public ArrowSpriteDefinition getUnitDefinitionArrow()
		{
			UnitDefinition ud = getUnitDefinitionWithCosmetics(this.unit);
			// If the cosmetic definition has no arrow sprites, the unit's default definition is
			// used instead.
			return (ud.arrowSpriteDefinition!=null)?ud.arrowSpriteDefinition:
					// left parameter has not definition, set to default
					Ui.getUnitDefinitionDefault(this.unit).arrowSpriteDefinition;
		}

		public SoundDefinition getUnitDefinitionSound()
		{
			UnitDefinition ud = getUnitDefinitionWithCosmetics(this.unit);
			// If the cosmetic definition has no sounds, the unit's default definition is used
			// instead.
			return (ud.soundDefinition!=null)?ud.soundDefinition:
					// left parameter has not definition, set to default
					Ui.getUnitDefinitionDefault(this.unit).soundDefinition;

		}

		/**
		 * Flipping is relative to the image's own direction. With a default of RIGHT, asking for
		 * LEFT gives true. A NOFLIP image never flips.
		 */
		public boolean needFlipToFaceThisWay(Unit.EFacingDirection facingDirection)
		{
			Unit.EFacingDirection defaultDir = Ui.getUnitDefaultFaceDirection(unit);

			if(defaultDir == Unit.EFacingDirection.NOFLIP) return false;
			if(facingDirection!=defaultDir) return true;
			return false;
		}

		public boolean needOccupacyDisplay()
		{
			return unit.needOccupacyDisplay();
		}

		/**
		 * Returns 0 when the unit type has no definition or no sprite of this feature type.
		 */
		public int getFeatureSpriteID(EUnitSpriteFeatureTypes spriteType)
		{
			if(isUnitDefinitionExists(unit.type))
			{
				ArrowSpriteDefinition arD = getUnitDefinitionArrow();

				if(arD!=null)
				{
					for(ArrowSprite i:arD.arrowSprites)
						if(i.arrowType ==spriteType)
							return i.spriteId;
				}
			}
			return 0;
		}

		public PreparedSprites.PreparedSpriteHolder getFeatureSprite(EUnitSpriteFeatureTypes spriteType)
		{
			int id = getFeatureSpriteID(spriteType);
			// An ID of 0 or less means the unit has no such feature sprite.
			return (id > 0) ? PreparedSprites.getHolder(id) : null;
		}

		public Unit getNewUnitInstance(WorldMap to)
		{
			return null;
		}



		/**
		 * Returns null, not an ID, when no sound pack is defined for this event.
		 */
		public Integer getSoundPack(ESoundEvents event)
		{
			if(isUnitDefinitionExists(unit.type))
			{
				SoundDefinition sD = getUnitDefinitionSound();

				if(sD!=null)
				{
					for(SoundPacks i:sD.soundPacks)
						if(i.soundEvent==event)
							return i.soundPackId;
				}
			}
			return null;
		}
	}

	public static class HpPercentIndicatorColoringAndSize
	{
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
	
	class SpriteInfo
	{
		AnimatedSprite actSprite;
			PreparedSprites.PreparedSpriteHolder actSpriteHolder;
			UiUnit.Sprites actSpriteUnit = null;
			boolean oldVisibility = false;
			PreparedSprites.PreparedSpriteHolder anySpriteHolder = null;
			PreparedSprites.PreparedSpriteHolder animSpot = null;
	}
	
	public Entity layerUnits;
	public Entity layerOverlaps;


	@Override
	public void showUiUnitWhichIsAttackedInATownCenter(Unit attacker) {

	}
}
