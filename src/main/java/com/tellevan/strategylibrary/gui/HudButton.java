package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.Entity;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/** Button shown on the HUD. Without its own background it uses the empty button texture
 *  as background and shows the given texture as content on top of it. */
public class HudButton extends AnimatedSprite {
	 
	AnimatedSprite overText;
	/** Content image attached on top of the button background. */
	public AnimatedSprite overTexture;
	public boolean enablePress = true;
	private Ui ui;	
	HUD hud;
	Entity hudContent;
	/** Reference to VertexBufferObjectManager of this game. */
	VertexBufferObjectManager vertexBufferObjectManager;
	/** ButtonDefinition used to create this object. */
	public ButtonDefinition bd;
	public GameForm gameForm;
	/** Button scale at creation; used in animations. */
	float scaleSave;
	
	/** Creates the button, attaches it to the HUD content and registers it in the Ui button list.
	 * @param ui  reference to user interface object
	 * @param pX  x position
	 * @param pY  y position 
	 * @param pTextureRegion  texture of the button, or of its content when noBackground is set
	 * @param vertexBufferObjectManager  Get a reference from BaseGameActivity with getVertexBufferObjectManager() method.
	 * @param noBackground if true, the empty button texture is used as background and pTextureRegion is shown on top of it
	 * @param bd  definition of the button, may be null */
	public HudButton(Ui ui, GameForm gameForm, float pX, float pY, ITiledTextureRegion pTextureRegion, VertexBufferObjectManager vertexBufferObjectManager,
			boolean noBackground, ButtonDefinition bd) {
		// With noBackground the sprite itself draws the empty button texture, and pTextureRegion
		// is attached later as overTexture.
		super(pX, pY, noBackground ? gameForm.layoutManager.buttons.emptyButton.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null) : pTextureRegion, vertexBufferObjectManager);
		this.ui = ui;		
		this.hud = gameForm.hud;
		this.hudContent = gameForm.hudContent;
		this.vertexBufferObjectManager = vertexBufferObjectManager;
		this.bd = bd;
		this.gameForm = gameForm;

		// Scaling around the top-left corner keeps that corner at pX, pY, so the press animation
		// shrinks toward it.
		setScaleCenter(0, 0);
		float ds = gameForm.layoutManager.buttons.buttonAlign.buttonScale;
		// Only a button that draws pTextureRegion itself takes the definition scale; a
		// noBackground button keeps the layout scale.
		if (!noBackground && bd!=null && bd.hasButtonScale()) ds = bd.getButtonScale();
		setScale(ds);
		scaleSave = ds;		// save for animations

		// The engine lock keeps the update thread from walking the children while one is being
		// attached.
		Engine.EngineLock bb = ui.getMf().getEngineCustom().getEngineLock();
		bb.lock();
		hudContent.attachChild(this);
		bb.unlock();
		// Runs after ui is assigned, because setOverTexture takes the engine lock through it; the
		// content is sized from this button's unscaled height.
		if (noBackground)  setOverTexture(pTextureRegion, bd);
		setVisible(true);
		// The list is created on first use, and every new button is appended with no duplicate
		// check.
		if (ui.allHudButtons == null)  ui.allHudButtons = new ArrayList<HudButton>();
		ui.allHudButtons.add(this);
	}

	
	public HudButton(Ui ui, GameForm gameForm, ButtonDefinition bd) {
		this(ui, gameForm, bd.x,  bd.y, bd.loadedTexture, gameForm.getVertexBufferObjectManager(), !bd.hasBackground, bd);
		this.gameForm = gameForm;
	}


	public void onHudButtonPressed(boolean isText, boolean isIcon) {
		if (isIcon)  Sounds.playGlobalSound(gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_SHOP_PRESS);
		else Sounds.playGlobalSound(gameForm, Ui.UiUnit.ESoundEvents.GLOBAL_HUD_BUTTON_PRESS);
		float w = getWidth();	float h = getHeight();
		// animation scale to 0.95 and back
		ScaleModifier scaler = new ScaleModifier(0.1f, scaleSave, scaleSave*0.95f);
		ScaleModifier scaler2 = new ScaleModifier(0.2f, scaleSave*0.95f, scaleSave);
		
		registerEntityModifier(new SequenceEntityModifier(scaler, scaler2 ));
	}
			
			
	@Override
	public void setColor(float pRed, float pGreen, float pBlue){
		// Tints the content image too, so both layers change color together.
		if (overTexture!= null) overTexture.setColor(pRed, pGreen, pBlue);
		 super.setColor( pRed,  pGreen,  pBlue);
	}
	
	public void setOverText(String text) {
	}
	
	public void setOverTexture(ITiledTextureRegion textureReg, ButtonDefinition bd) {		
		if (overTexture == null) {		
			overTexture = new AnimatedSprite(0 , 0, textureReg, vertexBufferObjectManager);
			Engine.EngineLock bb = ui.getMf().getEngineCustom().getEngineLock();  /// LOCK
			bb.lock();
			this.attachChild(overTexture);			
			bb.unlock();
		} else {
			overTexture.setTextureRegion(textureReg);
		}
		// The content is fitted inside the button's unscaled height, minus b above and below. A
		// height of 64 gives b 8, so content 96 px tall gets s = contentScaleModifier * 48/96.
		int b = Math.round( getHeight()/8f); // margin above and below the content
		Engine.EngineLock bb = ui.getMf().getEngineCustom().getEngineLock();  /// LOCK
		bb.lock();
		overTexture.setScaleCenter(0, 0);
		float s  = ui.getMf().layoutManager.buttons.buttonAlign.contentScaleModifier * ((float)(getHeight()  - b*2)/ (float)overTexture.getHeight()   );
		int pw = ui.getMf().layoutManager.buttons.buttonAlign.contentPadding;
		// allow button definition override
		if (bd != null) {
			// A definition value replaces the computed scale instead of multiplying it.
			if (bd.hasContentScale()) s = bd.getContentScale();
			if (bd.hasContentPadding()) pw = bd.getContentPadding();
		}
		overTexture.setScale( s);
		float dx = pw;
		if (overTexture.getHeight() > overTexture.getWidth()) { // taller than wide: shift to center horizontally
			// Centers content that is taller than wide within a square of its scaled height.
			// Content 64 wide and 96 tall at s 0.5 shifts right by 8 px.
			dx +=  (overTexture.getHeight()  - overTexture.getWidth())  *s/2f; 
		}
		overTexture.setPosition( dx, pw);
		// A null region hides the content sprite but leaves it attached.
		overTexture.setVisible(textureReg!= null);
		bb.unlock();	
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// Without ui or an engine only the visibility flag changes, and the touch area is left as
		// it is.
		if(ui != null && ui.getMf() != null && ui.getMf().getEngine() != null ){									
			Engine.EngineLock bb = ui.getMf().getEngineCustom().getEngineLock();
			bb.lock();
			if (visible) {		
				// The contains checks keep the button registered as a touch area at most once.
				if  (!hud.getTouchAreas().contains(this)) 				hud.registerTouchArea(this); 
			}else {
				if (hud.getTouchAreas().contains(this))	hud.unregisterTouchArea(this);
			}
			bb.unlock();
		}
	} 

	/**
	 * Disconnect from HUD, entities and handlers to ready for garbage collector  */
	public void unHookBeforeDestroy() {
		Engine.EngineLock bb = ui.getMf().getEngineCustom().getEngineLock();
		bb.lock();
		if (hud.getTouchAreas().contains(this)) hud.unregisterTouchArea(this);

		bb.unlock();
		ui.getMf().detachAnything( this);
	}

}
