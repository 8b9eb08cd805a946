package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.GameForm;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

/**
 * The HUD label with the player's population, factory and castle counts.
 */
public class HudLabel extends AnimatedSprite {
	final GameForm gameForm;

	public HudLabel(float pX, float pY, ITiledTextureRegion textureRegion, GameForm gameForm) {
		super(pX, pY, textureRegion, gameForm.getVertexBufferObjectManager());
		this.gameForm = gameForm;
	}

	public void createLabelTexts() {
		throw new UnsupportedOperationException("game");
	}

	public void createDecorImages() {
		throw new UnsupportedOperationException("game");
	}

	public void updateTexts() {
		throw new UnsupportedOperationException("game");
	}
}
