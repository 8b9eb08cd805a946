package com.tellevan.strategylibrary;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import com.tellevan.strategylibrary.unit.EffectManager;
import org.andengine.engine.Engine;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;

/**
 * Display side of map and turn logic. postBasicTask picks the sprites, sound and duration for a
 * task and starts the animation, while postBasicTaskEffectiveExecutions applies the task's game
 * effects and records the action.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

    public HighLight highLight;
    public HighLightPath highLightPath;


    public AnimatedSprite spriteArrow, spriteArrowBurn, spriteArrowHeal;

    public class Decor {
        AnimatedSprite sprite;
        PreparedTextures.PreparedTextureHolder textureHolder;

        public Decor(AnimatedSprite sprite, PreparedTextures.PreparedTextureHolder textureHolder) {
            this.sprite = sprite;
            this.textureHolder = textureHolder;
        }
    }

    @Override
    public void showSelfExplodeAnimationOnUnit(Unit unit) {

        // Skips the effect entirely when the user turned animations off or the unit has no UI
        // actor.
        if (isUserNeedsAnimations() && ((UiUnit) unit.uiReference) != null) {

            UiUnit unitActor = ((UiUnit) unit.uiReference);

            PreparedSprites.PreparedSpriteHolder preparedSpriteHolder = unitActor
                    .getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.EXPLOSION);

            if (preparedSpriteHolder != null) {

                if (preparedSpriteHolder.getSoundPack() != null) {
                    Sounds.playSoundFromList(getMf(), preparedSpriteHolder.getSoundPack(), true);
                }

                final AnimatedSprite animSpot = preparedSpriteHolder.sprite;

                float x, y;

                // Offsets by half the sprite width so the explosion is centred on the unit's tile.
                x = toSceneTileCenter(unit.getSafeCol()) - animSpot.getWidth() / 2;
                y = toSceneTileCenter(unit.getSafeRow()) - animSpot.getWidth() / 2;

                animSpot.setPosition(x, y);

                animSpot.setVisible(true);

                // The prepared sprite stays in place after use, so it is hidden again once the
                // animation ends.
                preparedSpriteHolder.animate(50, 0, new AnimatedSprite.IAnimationListener() {
                    @Override
                    public void onAnimationFinished(AnimatedSprite animatedSprite) {
                        animSpot.setVisible(false);
                    }

                    @Override
                    public void onAnimationLoopFinished(AnimatedSprite animatedSprite, int i, int i1) {

                    }

                    @Override
                    public void onAnimationStarted(AnimatedSprite animatedSprite, int i) {

                    }

                    @Override
                    public void onAnimationFrameChanged(AnimatedSprite animatedSprite, int i, int i1) {

                    }
                });
            }
        }


    }


    /**
     * Returns whether follow-up animations should run. It starts true, but only a move whose
     * moveUnit succeeds, or an attack on an occupiable target that carries nothing, keeps it true.
     * When the guarded block is skipped it also stays true.
     */
    public boolean postBasicTaskEffectiveExecutions(final UiUnit uiUnitExecutor, int targetRow, int targetCol,
                                                    BasicTaskToPost postBasicTask, boolean playSound) {

        boolean turnBasicLogicAnimationsAfter = true;

        // The unit and terrain come from the task's own tile, while tileLocationEnemy uses
        // targetRow/targetCol. For attacks the caller may have shifted these by accuracy, so they
        // can differ from the task tile.
        Unit enemyUnit = getMf().game.mWorldMap.getTileUnits()[postBasicTask.getRow()][postBasicTask.getColumn()];

        WorldMap.Tile targetTile = getMf().game.mWorldMap.getTileTerrain()[postBasicTask.getRow()][postBasicTask.getColumn()];


        WorldMap.TileLocation tileLocationEnemy = getGame().mWorldMap.getTileLocation(targetRow, targetCol);

        // task types 5 and 7..11 build structures
        boolean taskIsBuildingRelatedFlag = postBasicTask.getTaskType() == 5 ||
                postBasicTask.getTaskType() == 7 ||
                postBasicTask.getTaskType() == 8 ||
                postBasicTask.getTaskType() == 9 ||
                postBasicTask.getTaskType() == 10 ||
                postBasicTask.getTaskType() == 11;


        // Tasks aimed at a unit (heal, mend, attack) do nothing here when the task tile is empty.
        // Move, spell and build tasks run without a unit.
        if (enemyUnit != null || postBasicTask.getTaskType() == 1 ||
                postBasicTask.getTaskType() == 6 || taskIsBuildingRelatedFlag) {

            UiUnit enemyUiUnit = null;
            // Move and build tasks never resolve a target UI unit, so enemyUiUnit stays null for
            // them.
            if (postBasicTask.getTaskType() != 1 && !taskIsBuildingRelatedFlag && enemyUnit != null) {
                enemyUiUnit = (UiUnit) enemyUnit.uiReference;
            }

            // Stays 0 unless the spell branch sets it, and is passed to the highlight shown after
            // a manual action.
            int spellIdHandle = 0;

            switch (postBasicTask.getTaskType()) {

                case 4:

                    MendUnit(uiUnitExecutor, enemyUiUnit);
                    turnBasicLogicAnimationsAfter = false;

                    break;


                case 5:
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build tower");
                    }

                    // The tower type is always recomputed, replacing any preset unitToBuild. A
                    // value of -1 means nothing can be built here.
                    postBasicTask.unitToBuild = AiProduction.getTowerType(uiUnitExecutor.unit.getPlayer(),
                            targetTile, uiUnitExecutor.unit);

                    // Runs before the -1 check, so failed builds are reported too.
                    aiDebugBuild(uiUnitExecutor, targetRow, targetCol, postBasicTask);

                    if (postBasicTask.unitToBuild != -1) {
                        buildStructure(postBasicTask.unitToBuild, uiUnitExecutor.unit, targetRow, targetCol);
                    }
                    turnBasicLogicAnimationsAfter = false;

                    break;

                case 7:
                case 8:
                case 10:
                case 11:

                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build factory");
                    }

                    // Unlike the tower and bridge cases, a unitToBuild already set on the task is
                    // kept.
                    if (postBasicTask.unitToBuild == null) {
                        postBasicTask.unitToBuild = AiProduction.getUnitTypeForBasicTask(uiUnitExecutor.unit,
                                postBasicTask.getTaskType(), targetTile);
                    }

                    aiDebugBuild(uiUnitExecutor, targetRow, targetCol, postBasicTask);

                    if (postBasicTask.unitToBuild != -1) {
                        buildStructure(postBasicTask.unitToBuild, uiUnitExecutor.unit, targetRow, targetCol);
                    }
                    turnBasicLogicAnimationsAfter = false;

                    break;

                case 9:
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build BRIDGE");
                    }

                    postBasicTask.unitToBuild = AiProduction.getUnitTypeForBasicTask(uiUnitExecutor.unit,
                            postBasicTask.getTaskType(), targetTile);

                    aiDebugBuild(uiUnitExecutor, targetRow, targetCol, postBasicTask);

                    if (postBasicTask.unitToBuild != -1) {
                        buildStructure(postBasicTask.unitToBuild, uiUnitExecutor.unit, targetRow, targetCol);
                    }
                    turnBasicLogicAnimationsAfter = false;

                    break;

                case 6:
                    // Fills effectDefID first when the task has none, so the check below sees the
                    // chosen weapon or spell.
                    postBasicTaskEffectiveExecutionsSelectWeapon(uiUnitExecutor, postBasicTask, enemyUiUnit);
                    turnBasicLogicAnimationsAfter = false;

                    if (postBasicTask.effectDefID != null && Const.effectDefs != null) {
                        Const.EffectDef effectDef = Const.effectDefs.get(postBasicTask.effectDefID);

                        // Self-targeted effects redirect the target to the caster.
                        if (effectDef.effectTargets == Const.EeffectTargets.HIMSELF) {
                            enemyUiUnit = uiUnitExecutor;
                        }

                        // Environmental effects act on the target tile rather than a unit, so no
                        // target unit is needed.
                        if (effectDef.isEnvironmental()) {
                            EffectManager.runEffectAffectEnvironmental(tileLocationEnemy, effectDef,
                                    uiUnitExecutor.unit);
                        } else {
                            if (enemyUiUnit != null) {
                                postBasicTask.wasActionSuccessful = enemyUiUnit.unit.getActionTarget(
                                        Unit.EActionTarget.CAST,
                                        effectDef,
                                        uiUnitExecutor.unit)
                                        .actionSpellCast(uiUnitExecutor.unit, postBasicTask.wasActionSuccessful);

                            } else {
                                postBasicTask.wasActionSuccessful = false;
                            }
                        }

                        spellIdHandle = effectDef.effectDefID;

                    } else {
                        if (enemyUiUnit != null) {
                            postBasicTask.wasActionSuccessful = enemyUiUnit.unit.actionSpellCast(uiUnitExecutor.unit,
                                    postBasicTask.wasActionSuccessful);
                        }
                    }

                    break;

                case 1:

                    turnBasicLogicAnimationsAfter = moveUnit(uiUnitExecutor, targetRow, targetCol,
                            postBasicTask.movementToGiveBack);

                    if (turnBasicLogicAnimationsAfter) {
                        if (playSound) {
                            Sounds.playGlobalSound(getMf(), UiUnit.ESoundEvents.GLOBAL_TC_OCCUPY);
                        }
                    }


                    break;

                case 2:

                    UiUnit enemyUiUnitDamagable;

                    // When a carrier passes damage to its cargo, the damage sound plays on the
                    // first carried unit that takes damage. The attack itself still goes to the
                    // carrier.
                    if (enemyUiUnit.unit.isCarriedDamagable() && enemyUiUnit.unit.isCarryingCurrently()) {

                        enemyUiUnitDamagable = (UiUnit) enemyUiUnit.unit.getFirstCarriedUnitToDamage().uiReference;
                    } else {
                        enemyUiUnitDamagable = enemyUiUnit;
                    }

                    if (playSound) {
                        Sounds.playSoundFor(getMf(), enemyUiUnitDamagable,
                                UiUnit.ESoundEvents.UNIT_DAMAGE);
                    }

                    attackUnit(uiUnitExecutor, enemyUiUnit, targetRow, targetCol);

                    // Follow-up animations continue only for an occupiable target that is empty
                    // after the attack.
                    if (enemyUnit != null && enemyUnit.isOccupiable() && !enemyUnit.isCarryingCurrently()) {
                        turnBasicLogicAnimationsAfter = true;
                    } else {
                        turnBasicLogicAnimationsAfter = false;
                    }

                    break;

                case 3:

                    HealUnit(uiUnitExecutor, enemyUiUnit);
                    turnBasicLogicAnimationsAfter = false;

                    break;

                default:
                    turnBasicLogicAnimationsAfter = false;
                    break;
            }

            // Shows the highlight again after a manual action, so the player can keep using a
            // living executor that still has actions left.
            if (postBasicTask.isManualAction() && postBasicTask.getUnitExecutor() != null &&
                    postBasicTask.getUnitExecutor().isAlive() &&
                    postBasicTask.getUnitExecutor().hasRemainingToDo()) {
                highLight.showHighlightForUnitCarrierSafe(uiUnitExecutor, false, spellIdHandle);
            }

        }

        // Every call is recorded, including those where the guarded block was skipped.
        getMf().actionListManager.addAction(getGame(), postBasicTask);

        return turnBasicLogicAnimationsAfter;

    }

    /**
     * Shows a debug label on the executor, for example "B:" plus the built unit's sample name.
     * When unitToBuild is null or -1 it shows "Fail:??? task:9" for a failed task of type 9.
     */
    public void aiDebugBuild(final UiUnit uiUnitExecutor, int targetRow, int targetCol, BasicTaskToPost postBasicTask) {
        if (AccountFragment.isUserAskedAiDebugLv1()) {
            String msg = "??? task:" + postBasicTask.getTaskType();
            String pref;
            if (postBasicTask.unitToBuild != null && postBasicTask.unitToBuild != -1) {
                // built something
                msg = UnitSamples.getSample(postBasicTask.unitToBuild).name();
                pref = "B:";
            } else {
                // failed to build
                pref = "Fail:";
            }
            unitSpotDebug(ETextType.MSG, pref + msg, uiUnitExecutor.unit,
                    getGame().mWorldMap.getTileLocation(targetRow, targetCol), -1);
        }
    }

    /**
     * Picks the effect for a spell task when none is preset. It tries the weapon effect in slot -3
     * first, then the best spell against the target.
     */
    public void postBasicTaskEffectiveExecutionsSelectWeapon(final UiUnit uiUnitExecutor,
                                                             BasicTaskToPost postBasicTask, UiUnit enemyUiUnit) {

        boolean choseSuccess = true;
        if (postBasicTask.effectDefID == null) {

            postBasicTask.effectDefID = EffectManager.getWeaponEffectID(uiUnitExecutor.unit, -3);

            // This else also runs when the weapon lookup found an ID, so setWeaponEffect is
            // skipped for an effect that is already the weapon. It is also skipped when no target
            // exists or no spell fits.
            if (postBasicTask.effectDefID == null && enemyUiUnit != null) {
                postBasicTask.effectDefID = uiUnitExecutor.unit.getBestSpellOnUnit(
                        enemyUiUnit.unit, true, true);
                if (postBasicTask.effectDefID == null) {
                    choseSuccess = false;
                }
            } else {
                choseSuccess = false;
            }
        }

        // Runs only for an ID that was preset by the caller or found as the best spell.
        if (choseSuccess) {
            EffectManager.setWeaponEffect(uiUnitExecutor.unit, -3,
                    postBasicTask.effectDefID);
        }

    }

    /**
     * Synchronized so that two finishing animations cannot apply task effects at the same time.
     * otherParamFlag is passed on as playSound.
     */
    public synchronized boolean postBasicTaskAminFinish(AnimatedSprite spr, UiUnit.Sprites sprites,
                                                        boolean playerIsPlayingUnit,
                                                        final UiUnit finNiag, final int row, final int col,
                                                        BasicTaskToPost postBasicTask, boolean otherParamFlag) {

        // For melee the animated sprite is the executor's own first sprite, so its status
        // indicators are refreshed before the effects are applied.
        if (postBasicTask.getTaskType() == 2 &&
                spr == finNiag.sprites.getFirstSprite()) {
            updateUiUnitStatusIndicators(finNiag.unit, null, false);
        }

        if (Defines.isL()) Defines.logv("ANIM", "stopped");

        boolean turnBasicLogicAnimationsAfter = postBasicTaskEffectiveExecutions(finNiag, row, col,
                postBasicTask, otherParamFlag);

        return turnBasicLogicAnimationsAfter;
    }

    /**
     * Convenient method with isStopUnitInstantly to false.
     */
    public void postBasicTask(final BasicTaskToPost postBasicTask, boolean isShowingMapOnTask,
                              boolean canChangeStatusEffects) {

        postBasicTask(postBasicTask, isShowingMapOnTask, canChangeStatusEffects,
                false);
    }

    /**
     * Returns false without animating when the executor has no UI unit. Otherwise it returns the
     * result of threadWithUnit or threadWithSprite.
     */
    public boolean postBasicTask(final BasicTaskToPost postBasicTask, boolean isShowingMapOnTask,
                              boolean canChangeStatusEffects, final boolean isStopUnitInstantly) {

        final UiUnit uiUnitExecutor = (UiUnit) postBasicTask.getUnitExecutor().uiReference;

        if (uiUnitExecutor == null || uiUnitExecutor.unit == null) {
            return false;
        }

        if (canChangeStatusEffects) {
            postBasicTask.getUnitExecutor().stanceToNormal();
        }

        WorldMap.TileLocation tileLocationEnemy = new WorldMap.TileLocation(postBasicTask.getRow(),
                postBasicTask.getColumn());
        if (postBasicTask.getTaskType() == 2) {
            Unit enemyUnit = getMf().game.mWorldMap.getTileUnits()[postBasicTask.getRow()][postBasicTask.getColumn()];
            if (enemyUnit != null) {
                // Attacks aim at an accuracy-shifted tile, so row/col may differ from the task's
                // row and column.
                tileLocationEnemy = enemyUnit.getCenterOfAttackBasedOnAccuracy(postBasicTask.getUnitExecutor(),
                        tileLocationEnemy);
            }
        }
        final int row = tileLocationEnemy.row;
        final int col = tileLocationEnemy.column;

        final int unitRow, unitCol;

        unitRow = uiUnitExecutor.unit.getSafeRowLATER();
        unitCol = uiUnitExecutor.unit.getSafeColLATER();


        if (!isShowingMapOnTask) {
            // Hide highlight.
            highLight.hideHighlight();
            highLightPath.hidePath();
        }

        faceToDirection(uiUnitExecutor.unit, tileLocationEnemy);

        final boolean playerIsPlayingUnit = getIsObserved(row, col, unitRow, unitCol);

        // Checked before the engine lock is taken. No return may be added between the lock and the
        // unlock at the end.
        if (getMf() == null || getMf().getEngine() == null) return false;

        Engine.EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
        engineLock.lock();

        // The default projectile for ranged attacks when no prepared arrow sprite exists. It is
        // rotated with the older rotation method below.
        AnimatedSprite spr = spriteArrow;

        PreparedSprites.PreparedSpriteHolder preparedSpriteHolder = null, spotAnimHolder = null,
                preparedSpriteHolderTransitive;
        Const.EffectDef weaponEffect = null;
        UiUnit.Sprites finSprites = null;
        boolean spritesVisibleBef = false;

        switch (postBasicTask.getTaskType()) {

            case 2:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK ATTACK");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_ATTACK);
                }

                if (postBasicTask.getUnitExecutor().attackTypeBurningRock &&
                        postBasicTask.getUnitExecutor().isAttackRanged()) {

                    preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                            UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);

                    if (preparedSpriteHolder != null) {
                        float rotation = getProjectileRotation(uiUnitExecutor, row, col, preparedSpriteHolder);
                        spr = preparedSpriteHolder.sprite;

                        spr.setRotation(rotation);
                        if (Defines.isL())
                            Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
                    } else {
                        spr = spriteArrowBurn;

                        float posAngle = getProjectileRotationDefault(uiUnitExecutor, row, col);
                        spriteArrowBurn.setRotation(posAngle);
                        if (Defines.isL())
                            Defines.loge("ROTATE", "BURN rotation:" + posAngle);
                    }


                } else {
                    if (postBasicTask.getUnitExecutor().isAttackRanged()) {

                        preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                                UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);

                        if (preparedSpriteHolder != null) {

                            float rotation = getProjectileRotation(uiUnitExecutor, row, col, preparedSpriteHolder);

                            spr = preparedSpriteHolder.sprite;

                            spr.setRotation(rotation);
                            if (Defines.isL())
                                Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
                        } else {
                            float posAngle = getProjectileRotationOLD(uiUnitExecutor, row, col);

                            spriteArrow.setRotation(posAngle);
                            if (Defines.isL())
                                Defines.loge("ROTATE", "ARROW rotation:" + posAngle);
                        }

                    } else {
                        // Melee attacks and moves animate the unit's own sprites. Their visibility
                        // is recorded so it can be restored after the animation.
                        finSprites = uiUnitExecutor.sprites;
                        spr = uiUnitExecutor.sprites.getFirstSprite();
                        spritesVisibleBef = finSprites.visible;
                    }
                }

                break;

            case 6:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK COONVERT/spellcast");

                weaponEffect = EffectManager.getWeaponEffect(postBasicTask.getUnitExecutor(), -3);

                if (weaponEffect != null && weaponEffect.spotAnimationSpriteID != 0) {
                    spotAnimHolder = PreparedSprites.getHolder(weaponEffect.spotAnimationSpriteID);
                }


                if (weaponEffect != null) {

                    Const.EffectDef.SpriteAndHolder spriteAndHolder = weaponEffect.getSmartProjectileSprite(
                            uiUnitExecutor, row, col, spriteArrowHeal);

                    preparedSpriteHolder = spriteAndHolder.spriteHolder;
                    spr = spriteAndHolder.sprite;
                } else {
                    spr = spriteArrowHeal;
                }


                if (playerIsPlayingUnit) {
                    // The generic convert sound plays when a spot animation will run or the
                    // projectile has no sound pack. Otherwise the projectile's own pack plays.
                    if (spotAnimHolder != null || preparedSpriteHolder == null ||
                            preparedSpriteHolder.getSoundPack() == null) {

                        Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_CONVERT);
                    } else {
                        Sounds.playSoundFromList(getMf(), preparedSpriteHolder.getSoundPack(), true);
                    }
                }

                break;

            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK BUILD_SMTH");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                }

                preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                        UiUnit.EUnitSpriteFeatureTypes.MEND);

                if (preparedSpriteHolder != null) {
                    spr = preparedSpriteHolder.sprite;
                } else {
                    spr = spriteArrowHeal;
                }

                break;


            case 3:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK HEAL");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_HEAL);
                }

                preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                        UiUnit.EUnitSpriteFeatureTypes.HEAL);

                if (preparedSpriteHolder != null) {

                    spr = preparedSpriteHolder.sprite;

                } else {
                    spr = spriteArrowHeal;
                }

                break;

            case 4:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK MEND");

                if (playerIsPlayingUnit) {
                    Sounds.playSoundFor(getMf(), uiUnitExecutor, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                }

                preparedSpriteHolder = uiUnitExecutor.getFeatureSprite(
                        UiUnit.EUnitSpriteFeatureTypes.MEND);

                if (preparedSpriteHolder != null) {

                    spr = preparedSpriteHolder.sprite;
                    // Only some mend sprites are directional, and only those are rotated towards
                    // the target.
                    if (preparedSpriteHolder.needsRotation()) {
                        float rotation = getProjectileRotation(uiUnitExecutor, row, col, preparedSpriteHolder);

                        spr.setRotation(rotation);
                    }
                } else {
                    spr = spriteArrowHeal;
                }

                break;


            case 1:

                if (Defines.isL()) Defines.loge("postBasicTask", "TASK MOVE");

                finSprites = uiUnitExecutor.sprites;
                spr = uiUnitExecutor.sprites.getFirstSprite();
                spritesVisibleBef = finSprites.visible;
                break;
        }

        // A spot animation from the weapon effect, if any, is chosen here. The listeners below use
        // its presence to decide whether it runs alongside the main sprite.
        preparedSpriteHolderTransitive = getSpotAnimSpriteIfAny(preparedSpriteHolder, spotAnimHolder);

        boolean spotSpritePresent = (preparedSpriteHolderTransitive != null);
        boolean mainSpritePresent = (spr != null);

        float duration;

        // Unobserved tasks, and users who disabled animations or want visibility only, get a
        // duration of 0, so the task completes immediately.
        if (playerIsPlayingUnit && !isUserNeedsNoAnimationsButNeedsVisibility() &&
                isUserNeedsAnimations()) {

            duration = Defines.MOVE_SPEED;
        } else {
            duration = 0;
        }


        Decor decor = null;
        // The decoration over the unit is created only when the player observes the task and
        // animations are enabled. Otherwise it stays null.
        if (playerIsPlayingUnit) {
            if (isUserNeedsAnimations()) {
                decor = postBasicTaskDecorOverUnitInit(uiUnitExecutor, postBasicTask.getTaskType(),
                        weaponEffect, duration, row, col);
            }

        }

        final AnimatedSprite finSpr = spr;

        final boolean finSpritesVisibleBef = spritesVisibleBef;

        final Runnable movableRunnableStartAnim = runnableAnimStart();

        final Runnable finIndTransitionListenerObj =
                runnableAnimEnd(postBasicTask, isShowingMapOnTask, isStopUnitInstantly, uiUnitExecutor,
                        row, col, playerIsPlayingUnit, finSpritesVisibleBef, finSpr, finSprites);


        final Decor finDecor = decor;

        final IEntityModifier.IEntityModifierListener finIndTransitionListenerSprite =
                runnableEntityModifier(finSpritesVisibleBef, finSpr, finSprites,
                finDecor, spotSpritePresent, movableRunnableStartAnim, finIndTransitionListenerObj
                , runnableAnimSpotStarter(row, col, preparedSpriteHolderTransitive, spotSpritePresent, mainSpritePresent, movableRunnableStartAnim, finIndTransitionListenerObj));

        boolean turnBasicLogicAnimationsAfter;

        if (Defines.isL()) Defines.loge("postBasicTask", "bef reg speed:" + duration);

        // Moves and melee attacks move the unit's own sprites. Everything else animates a separate
        // projectile or effect sprite.
        if (finSprites != null) {


            turnBasicLogicAnimationsAfter = threadWithUnit(postBasicTask, uiUnitExecutor, row,
                    col, unitRow, unitCol, playerIsPlayingUnit, finSpritesVisibleBef, finSpr,
                    finSprites, finIndTransitionListenerSprite, duration, true);

        } else {

            turnBasicLogicAnimationsAfter = threadWithSprite(postBasicTask, uiUnitExecutor, row,
                    col, unitRow, unitCol, playerIsPlayingUnit, preparedSpriteHolder,
                    finSpritesVisibleBef, finSpr, finSprites, finIndTransitionListenerSprite,
                    duration, true);

        }

        engineLock.unlock();

        return turnBasicLogicAnimationsAfter;
    }
}
