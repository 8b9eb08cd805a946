/*
 * Rates how well one unit fits one AI task and stores the result in the assignment's score.
 * Production assignments are scored by the Ai instance. Other assignments get a raw score from a
 * switch on task type, built from tile distance, the doer's abilities and the target's state, and
 * some branches also set the task's execution order. alterScoreOnDistance then adds the task's
 * priority terms and divides positive scores by a distance adjusted per task type.
 */
package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.unit.DamageManager;

class AiScoring {

    static public void genPossibleAssignmentScore(Ai ai, Ai.AiPossAssign assignment, Ai.InfoLists infoLists, boolean spellAllowedOnOwnUnits) {
        final Unit taskDoer = assignment.possibleTaskDoer;
        final Ai.AiTask task = assignment.task;

        // Tile distance from doer to target. Attack and spell branches may reset it to 1 when the
        // target can be hit from where the doer stands, which shrinks the later divisor.
        int distance = WorldMap.getTileDistance(taskDoer, task.getLocationOfAnyTarget());
        Unit target = task.getTarget();
        // a carrier that can be damaged through its cargo is scored by its first damageable carried unit
        if (target != null && target.isCarriedDamagable()) target = target.getFirstCarriedUnitToDamage();
        // Only the one designated bridge worker gets the bridge multipliers below.
        final boolean isBridgeWorker = infoLists.theBridgeWorker != null && infoLists.theBridgeWorker == taskDoer;
        float score = 0;
        if (assignment.forProduction) score = ai.genPossibleScoreForFactoryProduction(infoLists, taskDoer, task, score);
        else switch (task.getTaskType()) {
            case -1:
                task.setExecOrder(0);
                score = 20;
                break;
            case 0: {
                // Menders and healers start at -2 and carriers at -1, with +1 for attackers; for
                // example, a healer that can attack and stands on the target scores -2 + 1 + 10 =
                // 9.
                float roleScore;
                if (taskDoer.canMend() || taskDoer.canHeal()) roleScore = -2;
                else if (taskDoer.canCarry()) roleScore = -1;
                else roleScore = 0;
                if (taskDoer.canAttack()) roleScore += 1;

                if (distance == 0) score = roleScore + 10;
                else if (taskDoer.canMoveToTile(ai.map, task.getTarget(), null, true)) score = roleScore + 5;
                else if (distance < taskDoer.getMovementRange() * 1.5) score = roleScore + 1;
                else score = roleScore;
                break;
            }
            case 1:
            case 4:
            case 7:
                if (taskDoer.canAttack() && target != null) {
                    boolean canShootTarget = taskDoer.canShootToTile(ai.map, target);
                    // A target already in shooting range counts as adjacent, so the kill branch
                    // can fire.
                    if (canShootTarget) distance = 1;
                    float targetHealthAfterShoot = DamageManager.applyDamageCalculationGetNewHP(taskDoer, target, false, 1.0f, true);
                    float damage = target.hp - targetHealthAfterShoot;
                    float value = target.getUnitValue();
                    // A kill in reach is worth value * 10 + 10; with value 4 that is 50, and the
                    // kill bonus below raises it to 58.
                    if (distance == 1 && targetHealthAfterShoot == 0) {
                        score += value * 10 + 10;
                        task.setExecOrder(3);
                    } else if (canShootTarget && taskDoer.rangeAttack > target.getMovementRange()) {
                        score += value * 2 + 3;
                        task.setExecOrder(6);
                    } else if ((taskDoer.rangeAttack + taskDoer.getMovementRange() >= distance) && targetHealthAfterShoot == 0) {
                        score += value * 1.5f + 2;
                        task.setExecOrder(3);
                    } else {
                        if (taskDoer.canMend() || taskDoer.canHeal()) {
                            score -= 10;
                        } else if (taskDoer.canCarry() && taskDoer.hasSpecUnitAction(Unit.ESpecUnitAction.TRANSPORTING_VEIN)) score -= 100;
                        else {
                            task.setExecOrder(6);
                        }
                    }
                    if (targetHealthAfterShoot == 0) score += value*2;
                    else {
                        // Damage under 5% of max HP costs 2 points. Otherwise the bonus scales
                        // with the damage share, e.g. 30 damage of 60 max HP at value 4 adds 30 *
                        // 2 / 60 * 4 = 4.
                        if (damage / target.hpMax < 0.05) score = score - 2 + value * 1.5f;
                        else score += (damage * 2 / target.hpMax * value);
                    }
                    if (target.isFactory()) score+=2.5f;
                    if (taskDoer.isHaveBonusAgainst(target.type)) score += 2;
                    if (target.hasSpecUnitAction(Unit.ESpecUnitAction.CAN_NOT_COUNTERATTACK)) score += 0.5f;

                    if (taskDoer.hasSpecUnitAction(Unit.ESpecUnitAction.TRANSPORTING_VEIN)) {
                        score -= 30;
                    }
                    // Neutral and passive targets are pushed down so real enemies are preferred.
                    if (target.getPlayer().isNeutral()) score -= 15;
                    if (target.isPassiveUnitForAiTargeting()) score -= 20;
                }
                break;
            case 2:
            case 3:
                int movement = taskDoer.getMovementRange();
                // Movement is floored at 1 because it divides the distance below.
                if (movement <= 0) movement = 1;
                if (taskDoer.canOccupyBuilding && task.getTarget().isOccupiable()) {
                    if (taskDoer.getMovementRange() >= distance) {
                        task.setExecOrder(1);
                        // Distance is divided again later, so (60 * d + priority terms) / d stays
                        // near 60 for any reachable distance.
                        score = 60 * distance;
                    } else if ((distance / movement) <= 2) {
                        score = 19;
                    } else if (taskDoer.canHeal() || taskDoer.canMend()) {
                        score = -1;
                    } else score = 10;
                }
                // Task type 3 adds 10 even when the doer cannot occupy the target.
                score += task.getTaskType() == 3 ? 10 : 0;
                break;
            case 6:
            case 11:
            {
                 if (target != null) {
                    boolean hittingDistForTarget;
                    // The flag chooses an engine conversion range check with a fixed score of 10,
                    // or the best spell's effect priority / 100, e.g. priority 250 scores 2.5.
                    if (Defines.ENGINE_BASED_CONVERTING_FOR_AOS) {
                        hittingDistForTarget = taskDoer.canConvertToTile(ai.map,target.getSafeRowLATER(), target.getSafeColLATER(), 0);
                        score = 10;
                    } else {
                        assignment.usableWeaponEffectAsSpell = taskDoer.getBestSpellOnUnit(target, true, spellAllowedOnOwnUnits);
                        hittingDistForTarget = true;
                        if (assignment.usableWeaponEffectAsSpell != null) {
                            score = Const.effectDefs.get(assignment.usableWeaponEffectAsSpell).getPriority() / 100.0f;//TODO, this score is need normalizing and more outcome consider or, just check if intal tile is safe or not.
                        }
                    }
                    // With no usable spell the score stays 0, but distance is still set to 1.
                    if (hittingDistForTarget) {
                        distance = 1;
                    }

                    task.setExecOrder(2);
                }
            }
            break;
            case 8:
                score = 1;
                // Fatally injured units get a higher raw score; alterScoreOnDistance fixes the
                // divisor at 2 for this task type.
                if (taskDoer.isUnitFatallyInjured()) score += 2;
                break;
            case 9:
            case 10:
                // Building work splits into three tiers: adjacent with an action left, reachable
                // with an action left, or out of reach. Within each tier factories and bridge-like
                // targets outrank other buildings.
                if (distance<=1 && task.getTarget().isUnderConstruction && taskDoer.isRemainingAction()) {
                    if(task.getTarget().isFactory()) score = 94;//higher prior to fact
                    else if(task.getTarget().isBridgeLikeUnitType()) score = 100;//higher prior to bridge
                    else score = 78;
                } else if (task.getTarget().isUnderConstruction && taskDoer.getMovementRange() + 1 >= distance && taskDoer.isRemainingAction()) {
                    // For example, a factory under construction 2 tiles away scores 2 * 16 + 43 =
                    // 75 before distance scaling.
                    if(task.getTarget().isFactory()) score = distance*16+43;//higher prior to fact
                    else if(task.getTarget().isBridgeLikeUnitType()) score = distance*17+55;//higher prior to bridge
                    else score = distance*13+38;
                } else {
                    if(task.getTarget().isUnderConstruction) {
                        if(task.getTarget().isFactory()) score = 34;//higher prior to fact
                        else if(task.getTarget().isBridgeLikeUnitType()) score = 85;//higher prior to bridge
                        else score = 7;
                    }else if (distance <= 1 && taskDoer.isRemainingAction()) {
                        score = 79;
                    } else if (distance <= taskDoer.getMovementRange() + 1 && taskDoer.isRemainingAction()) {
                        score = (distance * 12 + 32);
                    }

                }
                // The bridge worker's score on bridge-like targets is multiplied by 100, so it
                // wins over other doers.
                if (task.getTarget().isBridgeLikeUnitType() && isBridgeWorker) {
                    Log.e("Bridge", "Master Bridge mender! :" + taskDoer.logMe());
                    score*=100f;
                }
                break;

            case 12:
            case 14:
            case 16:
                if (distance<=1 && taskDoer.isRemainingAction()) {
                    // Tasks 12, 14 and 16 have their distance replaced by its square root later,
                    // which softens the division.
                    score = 50.5f;
                } else if (distance <= taskDoer.getMovementRange() + 1 && taskDoer.isRemainingAction()) {
                    score = (distance * 12 + 38);
                } else {
                    score = 11;
                }
                break;


            case 15:
                if (distance <= 1 && taskDoer.isRemainingAction()) {
                    score = 85;
                } else if (distance <= taskDoer.getMovementRange() + 1 && taskDoer.isRemainingAction()) {
                    score = (distance * 13 + 48);
                } else {
                    score = 38;
                }
                // The designated bridge worker is strongly preferred for this task regardless of
                // distance.
                if (isBridgeWorker) {
                    Log.e("Bridge", "MAster Bridge builder! :" + taskDoer.logMe());
                    score*=100f;
                }

                break;

            case 13:
            case 17:
                if (distance <= 1 && taskDoer.isRemainingAction()) {
                    score = 88;
                } else if (distance <= taskDoer.getMovementRange()+1 && taskDoer.isRemainingAction()) {
                    score = (distance * 16 + 43);
                } else {
                    score = 11;
                }

                break;
            case 19:
                // Together with the fixed divisor of 100 for this type, this keeps the task at the
                // bottom unless priority terms lift it.
                score = -1;
                break;
            default:
                //score=0 now
                break;
        }
        // The raw score and the possibly shortened distance are combined with the task priority
        // here.
        assignment.score = alterScoreOnDistance(task, score, distance);
    }


