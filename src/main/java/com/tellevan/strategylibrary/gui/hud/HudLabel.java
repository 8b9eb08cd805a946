/*
 * Draws the player statistics label as an AnimatedSprite with three Text children and three decor
 * Sprites. Each child is placed by a layout definition looked up by id, and its position is
 * relative to the label. updateTexts shows nothing until createLabelTexts has created the texts,
 * because it returns while txPop is null or no player is observed.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Player;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.region.ITiledTextureRegion;

/**
 * The HUD label with the player's population, factory and castle counts.
 */
public class HudLabel extends AnimatedSprite {
	final GameForm gameForm;
	Text txFactory, txCastle, txPop;

	public HudLabel(float pX, float pY, ITiledTextureRegion textureRegion, GameForm gameForm) {
		super(pX, pY, textureRegion, gameForm.getVertexBufferObjectManager());
		this.gameForm = gameForm;
	}

	public void createLabelTexts() {
		txFactory = createText("TX_DECOR_FACTORY");
		txCastle = createText("TX_DECOR_CASTLE");
		txPop = createText("TX_DECOR_POP");
		updateTexts();
	}

	Text createText(String idString) {
		TextDefinition def = gameForm.layoutManager.getTextDef(idString);
		Text tx = new Text(def.x, def.y, gameForm.mFont, "", gameForm.getVertexBufferObjectManager());
		// A scale centre of 0,0 keeps the top-left corner at the defined x and y while scaling.
		tx.setScaleCenter(0, 0);
		tx.setScale(def.scale);
		// Converts the 0–255 channels of the colour int to 0–1 floats (for example, red 255 gives
		// 1f); alpha is not used.
		tx.setColor(android.graphics.Color.red(def.color) / 255f, android.graphics.Color.green(def.color) / 255f, android.graphics.Color.blue(def.color) / 255f);
		attachChild(tx);
		return tx;
	}

	public void createDecorImages() {
		for (String idString : new String[] { "TEXTURE_HUD_LABEL_DECOR_FACTORY", "TEXTURE_HUD_LABEL_DECOR_CASTLE", "TEXTURE_HUD_LABEL_DECOR_POP" }) {
			ImageDefinition def = gameForm.layoutManager.getImgDef(idString);
			Sprite img = new Sprite(def.x, def.y, def.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null), gameForm.getVertexBufferObjectManager());
			// A scale of 0 leaves the sprite at its texture size.
			if (def.scale != 0) img.setScale(def.scale);
			attachChild(img);
		}
	}

	/**
	 * Factories of the allowed ones, castles (town centres) and population of the limit of the
	 * observing player.
	 */
	public void updateTexts() {
		Player p = gameForm.game.turnHandler.currentObservingPlayer;
		if (p == null || txPop == null) return;
		Player.BuildingsStats stats = p.countBuildings(0);
		// Shown as built/allowed, for example "2/5".
		txFactory.setText(stats.factories + "/" + stats.totalBuildableFactories);
		txCastle.setText(String.valueOf(stats.TCs));
		txPop.setText(p.getUnitCountForPopLimit(p.map) + "/" + gameForm.game.maxPop);
	}
}
