package com.tellevan.strategylibrary.gui.spottext;

import android.graphics.Color;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gui.hud.TextDefinition;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.text.Text;
import org.andengine.util.modifier.IModifier;

/**
 * Short texts and debug lines shown for a while over the map or on the HUD, placed by the
 * layout's TX_SPOT_* text definitions.
 */
public class SpotTextManager {
	static final float UNIT_TEXT_SECONDS = 1.5f;
	static final float HUD_TEXT_SECONDS = 3f;

	final GameForm gameForm;
	Text abilityText, statusText, frontText;

	public SpotTextManager(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	/**
	 * The description of a weapon or ability, right-aligned above the bottom HUD bar.
	 */
	public void showTextForAbilities(String text) {
		abilityText = showHudText(abilityText, "TX_SPOT_ABILITY_DESC", text, 1f, HUD_TEXT_SECONDS);
	}

	public void showTextForUnits(IMapUiConnector.ETextType ttype, String text, Unit unit) {
		showTextForUnits(ttype, text, unit, UNIT_TEXT_SECONDS);
	}

	public void showTextForUnits(IMapUiConnector.ETextType ttype, String text, Unit unit, float seconds) {
		showTextForLocation(ttype, text, unit.getSafeLocation(), seconds);
	}

	/**
	 * A text over the tile that fades out; its offset, size and colour come from the text
	 * definition of its type.
	 */
	public void showTextForLocation(IMapUiConnector.ETextType ttype, String text, WorldMap.TileLocation loc, float seconds) {
		if (text == null) text = ttype == IMapUiConnector.ETextType.MISS ? Lang.getString(R.string.spot_text_miss) : "";
		TextDefinition def = gameForm.layoutManager.getTextDef("TX_SPOT_TEXT_" + ttype.name());
		Text tx = createText(def, text);
		tx.setPosition(Ui.toScene(loc.column) + def.x, Ui.toScene(loc.row) + def.y);
		showFading(gameForm.ui.layerOverlaps, tx, seconds);
	}

	/**
	 * Stays on the HUD (bottom right) until the next status replaces it.
	 */
	public void showTextForPlayerEmulationStatus(String text) {
		statusText = showHudText(statusText, "TX_SPOT_MULTIPLAYER_EMULATION_STATUS", text, 1f, 0);
	}

	/**
	 * A large message in the middle of the screen that fades out.
	 */
	public void showTextForPlayerEmulationFrontMessage(String text) {
		frontText = showHudText(frontText, "TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL", text, 0.5f, HUD_TEXT_SECONDS);
	}

	public void showDebugLine(WorldMap.TileLocation from, WorldMap.TileLocation to, float seconds, int color) {
		showDebugLine(Ui.toSceneTileCenter(from.column), Ui.toSceneTileCenter(from.row), Ui.toSceneTileCenter(to.column), Ui.toSceneTileCenter(to.row), 3, seconds, color);
	}

	public void showDebugLine(int x1, int y1, int x2, int y2, int lineWidth, float seconds, int color) {
		Line line = new Line(x1, y1, x2, y2, lineWidth, gameForm.getVertexBufferObjectManager());
		setColor(line, color);
		showFading(gameForm.ui.layerOverlaps, line, seconds);
	}

	/**
	 * Replaces the previous text of the slot; anchor 1 aligns the text's right edge to the
	 * definition's x, 0.5 its centre. With seconds above 0 the text fades out.
	 */
	Text showHudText(Text previous, String idString, String text, float anchor, float seconds) {
		gameForm.detachAnything(previous);
		TextDefinition def = gameForm.layoutManager.getTextDef(idString);
		Text tx = createText(def, text);
		tx.setPosition(def.x - tx.getWidth() * def.scale * anchor, def.y);
		if (seconds > 0) showFading(gameForm.hudContent, tx, seconds);
		else attach(gameForm.hudContent, tx);
		return tx;
	}

	Text createText(TextDefinition def, String text) {
		Text tx = new Text(0, 0, gameForm.mFont, text, gameForm.getVertexBufferObjectManager());
		tx.setScaleCenter(0, 0);
		tx.setScale(def.scale);
		setColor(tx, def.color);
		return tx;
	}

	void setColor(Shape shape, int color) {
		shape.setColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
	}

	void attach(Entity layer, IEntity entity) {
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		layer.attachChild(entity);
		lock.unlock();
	}

	/**
	 * Fades the entity out over the given seconds and then detaches it on the update thread.
	 */
	void showFading(Entity layer, final IEntity entity, float seconds) {
		entity.registerEntityModifier(new FadeOutModifier(seconds, new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, final IEntity pItem) {
				gameForm.runOnUpdateThread(new Runnable() {
					@Override
					public void run() {
						pItem.detachSelf();
					}
				});
			}
		}));
		attach(layer, entity);
	}
}
