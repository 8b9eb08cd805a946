/*
 * Keeps a static registry of sprite holders keyed by integer sprite ID. Each holder ties a sprite
 * ID to a PreparedTextures texture ID, a target layer, an extra rotation and optional string IDs.
 * Sprites are registered with the add overloads, looked up by number with get or getHolder or by
 * string with translateSpriteIDString, and animated with the frame durations and loop counts read
 * from the texture holder. A holder's AnimatedSprite must be assigned before animating, since add
 * leaves it null.
 */
package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

import org.andengine.entity.sprite.AnimatedSprite;

public class PreparedSprites
{
	public static int AUTO_INCREMENT_START_FROM = 100000;
	/**
	 * Initialised from the start value when the class loads, so the first nextID call returns
	 * 100001; changing AUTO_INCREMENT_START_FROM afterwards does not move the counter.
	 */
	public static int lastAutoIncrementValue = AUTO_INCREMENT_START_FROM;
	public static int nextID()
	{
		return ++lastAutoIncrementValue;
	}
	
	public enum ETargetedLayers
	{
		TERRAIN,
		TERRAIN_DECOR,
		CARRIERS,
		CARRIERS_THAT_CANMOVE,
		UNITS,
		OVERLAPS,
		HIGHLIGHT,
		VISIBILITY,
		WAYPOINT
	}

	public static class PreparedSpriteHolder
	{
		public int id;
		public String idString;
		public int textureID;
		public AnimatedSprite sprite;
		public ETargetedLayers onLayer;
		public float addRotation;
		public String postAnimIdString;
	
		public boolean needsRotation(){return this.addRotation != 0f;};
		/**
		 * Both texture lookups run before the frame check, which throws for a sprite with one tile
		 * or fewer. The sprite then plays with the frame duration at frameIndex for the loop count
		 * at loopIndex.
		 */
		public void animate(int frameIndex, int loopIndex, AnimatedSprite.IAnimationListener animationListener)
		{
			PreparedTextures.PreparedTextureHolder texture = PreparedTextures.getHolder(this.textureID);
			int duration = texture.getAnimFrameDuration(frameIndex);
			int loopCount = texture.getAnimLoopCount(loopIndex);
			if (this.sprite.getTileCount() <= 1)
				throw new RuntimeException("Animation has not enough frames to animate: "+this.textureID);
			this.sprite.animate(duration, loopCount, animationListener);
		}
		public void animate(int frameIndex, boolean loop)
		{
			PreparedTextures.PreparedTextureHolder texture = PreparedTextures.getHolder(this.textureID);
			int duration = texture.getAnimFrameDuration(frameIndex);
			// A texture with a loop count always uses loop index 0 and no listener, so the loop
			// argument is ignored in that case.
			if (texture.hasAnimLoopCount())
			{
				animate(frameIndex, 0, null);
			}
			else
				this.sprite.animate(duration, loop);
		}
		public boolean isAnimated(){return this.sprite.getTileCount() > 1;}
	
		public PreparedSpriteHolder(int id, String idString, int textureID, ETargetedLayers onLayer)
		{
			this(id, idString, textureID, onLayer, 0f, null);
		}
		public PreparedSpriteHolder(int id, String idString, int textureID, ETargetedLayers onLayer, float addRotation, String postAnimIdString)
		{
			this.idString = idString;
			this.id = id;
			this.textureID = textureID;
			this.onLayer = onLayer;
			this.addRotation = addRotation;
			this.postAnimIdString = postAnimIdString;
		}
		public Integer getSoundPack()
		{
			return PreparedTextures.getHolder(textureID).getSoundPack();
		}
	}

	public static void animateSpriteOfTexture(AnimatedSprite sprite, int textureID, int tileIndex)
	{
		PreparedTextures.PreparedTextureHolder phholder = PreparedTextures.getHolder(textureID);
		int duration = phholder.getAnimFrameDuration(tileIndex);
	
		// With a loop count, the first loop count (index 0) bounds the animation; without one, the
		// sprite repeats endlessly.
		if (phholder.hasAnimLoopCount())
		{
			int loopIndex = 0;
			int loopCount = phholder.getAnimLoopCount(loopIndex);
			sprite.animate(duration, loopCount, null);
		}
		else
			sprite.animate(duration); //continuously animate by default
	}
		
	public static SparseArrayToGson<PreparedSpriteHolder> sprites = new SparseArrayToGson<PreparedSpriteHolder>();

	public static void add(int spriteID, int textureID, ETargetedLayers onLayer)
	{
		add(spriteID, textureID, onLayer, 0f);
	}
	public static void add(int spriteID, String idString, int textureID, ETargetedLayers onLayer, float addRotation)
	{
		// Registration is first-wins: an ID already present is left unchanged, so re-adding it
		// with another texture or layer has no effect.
		if (sprites.get(spriteID) == null)
		{
			sprites.append(spriteID, new PreparedSpriteHolder(spriteID, idString, textureID, onLayer, addRotation, null));
		}
	}
	public static void add(int spriteID, int textureID, ETargetedLayers onLayer, float addRotation)
	{
		add(spriteID, null, textureID, onLayer, addRotation, null);
	}
	public static void add(int spriteID, String idString, int textureID, ETargetedLayers onLayer, float addRotation, String postAnimIdString)
	{
		if (sprites.get(spriteID) == null)
		{
			sprites.append(spriteID, new PreparedSpriteHolder(spriteID, idString, textureID, onLayer, addRotation, postAnimIdString));
		}
	}
	public static AnimatedSprite get(int spriteID)
	{
		return sprites.get(spriteID).sprite;
	}
	public static PreparedSpriteHolder getHolder(int spriteID)
	{
		return sprites.get(spriteID);
	}
	public static void loadSystemValues()
	{
		// Registers the message-spot sprite on the HIGHLIGHT layer under the negative ID -100,
		// outside the range that nextID hands out.
		add(SPRITE_MESSAGE_SPOT,
			PreparedTextures.TEXTURE_MESSAGE_SPOT,
			ETargetedLayers.HIGHLIGHT);
	}
	public static int SPRITE_MESSAGE_SPOT = -100;
	public static int translateSpriteIDString(String spriteIDString)
	{
		// Linear search over every holder, comparing idString with ZTSPacket.cmpString. It returns
		// the numeric ID of the first match, or -1 when nothing matches.
		int result = -1;
		if (sprites != null)
		for (int i=0; i < sprites.size(); i++)
		{
			PreparedSpriteHolder holder = sprites.valueAt(i);
			if (ZTSPacket.cmpString(holder.idString, spriteIDString))
			{
				result = holder.id;
				break;
			}
		}
		return result;
	}
}