    /**
     * Lower priority values and higher priority modifiers give a better score;
     * positive scores are divided by the (adjusted) distance.
     */
    static public float alterScoreOnDistance(Ai.AiTask task, float score, float distance) {
        float distanceFlooredDevider = 1;
        // Types 18 and 8 use a fixed divisor of 2 and type 19 uses 100; the listed building types
        // use the square root of distance floored at 1, e.g. distance 9 gives 3.
        if (task.getTaskType() == 18 || task.getTaskType() == 8) distance = 2;
        else if (task.getTaskType() == 19) distance = 100;
        else if (task.getTaskType() == 10 || task.getTaskType() == 13
            || task.getTaskType() == 17
            || task.getTaskType() == 15
            || task.getTaskType() == 14
            || task.getTaskType() == 16
            || task.getTaskType() == 12
        ) {
            distance = (float) Math.sqrt(Math.max(distance, 1));
        }

        // Distance 0 leaves the divisor at 1.
        if (distance > 0) distanceFlooredDevider = distance;//avoid dividing by zero or a negative distance
        // For example, priority 5, modifier 1 and raw score 10 give 19 - 5 + 1 + 10 = 25; at
        // distance 4 for an attack task that becomes 6.25.
        score = (19 - task.priority + task.priorityModifier + score);
        // Zero and negative scores are not divided, so distance never makes a bad fit look less
        // bad.
        score = score > 0 ? score / distanceFlooredDevider : score;
        return score;
    }
}
