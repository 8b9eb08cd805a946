package com.tellevan.strategylibrary;

import android.util.Log;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.unit.EffectManager;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.modifier.IModifier;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public static TiledTextureRegion imgArrow, imgArrowHeal, imgArrowBurn, imgArrowSword, imgWayPoint;
    public AnimatedSprite spriteArrow, spriteArrowHeal, spriteArrowBurn, spriteArrowSword, spriteWayPoint;
    private GameForm mf;
    public Entity layerWayPoint;

    public boolean isUnitAnimationRunning = false;

    /**
     * Animates a basic task under the engine lock. Unless only animations are requested,
     * waits (up to 3 seconds) for the animation to end.
     *
     * @return the animation duration, 0 if nothing was animated
     */
    public float postBasicTask2(final BasicTaskToPost task, WorldMap.TileLocation forcedAnimationDestination, boolean isAnimationToBeInVa
            , boolean setDefaultStanceAfter
            , final boolean WITH_WAIT_LOCK, final boolean doOnlyAnimations
            ) {
        final UiUnit uiUnitExecutor = (UiUnit) task.getUnitExecutor().uiReference;
        // No UI reference or no attached unit means nothing to animate; callers get 0 and no wait
        // happens.
        if (uiUnitExecutor == null) return 0;
        if (uiUnitExecutor.unit == null) return 0;

        // The stance is reset before the animation, whether or not it will be visible.
        if (setDefaultStanceAfter) {
            task.getUnitExecutor().stanceToNormal();
        }

        WorldMap.TileLocation destinationPosition;
        if (forcedAnimationDestination == null) {
            destinationPosition = getGame().mWorldMap.getTileLocation(task.getRow(), task.getColumn());
            if (task.getTaskType() == 2) { // if it s attack - attack a tile near the unit, based on accuracy
                Unit enemy = getMf().game.mWorldMap.getTileUnits()[task.getRow()][task.getColumn()];
                // Only when a unit stands on the target tile; otherwise the tile itself is the
                // destination.
                if (enemy != null) {
                    destinationPosition = enemy.getCenterOfAttackBasedOnAccuracy(task.getUnitExecutor(), destinationPosition);
                }
            }
        } else {
            destinationPosition = forcedAnimationDestination;
        }

        final int toRow = destinationPosition.row;
        final int toColumn = destinationPosition.column;

        // The animation always starts from the executor unit's current tile.
        final int fromRow = uiUnitExecutor.unit.getSafeRowLATER();
        final int fromColumn = uiUnitExecutor.unit.getSafeColLATER();
        boolean canDoVisuals = getIsObserved(toRow, toColumn, fromRow, fromColumn);


        if (getMf() == null || getMf().getEngine() == null) return 0;

        if (Defines.isL()) {
            Defines.loge("postBasicTask", "v2 before locking");
        }
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        if (Defines.isL()) {
            Defines.loge("postBasicTask", "v2 after locking");
        }
        final AnimDataPack animDataPack = postBasikTaskGetProjectile(task, true, uiUnitExecutor, toRow, toColumn, canDoVisuals);


        // The listener receives true for its canDoVisuals parameter and the observation result as
        // isObserved. Spot animations and unit visibility restore are therefore not gated by
        // observation on this path; only the speed and the sounds are.
        IEntityModifier.IEntityModifierListener animationListener = postBasicTaskGetUnitAnimListener(task, isAnimationToBeInVa, WITH_WAIT_LOCK, true, uiUnitExecutor, toRow, toColumn, canDoVisuals, animDataPack,doOnlyAnimations);

        float animSpeed = Defines.MOVE_SPEED;

        // A duration of 0 still registers the modifier, so the finish listener runs and the task
        // result is applied even when nothing is shown.
        if (
                !canDoVisuals

                        || (!isUserNeedsAnimations() || isUserNeedsNoAnimationsButNeedsVisibility())

                )
        {
            animSpeed = 0;
        }

        if (Defines.isL())
            Defines.loge("postBasicTask", "visible anim? need anim?:" + isUserNeedsAnimations() + " needs visible?:" + isUserNeedsNoAnimationsButNeedsVisibility() + " canDoVisuals:" + true + "isObserved:" + canDoVisuals);




        if (Defines.isL()) Defines.loge("postBasicTask", "bef reg speed:" + animSpeed);


        if (animDataPack.actSpriteUnit != null) {
            // Unit sprites take tile indexes, column as x and row as y, while the projectile
            // branch converts to scene coordinates with toScene.
            animDataPack.actSpriteUnit.setPosition(fromColumn,fromRow);

            // Shown for the move; onModifierFinished restores the visibility recorded in
            // oldVisibility.
            setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, animDataPack.actSpriteUnit);
            if (Defines.isL())
                Defines.loge("postBasicTask", "reg: fromColumn" + fromColumn + "toColumn" + toColumn + "fromRow" + fromRow + "toRow" + toRow);


            // Registering the modifier and waiting inside the same monitor means the finish
            // runnable's notifyAll, which also synchronizes on this Ui, cannot run until this
            // thread is already waiting, so the wake-up is not lost. The wait ends early only if
            // that runnable notifies, which it does only when WITH_WAIT_LOCK is true; otherwise it
            // runs the full 3000 ms.
            synchronized (Ui.this) {
                animDataPack.actSpriteUnit.registerEntityMoveModifier(animSpeed, fromColumn, toColumn, fromRow, toRow, animationListener);
                if (doOnlyAnimations == false) {

                    try {
                        if (Defines.isL()) Defines.loge("postBasicTask", "START WAIT LOCK1");
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL())
                            Defines.loge("postBasicTask", "AFTER WAIT LOCK1 interrupt: " + Log.getStackTraceString(e));
                    }
                    if (Defines.isL()) Defines.loge("postBasicTask", "AFTER WAIT LOCK1");
                }
                else{
                    if (Defines.isL()) Defines.loge("postBasicTask", "no wAIT LOCK: task: doOnlyAnimations");
                }
            }

        }
        else {

            final float fromUIX = toScene(fromColumn);
            final float fromUIY = toScene(fromRow);

            float toUIX = toScene(toColumn);
            float toUIY = toScene(toRow);
            final AnimatedSprite feedActSprite = animDataPack.actSprite;


            // Projectiles start hidden by default (oldVisibility false), so after the move the
            // finish listener sees true != false and hides the sprite again.
            feedActSprite.setPosition(fromUIX, fromUIY);
            feedActSprite.setVisible(true);
            synchronized (Ui.this) {
                MoveModifier m = new MoveModifier(animSpeed, fromUIX, toUIX, fromUIY, toUIY, animationListener);
                feedActSprite.registerEntityModifier(m);
                if (doOnlyAnimations == false) {
                    try {
                        if (Defines.isL()) Defines.loge("postBasicTask", "START WAIT LOCK2");
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL())
                            Defines.loge("postBasicTask", "AFTER WAIT LOCK2 interrupt: " + Log.getStackTraceString(e));
                    }
                    if (Defines.isL()) Defines.loge("postBasicTask", "AFTER WAIT LOCK2");
                }
                else {
                    if (Defines.isL()) Defines.loge("postBasicTask", "no wAIT LOCK2: task: doOnlyAnimations");
                }
            }

        }

        // The engine lock taken before the projectile lookup is held through the wait above;
        // Object.wait releases only the monitor of this Ui, not the engine lock.
        lock.unlock();

        return animSpeed;
    }

    public void setSpriteVisibleVisuallyStealthSafe(UiUnit uiUnitExecutor, UiUnit.Sprites mainSpriteRegisteredAsEntityModifier) {
        mainSpriteRegisteredAsEntityModifier.setVisible(true);
    }
    public void setSpriteVisibleVisuallyStealthSafe(UiUnit uiUnitExecutor) {
        setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, uiUnitExecutor.sprites);
    }

    /**
     * Requires both that the observing player may see the action (playing, revealed map, or either
     * tile visible to that player) and that the camera shows the origin or the destination tile.
     * The tile width is used as both width and height of the test square.
     */
    public boolean getIsObserved(int toRow, int toColumn, int fromRow, int fromColumn) {
        return

                (

                        (getMf().game.turnHandler.isCurrentObservingPlayerPlaying() == true)
                                ||
                                (getMf().game.mWorldMap.isRevealedMap() == true)
                                ||
                                (getMf().game.turnHandler.currentObservingPlayer.isTilesVisibleToPlayer(toRow, toColumn, fromRow, fromColumn) == true)
                )
                        &&
                        (
                                (getMf().mCamera.isRectangularShapeVisible(toScene(fromColumn), toScene(fromRow), getScreenTileWidth(), getScreenTileWidth(), new Transformation()
                                )
                                        || getMf().mCamera.isRectangularShapeVisible(toScene(toColumn), toScene(toRow), getScreenTileWidth(), getScreenTileWidth(), new Transformation())
                        ));
    }

    public IEntityModifier.IEntityModifierListener postBasicTaskGetUnitAnimListener(final BasicTaskToPost task, final boolean isAnimationToBeInVa, final boolean WITH_WAIT_LOCK, final boolean canDoVisuals, final UiUnit uiUnitExecutor, final int toRow, final int toColumn, final boolean isObserved, final AnimDataPack animDataPack, final boolean doOnlyAnimations) {
        final boolean isSPOT = animDataPack.animSpot != null;
        final boolean NORMALDISTANCEANIMATION = animDataPack.actSprite != null;

        final Runnable anim_onStarted = runnableAnimStart();
        final Runnable anim_onFinished = runnableAnimEnd2(task, WITH_WAIT_LOCK, uiUnitExecutor, toRow, toColumn, isObserved, animDataPack, doOnlyAnimations);
        final Runnable anim_spotIfNeeded = runnableAnimSpotStarter2(canDoVisuals, toRow, toColumn, animDataPack, isSPOT, NORMALDISTANCEANIMATION, anim_onStarted, anim_onFinished);
        IEntityModifier.IEntityModifierListener animListener = runnableEntitlyModifier2(canDoVisuals, animDataPack, isSPOT, anim_onStarted, anim_onFinished, anim_spotIfNeeded);
        return animListener;
    }

    public IEntityModifier.IEntityModifierListener runnableEntitlyModifier2(final boolean canDoVisuals, final AnimDataPack animDataPack, final boolean isSPOT, final Runnable anim_onStarted, final Runnable anim_onFinished, final Runnable anim_spotIfNeeded) {
        return new IEntityModifier.IEntityModifierListener() {

            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                anim_onStarted.run();
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                // Restores visibility only if the move changed it. When actSpriteUnit is set it is
                // the one restored, even if only actSprite's visibility differs.
                if (
                        ((canDoVisuals == true) && (animDataPack.actSpriteUnit != null) && (animDataPack.actSpriteUnit.visible != animDataPack.oldVisibility)) ||
                                ((animDataPack.actSprite != null) && (animDataPack.actSprite.isVisible() != animDataPack.oldVisibility)
                                )
                        ) {
                    Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
                    lock.lock();
                    if (animDataPack.actSpriteUnit != null) {
                        animDataPack.actSpriteUnit.setVisible(animDataPack.oldVisibility);
                    } else animDataPack.actSprite.setVisible(animDataPack.oldVisibility);
                    lock.unlock();
                }

                // Order on finish: visibility restore, then the spot animation if there is one,
                // and only after that the end runnable. Without a spot the end runs at once.
                if ((canDoVisuals == true) && isSPOT == true) {
                    anim_spotIfNeeded.run();
                } else {
                    anim_onFinished.run();
                }


            }
        };
    }

    public Runnable runnableAnimSpotStarter2(final boolean canDoVisuals, final int toRow, final int toColumn, final AnimDataPack animDataPack, final boolean isSPOT, final boolean NORMALDISTANCEANIMATION, final Runnable anim_onStarted, final Runnable anim_onFinished) {
        return new Runnable() {

            @Override
            public void run() {
                if ((canDoVisuals == true) && isSPOT == true) {

                    // Centers the spot sprite on the destination tile, for example a tile center
                    // of 160 and a width of 64 gives 128. The width is used for both axes.
                    float uiX = (toSceneTileCenter(toColumn) - (animDataPack.animSpot.sprite.getWidth()) / 2);
                    float uiY = (toSceneTileCenter(toRow) - (animDataPack.animSpot.sprite.getWidth()) / 2);


                    animDataPack.animSpot.sprite.setPosition(uiX, uiY);
                    animDataPack.animSpot.sprite.setVisible(true);

                    // 50 ms per frame, played once with no looping; the end runnable waits for the
                    // last frame.
                    animDataPack.animSpot.animate(50, 0, new AnimatedSprite.IAnimationListener() {

                        @Override
                        public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
                            Sounds.playSoundFromList(Ui.this.getMf(), animDataPack.animSpot.getSoundPack(), true);
                            // When a travelling sprite exists, the start runnable already ran from
                            // the move modifier, so it runs here only for spot-only animations.
                            if (NORMALDISTANCEANIMATION == false) {
                                anim_onStarted.run();
                            }
                        }

                        @Override
                        public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {
                        }

                        @Override
                        public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {
                        }

                        @Override
                        public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
                            pAnimatedSprite.setVisible(false);
                            anim_onFinished.run();
                        }
                    });
                } else {
                    anim_onFinished.run();
                }
            }
        };
    }

    public Runnable runnableAnimEnd2(final BasicTaskToPost task, final boolean WITH_WAIT_LOCK, final UiUnit uiUnitExecutor, final int toRow, final int toColumn, final boolean isObserved, final AnimDataPack animDataPack, final boolean doOnlyAnimations) {
        return new Runnable() {

            @Override
            public void run() {


                // With doOnlyAnimations the task's effects are not applied here; only the running
                // flag is cleared and waiters are released.
                if (doOnlyAnimations == false) {
                    postBasicTaskAminFinish(animDataPack.actSprite, animDataPack.actSpriteUnit, animDataPack.oldVisibility, uiUnitExecutor, toRow, toColumn, task, isObserved);
                }
                isUnitAnimationRunning = false;
                // Only this branch wakes the thread waiting in postBasicTask2.
                if (WITH_WAIT_LOCK == true) {
                    if (Defines.isL()) Defines.loge("postBasicTask", "RELEASE WAIT LOCK2");
                    synchronized (Ui.this) {
                        Ui.this.notifyAll();
                    }
                }

            }
        };
    }

    /**
     * Defaults apply to any task type not handled below: the shared arrow sprite, no unit sprite,
     * hidden afterwards, no spot. Task types handled are 1 move, 2 attack, 3 heal, 4 mend, 5 and 7
     * to 11 building, 6 convert or spell cast.
     */
    public AnimDataPack postBasikTaskGetProjectile(final BasicTaskToPost task, final boolean showProjectile, UiUnit uiUnitExecutor, int toRow, int toColumn, boolean canDoVisuals) {
        AnimDataPack animDataPack = new AnimDataPack(); // with target arrows, bombs, swords, whatever

        animDataPack.actSprite = spriteArrow;
        animDataPack.actSpriteUnit = null;
        // Projectile sprites are therefore hidden after the animation unless a branch below
        // records a unit's real visibility.
        animDataPack.oldVisibility = false; // units need their old visibility restored after the animation
        animDataPack.animSpot = null;

        if (showProjectile) {

            switch (task.getTaskType()) {
                case 2: // attack
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK ATTACK");

                    //additional sounds:
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_ATTACK);


                    if (task.getUnitExecutor().attackTypeBurningRock && task.getUnitExecutor().isAttackRanged()) {
                        PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);
                        if (spriteHolder != null) {
                            float rotation = getProjectileRotation(uiUnitExecutor, toRow, toColumn, spriteHolder);
                            animDataPack.actSprite = spriteHolder.sprite;
                            animDataPack.actSprite.setRotation(rotation);
                            if (Defines.isL()) Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
                        } else {
                            animDataPack.actSprite = spriteArrowBurn;
                            float rot = getProjectileRotationDefault(uiUnitExecutor, toRow, toColumn);
                            spriteArrowBurn.setRotation(rot);
                            if (Defines.isL())
                                Defines.loge("ROTATE", "BURN rotation:" + rot);
                        }
                    } else {
                        // Melee attacks and moves animate the unit's own sprites instead of a
                        // projectile, recording the current visibility so it can be restored.
                        if (task.getUnitExecutor().isAttackRanged() == false) {    //meele=just the moving sprite!

                            animDataPack.actSprite = uiUnitExecutor.sprites.getFirstSprite();
                            animDataPack.actSpriteUnit = uiUnitExecutor.sprites;
                            animDataPack.oldVisibility = animDataPack.actSpriteUnit.visible;

                        } else {
                            PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);
                            if (spriteHolder != null) {
                                float rotation = getProjectileRotation(uiUnitExecutor, toRow, toColumn, spriteHolder);
                                animDataPack.actSprite = spriteHolder.sprite;
                                animDataPack.actSprite.setRotation(rotation);
                                if (Defines.isL())
                                    Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
                            } else {
                                // Without a feature sprite the default spriteArrow stays as
                                // actSprite and is only rotated toward the target.
                                float rotation = getProjectileRotationOLD(uiUnitExecutor, toRow, toColumn);
                                spriteArrow.setRotation(rotation);
                                if (Defines.isL())
                                    Defines.loge("ROTATE", "ARROW rotation:" + rotation);
                            }
                        }
                    }

                    break;
                }
                case 1: // move
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK MOVE");
                    animDataPack.actSprite = uiUnitExecutor.sprites.getFirstSprite();
                    animDataPack.actSpriteUnit = uiUnitExecutor.sprites;
                    animDataPack.oldVisibility = animDataPack.actSpriteUnit.visible;

                    break;
                }

                case 3: // heal
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK HEAL");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_HEAL);


                    PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.HEAL);
                    if (spriteHolder != null) {
                        animDataPack.actSprite = spriteHolder.sprite;
                    } else {
                        animDataPack.actSprite = spriteArrowHeal;
                    }
                    break;
                }
                case 5: // building tasks
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK BUILD_SMTH");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);


                    PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (spriteHolder != null) {
                        animDataPack.actSprite = spriteHolder.sprite;
                    } else {
                        animDataPack.actSprite = spriteArrowHeal;
                    }
                    break;
                }
                case 4: // mend
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK MEND");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);


                    PreparedSprites.PreparedSpriteHolder spriteHolder = uiUnitExecutor.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (spriteHolder != null) {
                        animDataPack.actSprite = spriteHolder.sprite;
                        if (spriteHolder.needsRotation()) {
                            float rotation = getProjectileRotation(uiUnitExecutor, toRow, toColumn, spriteHolder);
                            animDataPack.actSprite.setRotation(rotation);
                        }
                    } else {
                        animDataPack.actSprite = spriteArrowHeal;
                    }
                    break;
                }
                case 6: // convert / spell cast
                {
                    if (Defines.isL()) Defines.loge("postBasicTask", "TASK COONVERT/spellcast");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_CONVERT);


                    Const.EffectDef effect = EffectManager.getWeaponEffect(task.getUnitExecutor(), -3);
                    if (effect != null) {
                        // A spot animation is attached only when the effect names a nonzero sprite
                        // ID; it plays on the target after the projectile arrives.
                        if (effect.spotAnimationSpriteID != 0) {
                            animDataPack.animSpot = PreparedSprites.getHolder(effect.spotAnimationSpriteID);
                        }
                    }


                    // Falls back to the heal arrow when the executor has no weapon effect.
                    if (effect != null) {
                        animDataPack.actSprite = effect.getSmartProjectileSprite(uiUnitExecutor, toRow, toColumn, spriteArrowHeal).sprite;
                    } else animDataPack.actSprite = spriteArrowHeal;
                    break;
                }
            }
        }
        return animDataPack;
    }

    /**
     * Per-call state shared by the projectile setup, the move listener and the finish runnables.
     */
    class AnimDataPack {
        AnimatedSprite actSprite;
        UiUnit.Sprites actSpriteUnit;
        boolean oldVisibility;
        PreparedSprites.PreparedSpriteHolder animSpot;
    }

    void initGlobalSprites(GameForm gf) {
        spriteArrow = initArrowSprite(Ui.imgArrow);
        spriteArrowHeal = initArrowSprite(Ui.imgArrowHeal);
        spriteArrowBurn = initArrowSprite(Ui.imgArrowBurn);
        spriteArrowSword = initArrowSprite(Ui.imgArrowSword);
        // The waypoint sprite goes onto layerWayPoint, so that layer must be set before this runs.
        spriteWayPoint = initArrowSprite(Ui.imgWayPoint, layerWayPoint);

    }

    public GameForm getMf() {
        return mf;
    }

    public void setMf(GameForm mf) {
        this.mf = mf;
    }

    public static String getImgName(int unitType) {
        return getImgName(UnitSamples.getSample(unitType));
    }

    /**
     * Returns null when the unit type has no definition or the definition has no first image name.
     */
    public static String getImgName(Unit sampleUnitToGetImgFor) {
        if (isUnitDefinitionExists(sampleUnitToGetImgFor.type)) {
            final UiUnit.UnitDefinition unitDefinition = Ui.getUnitDefinitionWithCosmetics(sampleUnitToGetImgFor);
            String name = unitDefinition.getImgNameFirst();
            if (name != null) return name;
        }
        return null;
    }

    public static UiUnit.UnitDefinition getUnitDefinitionWithCosmetics(Unit sampleUnitToGetImgFor) {
        // falls back to the default unit definition when no skin applies

        final UiUnit.UnitDefinition unitDefinitionNormal = getUnitDefinitionDefault(sampleUnitToGetImgFor);
        // A placed unit uses its own cosmeticID; a sample unit uses the skin selected in the
        // account data for its type. Any other unit gets the default definition.
        if (sampleUnitToGetImgFor.cosmeticID > 0 && !sampleUnitToGetImgFor.isSampleUnit()) {
            UiUnit.UnitDefinition uDefCosm = CosmUnitHandler.getSkin(sampleUnitToGetImgFor.type, sampleUnitToGetImgFor.cosmeticID);
            if (uDefCosm != null) return uDefCosm;
            return unitDefinitionNormal;
        } else if (sampleUnitToGetImgFor.isSampleUnit()) {
            int skin = new AccountDataHandler().getAccountData().getSelectedCosmeticForUnit(sampleUnitToGetImgFor.type);
            if (skin > 0) {
                UiUnit.UnitDefinition uDefCosm = CosmUnitHandler.getSkin(sampleUnitToGetImgFor.type, skin);
                if (uDefCosm != null) return uDefCosm;
                return unitDefinitionNormal;
            }
        }

        return unitDefinitionNormal;
    }

    public static UiUnit.UnitDefinition getUnitDefinitionDefault(Unit sampleUnitToGetImgFor) {
        return getUnitDefinitionDefault(sampleUnitToGetImgFor.type);
    }
}
