/*
 * Shows a semi-transparent callout above a factory with a picture of what it is building (or an
 * idle-factory picture) and a turns-left digit. HpIndicator.update calls
 * isNeedToShowProductionCallout, which creates this indicator the first time it is needed. It then
 * calls updateProductionIndicatorInEngine under the engine lock, which rebuilds the sprites only
 * when the build type or the rounded turns left differ from what is shown, and sets visibility.
 * The content and turns-left sprites are children of the callout, so moving or hiding the callout
 * moves or hides them too.
 */
package com.tellevan.strategylibrary.gfx;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Ui.UiUnit.UiUnitMultiTiled;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class ProductionIndicator {

    AnimatedSprite callout;
    AnimatedSprite calloutContent;
    AnimatedSprite turnsleft;
    private final Ui ui;
    private final HpIndicator hpIndicator;
    /**
     * Unit type whose picture is shown, null while the factory is idle.
     */
    Integer currentSpriteUnitType;
    /**
     * Rounded turns left that the digit shows, null when not producing; written by
     * getProductionTurnsLeftTexture.
     */
    Integer currentTurnsLeftShowing;

    public ProductionIndicator(HpIndicator hpIndicator, UiUnit uiUnit, Ui ui) {
        this.hpIndicator = hpIndicator;
        this.ui = ui;
        makeSprite(uiUnit);
    }

    public static void refreshProductionHighlights(final GameForm mf) {
        // Asks Ui to refresh the status indicators of each unit returned for the current player.
        for (Unit unit : mf.game.mWorldMap.getAllPlayerUnits(mf.game.turnHandler.getCurrentPlayer(), 3)) {
            mf.ui.updateUiUnitStatusIndicators(unit, null, false);
        }
    }

    private void makeSprite(UiUnit uiUnit) {
        Integer nextbuild = getCurrentBuildType(uiUnit);
        GameForm mf = hpIndicator.ui.getMf();

        TiledTextureRegion productionTexture = getProductionTexture(uiUnit, nextbuild);
        // Called before the old sprites are detached; it also records currentTurnsLeftShowing for
        // later comparison.
        TiledTextureRegion productionTurnsLeftTexture = getProductionTurnsLeftTexture(mf, uiUnit);
        // On a rebuild, the old callout and its two children are detached. On the first build
        // calloutContent is null, so nothing is detached.
        if (calloutContent != null) {
            uiUnit.sprites.detachIndicator(mf, callout);
            mf.detachAnything(calloutContent);
            mf.detachAnything(turnsleft);
        }

        callout = new AnimatedSprite(0f, 0f, PreparedTextures.get(mf, mf.getTextureManager(), 
                PreparedTextures.TEXTURE_INDICATOR_PRODUCTION_CALLOUT), 
                mf.getVertexBufferObjectManager());
        callout.setAlpha(0.6f);
        callout.setCullingEnabled(true);

        // With 64-pixel tiles, a 64-wide unit picture takes the tile-sized path and a 32-wide one
        // is scaled and centred.
        if (productionTexture.getWidth() >= Defines.MAP_TILE_PIXELS) {
            makeSpriteTileSizedProduction(mf, productionTexture);
        } else {
            makeSpriteNonTileSizedProduction(mf, productionTexture);
        }
        // Places the digit near the bottom-right corner, e.g. callout width 48 and digit width 10
        // give x = 36.
        turnsleft = new AnimatedSprite((float) (callout.getWidth() - productionTurnsLeftTexture.getWidth() * 1.2f), 
                callout.getHeight() - productionTurnsLeftTexture.getHeight() * 1.5f, 
                productionTurnsLeftTexture, mf.getVertexBufferObjectManager());
        // The digit is hidden while the factory builds nothing.
        turnsleft.setVisible(nextbuild == null ? false : true);

        this.currentSpriteUnitType = nextbuild;
        attachIndicators();
        setPosition();

    }

    private void makeSpriteTileSizedProduction(GameForm mf, TiledTextureRegion texture) {
        // tile sized build - fill the box with picture basically
        int heightAdjust = Math.round(Defines.MAP_TILE_PIXELS / 9) * -1;
        calloutContent = new AnimatedSprite(0, heightAdjust, texture, mf.getVertexBufferObjectManager());
        calloutContent.setScale(0.6f);
        calloutContent.setCullingEnabled(true);
    }
    
    private void makeSpriteNonTileSizedProduction(GameForm mf, TiledTextureRegion texture) {
        float size = texture.getWidth() > texture.getHeight() ? texture.getWidth() : texture.getHeight();

        // Scales the longer side to 0.6 of a tile and centres it in the callout: 40x20 on a
        // 64-pixel tile gives scale 0.96, about 38x19.
        float scale = ((float) Defines.MAP_TILE_PIXELS / size) * 0.6f;
        float yForCallout = callout.getHeight() / 2 - scale * texture.getHeight() / 2;
        float xForCallout = callout.getWidth() / 2 - scale * texture.getWidth() / 2;

        calloutContent = new AnimatedSprite(xForCallout, yForCallout, texture, mf.getVertexBufferObjectManager());

        calloutContent.setScale(scale);
        calloutContent.setCullingEnabled(true);
    }
    

    private TiledTextureRegion getProductionTurnsLeftTexture(GameForm mf, UiUnit uiUnit) {
        String texturID = null;
        if (uiUnit.unit.isProducingCurrently()) {
            currentTurnsLeftShowing = uiUnit.unit.currentlyBuilding.getTurnsLeftRounded();
            // 1 to 9 map to a per-digit texture (3 gives TEXTURE_TURNSLEFT3); 0, negatives and 10
            // or more use the MORE texture.
            if (currentTurnsLeftShowing > 0 && currentTurnsLeftShowing < 10) {
                texturID = "TEXTURE_TURNSLEFT" + currentTurnsLeftShowing;
            } else {
                texturID = "TEXTURE_TURNSLEFT_MORE";
            }
        } else {
            currentTurnsLeftShowing = null;
            texturID = "TEXTURE_TURNSLEFT_MORE";
        }
        return PreparedTextures.get(mf, mf.getTextureManager(), PreparedTextures.translateTextureIDString(texturID));
    }
    
    private TiledTextureRegion getProductionTexture(UiUnit uiUnit, Integer nextbuild) {
        TiledTextureRegion result;
        GameForm mf = hpIndicator.ui.getMf();
        if (nextbuild == null) {
            result = PreparedTextures.get(mf, mf.getTextureManager(),
                    		PreparedTextures.TEXTURE_INDICATOR_LAZY_FACTORY);
        } else {
            Unit sample = UnitSamples.getSample(nextbuild);
            UiUnitMultiTiled imgData = Ui.getImgData(sample);
            // Without multi-tile image data, the picture is drawn in the owner's colour. Any
            // exception falls back to the waypoint texture, so the callout still has content.
            if (imgData == null) {
                try {
                    result = BitmapHandler.getColoredImgTexture(mf.getTextureManager(), 
                            sample, uiUnit.unit.getPlayer().getColor());
                } catch (Exception e) {
                    result = PreparedTextures.get(mf, mf.getTextureManager(), 
                            PreparedTextures.TEXTURE_INDICATOR_WAYPOINT);
                }
            } else {
                result = PreparedTextures.get(mf, mf.getTextureManager(), 
                		imgData.getBottomImagePart().getPreparedTextureID());
            }
        }
        return result;
    }

    private Integer getCurrentBuildType(UiUnit uiUnit) {
        Integer nextbuild = null;
        if (uiUnit.unit.isProducingCurrently()) {
            nextbuild = uiUnit.unit.currentlyBuilding.getCreateUnitType();
        } else {
            nextbuild = null;
        }
        return nextbuild;
    }

    public void attachIndicators() {
        // Only the callout goes on the waypoint layer; content and digit are its children.
        ui.layerWayPoint.attachChild(callout);
        callout.attachChild(calloutContent);
        callout.attachChild(turnsleft);
    }

    public void destroy() {
        // Detaching the callout takes its child sprites with it.
        ui.getMf().detachAnything(callout);
    }

    public void updateImageIfNeeded(UiUnit uiUnit) {
        Integer currentType = getCurrentBuildType(uiUnit);
        // Rebuilds when the build type changed, or when something is being built and its rounded
        // turns left differ from the digit shown. Example: same type and turns going from 3 to 2
        // trigger a rebuild; an idle factory that stays idle does not.
        if(!ZTSPacket.nullSafeEquals(currentType, currentSpriteUnitType) || (currentType != null && !ZTSPacket.nullSafeEquals(uiUnit.unit.currentlyBuilding.getTurnsLeftRounded(), currentTurnsLeftShowing))) {
            makeSprite(uiUnit);
        }
    }

    public void setPosition() {
        if(callout != null && hpIndicator.uiUnit != null && hpIndicator.uiUnit.sprites != null) {
	        // Offset from the unit's bottom sprite, e.g. 21 px right and 32 px up for 64-pixel
	        // tiles.
	        callout.setPosition(hpIndicator.uiUnit.sprites.getBottomSprite().getX() 
	                + Math.round(Defines.MAP_TILE_PIXELS / 3),
	                hpIndicator.uiUnit.sprites.getBottomSprite().getY() 
	                + Math.round(Defines.MAP_TILE_PIXELS / 2) * -1);
        }
    }

    public void setVisible(boolean v) {
        callout.setVisible(v);
        
    }
    
    public static boolean isNeedToShowProductionCallout(UiUnit uiUnit, HpIndicator hpIndicator) {
        boolean need = false;
        Ui ui = hpIndicator.ui;
        // Map edit mode never shows callouts.
        if(ui.isMapEditMode()) {
            return false;
        }
        final Unit unit = uiUnit.unit;
        // Outside debug mode, only a finished factory of the current player is shown, while the
        // observing player is playing.
        if(unit.isFactory() && (Defines.DEV_DEBUG || (ui.getGame().turnHandler.isCurrentObservingPlayerPlaying()
                && ui.getGame().turnHandler.currentPlayer == unit.getPlayer() && !unit.isUnderConstruction))) {
            // lazy factories always show it, others only when the production highlight is on
            boolean lazy = unit.isLazyFactory();
            if((lazy || unit.isCurrentlyBuilding())) {
                // A lazy factory always needs it; a building factory needs it only when the
                // production indicator is on and the highlight includes a factory.
                need = lazy || (ui.isNeedProductionIndicator() && ui.getHighLight().isHasFactoryInHighlight());
				// Created once; later calls where it is not needed only hide it and never destroy
				// it.
				if(need && hpIndicator.productionIndicator == null) {
					hpIndicator.productionIndicator = new ProductionIndicator(hpIndicator, uiUnit, ui);
				}
            }
        }
        return need;
    }

    public static void updateProductionIndicatorInEngine(HpIndicator hpIndicator, boolean need) {
        if(hpIndicator.productionIndicator != null) {
            if(need) {
                hpIndicator.productionIndicator.updateImageIfNeeded(hpIndicator.uiUnit);
            }
            // Visibility is set on every call, so a callout that is no longer needed is hidden and
            // kept for reuse.
            hpIndicator.productionIndicator.setVisible(need);
        }
    }
    

}
