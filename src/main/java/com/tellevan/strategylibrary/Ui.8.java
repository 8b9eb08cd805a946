package com.tellevan.strategylibrary;
import android.graphics.Point;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import org.andengine.engine.Engine;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.util.modifier.IModifier;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

    public HighLight highLight;
    public HighLightPath highLightPath;
    Unit[] unitList;

    /**
     * Set by the start runnable and cleared by the end runnable.
     */
    public boolean isUnitAnimationRunning = false;
    /**
     * Passes run by the AI loop since the last reset, compared against the retry limit.
     */
    int restartedCountAfterFinish = 0;

    /**
     * Pairs a decor sprite with the texture holder whose fade-out time is used when it is removed.
     */
    public class Decor {
        public Decor(AnimatedSprite sprite, PreparedTextures.PreparedTextureHolder textureHolder) {
            this.sprite = sprite;
            this.textureHolder = textureHolder;
        }

        AnimatedSprite sprite;
        PreparedTextures.PreparedTextureHolder textureHolder;
    }

    /**
     * Angle from the unit's tile to the target in degrees, with no sprite offset added; a target
     * directly to the right gives 90.
     */
    public static float getProjectileRotationOLD(UiUnit uiUnitExecutor, int targetRow, int targetCol) {
        float endRotation = (float) Math.toDegrees(Math.atan2((uiUnitExecutor.unit.getSafeColLATER() - targetCol) * -1, uiUnitExecutor.unit.getSafeRowLATER() - targetRow));
        return endRotation;
    }

    public static float getProjectileRotation(UiUnit uiUnitExecutor, int targetRow, int targetCol, PreparedSprites.PreparedSpriteHolder actSpriteHolder) {
        return getProjectileRotation(uiUnitExecutor.unit.getSafeLocation(), new WorldMap.TileLocation(targetRow, targetCol), actSpriteHolder.addRotation);
    }

    /**
     * The rotation offset is in radians, since it is added before the conversion to degrees.
     * Target one row up gives atan2(0, 1) = 0 degrees; one column right gives atan2(1, 0) = 90
     * degrees.
     */
    public static float getProjectileRotation(WorldMap.TileLocation fromLoc, WorldMap.TileLocation toLoc, float addRotation) {
        float endRotation = (float) Math.toDegrees(addRotation + Math.atan2((fromLoc.column - toLoc.column) * -1, fromLoc.row - toLoc.row));
        return endRotation;
    }

    /**
     * Same angle as the plain form, turned by a fixed 135 degrees; a target one row up gives 135.
     */
    public static float getProjectileRotationDefault(UiUnit uiUnitExecutor, int targetRow, int targetCol) {
        // 2.356194490192345 rad = 3/4 PI
        float endRotation = (float) Math.toDegrees(2.356194490192345 + Math.atan2((uiUnitExecutor.unit.getSafeColLATER() - targetCol) * -1, uiUnitExecutor.unit.getSafeRowLATER() - targetRow));
        return endRotation;
    }

    public boolean threadWithSprite(final BasicTaskToPost basicTask, final UiUnit uiUnitExecutor, int toRow, int toCol, int fromRow, int fromCol, boolean isAttackerTurn, PreparedSprites.PreparedSpriteHolder actSpriteHolder, boolean isObserved, AnimatedSprite actSprite,
                                                    UiUnit.Sprites actSpriteUnit, IEntityModifier.IEntityModifierListener animFinishedAction,
            float threadDuration, boolean ourTargetStateChanged) {
        // Positions are top-left corners, so half the sprite size is subtracted to center it on
        // the tile.
        float spriteStartX = Ui.toSceneTileCenter(fromCol) - actSprite.getWidth() / 2;
        float spriteStartY = Ui.toSceneTileCenter(fromRow) - actSprite.getWidth() / 2;
        float spriteEndX = Ui.toSceneTileCenter(toCol) - actSprite.getWidth() / 2;
        float spriteEndY = Ui.toSceneTileCenter(toRow) - actSprite.getWidth() / 2;
        actSprite.setPosition(spriteStartX, spriteStartY);
        actSprite.setVisible(true);
        // Only multi-frame sprites are animated, at 50 ms per frame.
        if (actSprite.getTileCount() > 1) {
            if (actSpriteHolder != null) {
                actSpriteHolder.animate(50, false);
            } else {
                actSprite.animate(50);
            }
        }
        actSprite.registerEntityModifier(new MoveModifier(threadDuration, spriteStartX, spriteEndX, spriteStartY, spriteEndY, animFinishedAction));

        // Returns the passed-in flag unchanged.
        return ourTargetStateChanged;
    }

    public boolean threadWithUnit(final BasicTaskToPost basicTask, final UiUnit uiUnitExecutor, int toRow, int toCol, int fromRow, int fromCol, boolean isAttackerTurn, boolean isObserved, AnimatedSprite actSprite,
                                             UiUnit.Sprites actSpriteUnit, IEntityModifier.IEntityModifierListener animFinishedAction,
                                             float threadDuration, boolean ourTargetStateChanged) {
        actSpriteUnit.setPosition(fromCol, fromRow);
        setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, actSpriteUnit);
        if (Defines.isL())

            Defines.loge("postBasicTask", "reg: fromColumn" + fromCol + "toColumn" + toCol + "fromRow" + fromRow + "toRow" + toRow);
        // A highlighted path, when present, is followed instead of a straight move.
        if (basicTask.gethLightPath() != null) {
            actSpriteUnit.registerEntityMoveModifier(threadDuration, fromCol, fromRow, basicTask.gethLightPath(),
                    animFinishedAction);
        } else {
            actSpriteUnit.registerEntityMoveModifier(threadDuration, fromCol, toCol, fromRow, toRow,
                    animFinishedAction);
        }

        return ourTargetStateChanged;
    }

    public IEntityModifier.IEntityModifierListener runnableEntityModifier(boolean wasVisible, AnimatedSprite actSprite,
                                                                          final UiUnit.Sprites actSpriteUnit, final Decor decorOverUnit, final boolean hasSpotAnim,
                                                                          final Runnable animStart, final Runnable animEnd, final Runnable animSpotStarter) {
        return new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> modifier, IEntity iEntity) {
                animStart.run();
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                // Parsed as (unit sprites set and visibility differs) or (plain sprite set and
                // visibility differs). The restore happens only when one of them changed, and the
                // unit sprites take precedence.
                if (actSpriteUnit != null && actSpriteUnit.visible != (wasVisible) || actSprite != null && actSprite.isVisible() != (wasVisible)) {
                    Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                    engineLock.lock();
                    if (actSpriteUnit != null) {
                        actSpriteUnit.setVisible((wasVisible));
                    } else {
                        actSprite.setVisible((wasVisible));
                    }
                    engineLock.unlock();
                }
                postBasicTaskDecorOverUnitDisable(decorOverUnit);

                // Exactly one follow-up runs here; the spot animation calls the end runnable
                // itself when it finishes.
                if (hasSpotAnim) {
                    animSpotStarter.run();
                } else {
                    animEnd.run();
                }
            }

        };
    }

    public Runnable runnableAnimSpotStarter(final int toRow, final int toCol, final PreparedSprites.PreparedSpriteHolder actSpot, final boolean hasSpotAnim, final boolean hasNormalDistanceAnimation,
                                                      final Runnable animStart, final Runnable animEnd) {
        return new Runnable() {
            @Override
            public void run() {

                if (hasSpotAnim) {
                    float spriteStartX = Ui.toSceneTileCenter(toCol) - actSpot.sprite.getWidth() / 2;
                    float spriteStartY = Ui.toSceneTileCenter(toRow) - actSpot.sprite.getWidth() / 2;
                    actSpot.sprite.setPosition(spriteStartX, spriteStartY);
                    actSpot.sprite.setVisible(true);
                    // 50 ms per frame, played without repeat; the sprite is hidden when it
                    // finishes.
                    actSpot.animate(50, 0, new AnimatedSprite.IAnimationListener() {
                        @Override
                        public void onAnimationStarted(final AnimatedSprite animatedSprite, int i) {
                            Sounds.playSoundFromList(getMf(), actSpot.getSoundPack(), true);
                            // With a distance animation, the move modifier's start has already run
                            // the start runnable. It runs here only when the spot animation is the
                            // only one.
                            if (!hasNormalDistanceAnimation) {
                                animStart.run();
                            }
                        }

                        @Override
                        public void onAnimationFrameChanged(final AnimatedSprite animatedSprite, int i, int i2) {

                        }

                        @Override
                        public void onAnimationLoopFinished(final AnimatedSprite animatedSprite, int i, int i2) {

                        }

                        @Override
                        public void onAnimationFinished(final AnimatedSprite animatedSprite) {
                            animatedSprite.setVisible(false);
                            animEnd.run();
                        }
                    });
                }
            }

        };
    }

    public Runnable runnableAnimEnd(final BasicTaskToPost basicTask, final boolean isAITurnEnabledAndFinished, final boolean isAITurnEnabledAndNotFinished, final UiUnit uiUnitExecutor, final int targetRow, final int targetCol, final boolean isAttackerTurn, final boolean wasVisible, final AnimatedSprite actSprite, final UiUnit.Sprites actSpriteUnit) {
        return new Runnable() {
            @Override
            public void run() {
                // The state change is computed before the running flag is cleared, so a woken
                // waiter sees the finished result.
                final boolean ourTargetStateChanged = postBasicTaskAminFinish(actSprite, actSpriteUnit, wasVisible, uiUnitExecutor, targetRow, targetCol, basicTask, isAttackerTurn);
                isUnitAnimationRunning = false;
                // Threads waiting on this Ui object for the animation to end are woken here.
                if (isAITurnEnabledAndNotFinished) {
                    synchronized (Ui.this) {
                        Ui.this.notifyAll();
                    }
                }
                if (isAITurnEnabledAndFinished) {
                    // The next AI step runs on a new thread, so the animation callback returns
                    // without waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            nextAiTaskExecution(ourTargetStateChanged);
                        }
                    }).start();
                }

            }
        };
    }


    public Runnable runnableAnimStart() {
        return new Runnable() {
            @Override
            public void run() {
                if (Defines.isL())

                    Defines.logv("ANIM", "started");
                isUnitAnimationRunning = true;
            }
        };
    }

    /**
     * A null decor is ignored. Otherwise the sprite fades for its texture's fade-out time, then is
     * hidden and detached under the engine lock.
     */
    public void postBasicTaskDecorOverUnitDisable(final Decor decorOverUnit) {
        if (decorOverUnit != null) {
            decorOverUnit.sprite.registerEntityModifier(new FadeOutModifier(decorOverUnit.textureHolder.getFadeOutDurationSec(), new IEntityModifier.IEntityModifierListener() {

                @Override
                public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {
                }
                @Override
                public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
                    Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
                    engineLock.lock();
                    // Alpha is reset to full after the fade, so the next use of this sprite starts
                    // opaque.
                    decorOverUnit.sprite.setAlpha(1);
                    decorOverUnit.sprite.setVisible(false);
                    if (decorOverUnit.sprite.hasParent()) {
                        decorOverUnit.sprite.detachSelf();
                    }
                    engineLock.unlock();
                }
            }));
        }
    }

    public Decor postBasicTaskDecorOverUnitInit(UiUnit uiUnitExecutor, int taskType, final Const.EffectDef effectDef, float threadDuration, int targetRow, int targetCol) {
        UiUnit.Sprites actSpriteUnit = uiUnitExecutor.sprites;
        UiUnit.UnitDefinition modifiedUnitDefinition = getUnitDefinitionWithCosmetics(uiUnitExecutor.unit);
        Integer spriteKey = null;
        if (modifiedUnitDefinition != null) {
            switch (taskType) {
                case 1: // move
                    spriteKey = modifiedUnitDefinition.uiDefinition.decorMoveSpriteID;
                    break;
                case 2: // attack
                    spriteKey = modifiedUnitDefinition.uiDefinition.decorAttackSpriteID;
                    break;
                case 4: // mend
                    spriteKey = modifiedUnitDefinition.uiDefinition.decorMendSpriteID;
                    break;
                case 6: // spellcast
                    // An effect's own decor sprite takes precedence over the unit's one when it is
                    // set, that is non-zero.
                    if (effectDef != null && effectDef.decorSpellcastSpriteID != 0) {
                        spriteKey = effectDef.decorSpellcastSpriteID;
                    } else {
                        spriteKey = modifiedUnitDefinition.uiDefinition.decorSpellcastSpriteID;
                    }
                    break;
                default:
                    break;
            }
            // A key of 0 means no decor for this task type, in which case null is returned.
            if (spriteKey != null && spriteKey != 0) {
                final AnimatedSprite decorSprite = PreparedSprites.get(spriteKey);
                PreparedSprites.PreparedSpriteHolder actSpriteHolder = PreparedSprites.getHolder(spriteKey);
                PreparedTextures.PreparedTextureHolder actTextureHolder = PreparedTextures.getHolder(actSpriteHolder.textureID);
                // Any fade still running from an earlier use is cleared here. Its finish listener
                // would otherwise hide and detach this sprite while it is in use again.
                decorSprite.clearEntityModifiers();
                // An entity that still has a parent cannot be attached to another one, so it is
                // detached first.
                if (decorSprite.hasParent()) {
                    decorSprite.detachSelf();
                }
                decorSprite.setAlpha(1);
                actSpriteUnit.getBottomSprite().attachChild(decorSprite);
                decorSprite.setZIndex(0);
                actSpriteUnit.getBottomSprite().sortChildren(true);
                Point localBasePoint = new Point(0, 0);
                if (actTextureHolder.hasTranslateXY()) {
                    localBasePoint = actTextureHolder.getTranslateXY();
                    decorSprite.setPosition(localBasePoint.x, localBasePoint.y);
                }
                if (actSpriteHolder.needsRotation()) {
                    float endRotation = getProjectileRotation(uiUnitExecutor, targetRow, targetCol, actSpriteHolder);
                    // Left-facing units are also flipped below, so the angle is turned half a
                    // circle to match.
                    if (uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT) {
                        endRotation += 180;
                    }
                    // The sprite is shifted by the texture's translation, so the pivot is moved
                    // back by that amount to sit on the unit tile's center.
                    decorSprite.setRotationCenter(localBasePoint.x * -1 + Defines.MAP_TILE_PIXELS / 2, localBasePoint.y * -1 + Defines.MAP_TILE_PIXELS / 2);
                    decorSprite.setRotation(endRotation);
                }
                decorSprite.setFlippedHorizontal(uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT);
                decorSprite.stopAnimation();
                decorSprite.setCurrentTileIndex(0);
                Integer animFrameDuration = actTextureHolder.getAnimFrameDuration(0);
                // A frame duration of 0 means the frames are spread over the task's duration. For
                // example, 0.5 s over 5 image columns gives 100 ms per frame.
                if (animFrameDuration == 0) {
                    // spread the animation frames over the whole task duration
                    animFrameDuration = Math.round(1000 * threadDuration / actTextureHolder.imgColumns);
                }
                Integer animLoopCount = actTextureHolder.getAnimLoopCount(-1);
                decorSprite.animate(animFrameDuration, animLoopCount, new AnimatedSprite.IAnimationListener() {

                    @Override
                    public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {

                    }

                    @Override
                    public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

                    }

                    @Override
                    public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

                    }

                    @Override
                    public void onAnimationFinished(final AnimatedSprite pAnimatedSprite) {
                        pAnimatedSprite.setVisible(false);
                    }
                });
                decorSprite.setVisible(true);
                return new Decor(decorSprite, actTextureHolder);
            }
        }
        return null;
    }

    public PreparedSprites.PreparedSpriteHolder getSpotAnimSpriteIfAny(PreparedSprites.PreparedSpriteHolder actSpriteHolder, PreparedSprites.PreparedSpriteHolder actSpot) {
        // A spot holder passed in is kept as is. Otherwise one is looked up from the sprite's
        // post-animation id, and an id that does not resolve throws.
        if (actSpot == null && actSpriteHolder != null && !ZTSPacket.isStrEmpty(actSpriteHolder.postAnimIdString)) {
            actSpot = PreparedSprites.getHolder(PreparedSprites.translateSpriteIDString(actSpriteHolder.postAnimIdString));
            if (actSpot == null) {
                throw new RuntimeException("Sprite not loaded or wrong id:" + actSpriteHolder.postAnimIdString);
            }
        }
        return actSpot;
    }

    public void startAiTaskExecutions2(boolean resetRetryCount) {
        if (Defines.isL()) Defines.logv("AIR", "STARTING AI NEW HIDDEN WAY 2!");
        if (resetRetryCount) {
            restartedCountAfterFinish = 0;
        }
        showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
        highLight.hideHighlight();
        highLightPath.hidePath();
        // run the AI tasks again until the retry limit is reached
        for (int i = 1; i != 0; i--) {
            nextAITaskUltraHidden2();
            restartedCountAfterFinish++;
            if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
                i++;
            }
        }

        if (Defines.isL()) Defines.logv("AIR", "ENDING AI NEW HIDDEN WAY2!");
        // The finishing step runs only after every retry pass has returned.
        finishAITaskExecutions();
    }

    public void nextAITaskUltraHidden2() {
        // Stored in the field because the progress check reads its length.
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        if (unitList != null) {
            for (int i = 0; i < unitList.length; i++) {
                if (Defines.isL()) Defines.logv("AIR", "run: " + i);
                if (unitList[i].getAiTask() != null) {
                    progressBarCheck(i);
                    BasicTaskToPost basicTaskToPost = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    // The task is cleared once it has been turned into a post, so a later pass
                    // does not repeat it.
                    unitList[i].clearAiTask();

                    if (basicTaskToPost != null) {
                        WorldMap.TileLocation targetLocation = getGame().mWorldMap.getTileLocation(basicTaskToPost.getRow(), basicTaskToPost.getColumn());
                        // attack task
                        if (basicTaskToPost.getTaskType() == 2) {
                            Unit targetUnit = getMf().game.mWorldMap.getTileUnits()[basicTaskToPost.getRow()][basicTaskToPost.getColumn()];
                            if (targetUnit != null) {
                                // For attacks, the aimed tile is replaced by one derived from the
                                // executor's accuracy.
                                targetLocation = targetUnit.getCenterOfAttackBasedOnAccuracy(basicTaskToPost.getUnitExecutor(), targetLocation);
                            }
                        }
                        // Without animations, the task's effects are applied directly at the
                        // chosen target.
                        if (isUserNeedsAnimations()) {
                            postBasicTask2(basicTaskToPost, targetLocation, true, false, true, false);
                        } else {
                            postBasicTaskEffectiveExecutions((UiUnit) basicTaskToPost.getUnitExecutor().uiReference, targetLocation.row, targetLocation.column, basicTaskToPost, false);
                        }
                    }
                }
            }
        }
    }

    // updates the progress bar on every fifth unit
    private void progressBarCheck(int i) {
        // A whole quotient means i is a multiple of 5, including 0. For example, i = 10 of 40
        // units shows 25 percent.
        double percentMin = Float.valueOf(i) / 5.0f;
        // Guards the division by the list length.
        if (unitList.length > 0 && percentMin == Math.floor(percentMin)) {
            if (Defines.isL()) Defines.logv("PERCENT", "w:" + (int) Math.round(Float.valueOf(i) / Float.valueOf(unitList.length) * 100f) + " ul:" + unitList.length + " i:" + i);

            showAiIsPlayingUpdateProgressBar(Math.round(Float.valueOf(i) / Float.valueOf(unitList.length) * 100f));
        }
    }
}
