package com.tellevan.strategylibrary;

import org.andengine.entity.primitive.Rectangle;

/**
 * The progress bar on the HUD (loading and the AI's turn): a bar across the screen whose width
 * shows currentProgress percent, at the bottom or in the centre.
 */
public class ProgressBarManager {

	static final float BAR_HEIGHT = 6;

	GameForm gameForm;
	Rectangle bar;
	Ui.EPositioning positioning = Ui.EPositioning.BOTTOM;
	public int currentProgress = 0;

	public ProgressBarManager(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	public void addProgress(int progress) {
		currentProgress = Math.min(100, currentProgress + progress);
		refresh();
	}

	public void changePosition(Ui.EPositioning positioning) {
		this.positioning = positioning;
	}

	public void refresh() {
		if (bar == null) {
			bar = new Rectangle(0, 0, 0, BAR_HEIGHT, gameForm.getVertexBufferObjectManager());
			bar.setColor(0.2f, 0.8f, 0.2f);
			gameForm.hudContent.attachChild(bar);
		}
		float y = positioning == Ui.EPositioning.BOTTOM ? GameForm.CAMERA_HEIGHT - BAR_HEIGHT : (GameForm.CAMERA_HEIGHT - BAR_HEIGHT) / 2;
		bar.setPosition(0, y);
		bar.setWidth(GameForm.CAMERA_WIDTH * currentProgress / 100f);
		bar.setVisible(currentProgress > 0);
	}

	public void release() {
		currentProgress = 0;
		if (bar != null) {
			bar.detachSelf();
			bar = null;
		}
	}
}
