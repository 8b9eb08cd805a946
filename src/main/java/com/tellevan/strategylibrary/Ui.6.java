package com.tellevan.strategylibrary;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.TooltipDialog;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.messaging.GameMessagesFragment;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    public HudButton hudHourGlass;
    public HudButton hudButtonFFW;
    public HudButton hudButtonFFWWWWWW;
    public HudButton hudButtonNextTurn;
    public ProgressBarManager progressBarManager;
    public AnimatedSprite spriteSelection;
    public AnimatedSprite spriteWayPoint;
    public ArrayList<HudButton> allHudButtons;

    enum EPositioning {
        CENTER, BOTTOM;
    }

    boolean isShowingAIProgress = false;
    EShowAiIsPlayingOptions isShowingAIProgressOption = EShowAiIsPlayingOptions.NORMAL;
    Unit[] unitList;
    int restartedCountAfterFinish = 0; // if ai cant do nothing

    public void setSelectionSize(AnimatedSprite as, Unit unit) {
        // Integer division truncates, so a 48-pixel tile gives tp 1 and any tile under 32 pixels
        // gives 0, which collapses the selection to nothing. For example, a 64-pixel tile and a
        // 2-column unit give a scale of 2 * 0.8 * 2 = 3.2, and it grows rightward from the left
        // edge.
        int tp = Defines.MAP_TILE_PIXELS / 32;// if tile is 64, tp == 2
        float size = 0.8f * tp;
        // The scale pivot is set to x 0, so scaling stretches to the right from the sprite's left
        // edge.
        as.setScaleCenterX(0);
        as.setScale(unit.unitSizeCol * size);
    }

    public void setSelectionMultiFrame(AnimatedSprite as) {
        as.stopAnimation(4);

    }

    public void hideSelection(Ui ui) {
        if (spriteSelection != null) {
            // The sprite is detached under the engine lock and the field is cleared, so later
            // calls do nothing.
            Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
            lock.lock();
            getMf().detachAnything(spriteSelection);
            spriteSelection = null;
            lock.unlock();
        }
    }

    public void hideWayPoint() {
        if (spriteWayPoint != null && getMf() != null) {
            Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
            lock.lock();
            spriteWayPoint.setVisible(false);
            lock.unlock();
        }
    }

    public void showWayPoint(Unit u) {
        if (spriteWayPoint != null && u.wayPoint != null) {
            showWayPoint(u.wayPoint);
        }
    }

    public void showWayPoint(WorldMap.TileLocation loc) {
        if (spriteWayPoint != null && loc != null) {
            Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();

            lock.lock();
            spriteWayPoint.setVisible(true);
            spriteWayPoint.setPosition(Ui.toScene(loc.column), Ui.toScene(loc.row));
            lock.unlock();
        }
    }

    public void removeShapeFrom(Entity ent, Shape shape) {
        getMf().scene.unregisterTouchArea(shape);
        getMf().detachAnything(shape);
    }

    public boolean isUnitHighlightShowableToCurrentUser(UiUnit u) {
        return getGame().turnHandler.currentObservingPlayer.isTileVisibleToPlayer(u.unit);

    }

    public Shape getHighlightShape() {
        // The rectangle is inset by the border width on its origin and shrunk by the same amount
        // in size.
        return new Rectangle(Defines.HIGHLIGHT_BORDERLINE_WIDTH + 0, Defines.HIGHLIGHT_BORDERLINE_WIDTH + 0, getScreenTileWidth() - Defines.HIGHLIGHT_BORDERLINE_WIDTH,
                getScreenTileWidth() - Defines.HIGHLIGHT_BORDERLINE_WIDTH, getMf().getVertexBufferObjectManager());
    }

    @Override
    public void showMessageTooltip(final WorldMap.TileLocation loc, final String hudButtonName, final String msgText, final Integer bgColor, final Integer textColor) {
        getMf().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = getMf().getLayoutInflater();
                View dialogLayout = inflater.inflate(R.layout.tooltip_content, null);
                if (textColor != null)
                    ((TextView) dialogLayout.findViewById(R.id.txMsg)).setTextColor(textColor);

                boolean hudName = hudButtonName != null;
                String msg = msgText;
                ((TextView) dialogLayout.findViewById(R.id.txMsg)).setText(msg);

                if (hudName) {
                    ButtonDefinition bd = getMf().layoutManager.getBtnDefSafe(hudButtonName);
                    if (bd == null) {
                        // The message is replaced with the missing button name, so the missing
                        // definition shows up on screen.
                        String test = "HUDBUTTON NOT_FOUND:>" + hudButtonName + "<" + msg;
                        ((TextView) dialogLayout.findViewById(R.id.txMsg)).setText(test);
                    }
                }
                final TooltipDialog tooltip = TooltipDialog.getToolTipCommon(getMf(), dialogLayout);
                Point point = new Point(100, 100);
                boolean top = true;
                if (loc != null) {
                    // The first point assumes the tooltip goes above the tile and is used only to
                    // pick a side. The point is then recomputed for the side that was chosen.
                    Point px = getTooltipPointToUnit(getMf(), loc, true);
                    top = isToolTipGravityToTop(px);
                    point = getTooltipPointToUnit(getMf(), loc, top);

                } else if (hudName) {
                    // (100, 100) is passed as the fallback. If no button matches, px stays at that
                    // point and is passed again as the fallback for the second call.
                    Point px = getTooltipPointToHudButton(true, point, hudButtonName);
                    top = isToolTipGravityToTop(px);
                    point = getTooltipPointToHudButton(top, px, hudButtonName);
                }

                tooltip.setGravity(top ? 0 : 1);
                tooltip.setLocation(new int[]{point.x, point.y});

                if (bgColor != null)
                    tooltip.setBackgroundColor(bgColor);
                tooltip.show();
            }
        });
    }

    public static Point getTooltipPointToUnit(GameForm mf, WorldMap.TileLocation loc, boolean top) {
        int x = Ui.toSceneTileCenter(loc.column);
        int y = Ui.toSceneTileCenter(loc.row);
        // Moves half a tile up or down from the tile center, so the anchor sits on the tile's top
        // or bottom edge.
        int newY = top ? y - Math.round(Ui.getScreenTileWidth() / 2) : y + Math.round(Ui.getScreenTileWidth() / 2);
        Point point = Ui.toPhoneCoordinates(mf, new Point(x, newY));
        return point;
    }

    public Point getTooltipPointToHudButton(boolean top, Point point, String hudButtonName) {
        try {
            ButtonDefinition bd = getMf().layoutManager.getBtnDef(hudButtonName);
            Point res = point;
            HudButton hb = null;
            for (HudButton butts : allHudButtons) {
                // This compares references, not content. If several buttons share the definition,
                // the last one in the list wins.
                if (butts.bd == bd)
                    hb = butts;
            }
            if (hb != null) {
                int xx = Math.round(hb.getX() + (hb.getWidthScaled() / 2));
                int yy = top ? Math.round(hb.getY()) : Math.round(hb.getY() + hb.getHeightScaled());
                Point buttonPoint = new Point(xx, yy);
                res = Ui.toPhoneCoordinatesHUD(getMf(), buttonPoint);

            }
            return res;
        } catch (Exception e) {
            return point;
        }
    }

    public boolean isToolTipGravityToTop(Point point) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getMf().getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        int halfScreenHeight = displaymetrics.heightPixels / 2;
        // Screen y grows downward, so a point at or below the middle gives true and the tooltip
        // goes above its anchor. Exactly half the height counts as the lower half.
        boolean top = halfScreenHeight <= point.y;
        return top;
    }

    @Override
    public void showMessageFadingFrontal(String msg) {
        getMf().spotTextManager.showTextForPlayerEmulationFrontMessage(msg);
    }

    @Override
    public void showMessageFadingStatus(String msg) {
        getMf().spotTextManager.showTextForPlayerEmulationStatus(msg);
    }


    @Override
    public void showMessage(Integer title, final int msg, final boolean isToast) {
        String title2 = title == null ? null : Lang.getString(title);
        String msg2 = Lang.getString(msg);
        showMessage(title2, msg2, isToast);
    }

    @Override
    public void showMessage(String title, final String msg, final boolean isToast) {
        // A null title falls back to the generic information title. Toasts ignore the title
        // entirely.
        final String titleFinal = title == null ? Lang.getString(R.string.ZTS_Information) : title;
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The dialog is skipped if the activity has gone away by the time the UI thread
                // runs this.
                if (!Tools.isActivityAlive(getMf()))
                    return;
                if (isToast) {
                    Toast.makeText(getMf(), msg, Toast.LENGTH_LONG).show();
                    return;
                }

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());

                dialog.txtTitle.setText(titleFinal);
                dialog.txtMsg.setText(msg);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                try {
                    dialog.show();
                } catch (Exception e) {
                    // The message text is rethrown with the stack trace, so the failing dialog can
                    // be identified.
                    throw new RuntimeException("Dialog msg: " + msg + " err:" + Log.getStackTraceString(e));
                }
            }
        });

    }

    @Override
    public void showMessageEx(final Integer title, final Integer msg, final Integer buttTxt, final View.OnClickListener ocl) {
        getMf().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (!Tools.isActivityAlive(getMf()))
                    return;

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                // title and msg are unboxed, so both must be non-null.
                dialog.txtTitle.setText(title.intValue());
                dialog.txtMsg.setText(msg.intValue());
                dialog.btCancel.setVisibility(View.GONE);
                // The dialog cannot be dismissed with Back. With a caller listener, that listener
                // must close it.
                dialog.setCancelable(false);
                if (ocl == null) {
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                } else {
                    dialog.btOK.setOnClickListener(ocl);
                    // The custom button text is applied only when a caller listener is given.
                    if (buttTxt != null)
                        dialog.btOK.setText(buttTxt.intValue());
                }

                dialog.show();
            }
        });
    }

    @Override
    public void showMessagesActivity() {
        // The fragment reads its mode and activity from static fields, so these must be set before
        // it is created.
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.SHOW;
        GameMessagesFragment frag = new GameMessagesFragment();
        frag.setRetainInstance(true);
        frag.show(getMf().getFragmentManager(), "tag");

    }

    public void showMessagesActivityWithXYData(int row, int column) {
        GameMessagesFragment.mf = getMf();
        GameMessagesFragment.viewMode = GameMessagesFragment.EMode.INSERT_WITH_LOCATION;
        GameMessagesFragment frag = new GameMessagesFragment();
        // The target tile is passed through static fields before show, since the fragment has no
        // arguments.
        GameMessagesFragment.signalToRow = row;
        GameMessagesFragment.signalToCol = column;
        frag.setRetainInstance(true);
        frag.show(getMf().getFragmentManager(), "tag");

    }

    public void showAiIsPlayingUpdateProgressBar(int progress) {
        if (isShowingAIProgress) {
            if (this.isUserNeedsAnimations())
                progressBarManager.changePosition(EPositioning.BOTTOM);
            else
                progressBarManager.changePosition(EPositioning.CENTER);

            int hadProgress = progress;
            // A progress of 0 is shown as 2, so a bar that has just started is not drawn empty.
            if (progress == 0)
                hadProgress = 2;
            progressBarManager.currentProgress = hadProgress;
            progressBarManager.refresh();
        }
    }

    @Override
    public void showAiIsPlaying(EShowAiIsPlayingOptions options) {
        if (getMf() == null)
            return;

        final Engine engine = getMf().getEngine();
        if (engine == null)
            return;

        // The engine lock keeps the update thread from seeing the HUD half switched between human
        // and AI mode.
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        isShowingAIProgress = true;
        isShowingAIProgressOption = options;
        // The map stays read-only while the AI acts and is released again in showAiIsNotPlaying.
        getMf().setReadonlyModeTemporary(true);
        hudButtonNextTurn.setVisible(false);
        // The fast-forward buttons appear only when animations are shown. The slower one is left
        // out in the no-animation-but-visible mode.
        if (this.isUserNeedsAnimations()) {
            if (!this.isUserNeedsNoAnimationsButNeedsVisibility())
                hudButtonFFW.setVisible(true);
            hudButtonFFWWWWWW.setVisible(true);
        }

        PreparedTextures.PreparedTextureHolder pth = hudHourGlass.bd.loadedTextureHolder;
        // The hourglass overlay is loaded in the current player's color.
        hudHourGlass.overTexture.setTextureRegion(pth.getTextureAndLoadIfNecessary(getMf().getTextureManager(), getMf().game.turnHandler.currentPlayer.getColor()));
        hudHourGlass.setVisible(true);
        hudHourGlass.overTexture.animate(200L);

        lock.unlock();
    }

    @Override
    public void showAiIsNotPlaying() {
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();
        isShowingAIProgress = false;
        hudButtonNextTurn.setVisible(true);
        hudButtonFFW.setVisible(false);
        hudButtonFFWWWWWW.setVisible(false);
        hudHourGlass.setVisible(false);
        // The progress bar is released here, so the next AI turn starts with a fresh one.
        progressBarManager.release();
        getMf().setReadonlyModeTemporary(false);

        lock.unlock();
    }

    public void startAiTaskExecutions() {
        if (Defines.isL())
            Defines.logv("AIR", "STARTING AI!");
        // The counter is reset before the first generation so every AI turn gets the full number
        // of retries.
        restartedCountAfterFinish = 0;
        showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        if (Defines.isL())
            Defines.logv("AIR", "First gen is done");
        // This passes false because unitList was just generated. Recalculating here would throw
        // that list away.
        nextAiTaskExecution(false);

    }

    public void finishAITaskExecutions() {

        if (Defines.isL())
            Defines.loge("postBasicTask", "finishAITaskExecutions");

        showAiIsNotPlaying();
        // The turn is advanced only for AI-controlled or neutral players.
        if (getMf().game.turnHandler.currentPlayer.isAiControlled() || getMf().game.turnHandler.currentPlayer.isNeutral()) {
            if (Defines.isL())
                Defines.logv("AIR", "ENDING AI NEW or OLD WAY: next turn");
            getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
        }
    }

    // executes every generated AI task at once, without waiting for animations
    public void nextAITaskUltraHidden() {
        if (Defines.isL())
            Defines.logv("AIR", "unit tasks gather");
        // A null result ends the pass with nothing posted. Units whose task is null are skipped.
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        if (unitList == null) {
            return;
        } else {
            if (Defines.isL())
                Defines.logv("AIR", "unit tasks got:" + unitList.length);
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null)
                {
                    BasicTaskToPost task = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    // The task is cleared before it is executed, so a later pass over the same
                    // list skips this unit.
                    unitList[i].clearAiTask();
                    if (task != null) {
                        WorldMap.TileLocation loc = getGame().mWorldMap.getTileLocation(task.getRow(), task.getColumn());
                        // attack tasks aim at a location based on accuracy
                        if (task.getTaskType() == 2) {
                            Unit attackedUnitCampDestroy = getMf().game.mWorldMap.getTileUnits()[task.getRow()][task.getColumn()];
                            if (attackedUnitCampDestroy != null)
                                loc = attackedUnitCampDestroy.getCenterOfAttackBasedOnAccuracy(task.getUnitExecutor(), loc);
                        }
                        postBasicTaskEffectiveExecutions((UiUnit) task.getUnitExecutor().uiReference, loc.row, loc.column, task, false);
                    }
                }
            }
            if (Defines.isL())
                Defines.logv("AIR", "unit tasks ready");
        }
    }

    public synchronized void nextAiTaskExecution_SPEEDUP_FUCKED(boolean recalculate) {
        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING AI? next ai task exec");
        if (recalculate) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI!");
            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        }
        int myCount = 0;
        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING : unitlist start");
        if (unitList != null) {
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null)
                {
                    BasicTaskToPost task = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    unitList[i].clearAiTask();
                    if (task != null) {
                        if (postBasicTask(task, true, false, false)) {
                            return;
                        }
                    }
                }
            }
        }
        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING : unitlist end");

        if (getMf() == null)
            return;

        if (Defines.isL())
            Defines.logv("AIR", "BAD VERSION RESTARTING AI AT END OF CYCLE!");
        // When retries are used up, myCount is set to 1 and that triggers the finish step below.
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            myCount = 1;
        }

        if (myCount == 1) {
            finishAITaskExecutions();
        }

    }

    public synchronized void nextAiTaskExecution(boolean recalculate) {

        // Without animations, a recalculation is handed to startAiTaskExecutions2 and the rest of
        // this method is skipped.
        if (!isUserNeedsAnimations() && recalculate) {
            startAiTaskExecutions2(false);
            return;
        }

        if (Defines.isL())
            Defines.logv("AIR", "RESTARTING AI? next ai task exec, recalculate need?:" + recalculate);
        if (recalculate) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI! recalculating...");
            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);
        }
        if (unitList != null) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING : unitlist start, size:" + unitList.length);
            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null)
                {
                    progressBarCheck(i);
                    BasicTaskToPost task = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
                    unitList[i].clearAiTask();
                    // The unit's task is cleared before posting. If posting returns true, the loop
                    // stops and the remaining units keep their tasks in unitList for the next call
                    // with recalculate false.
                    if (task != null && postBasicTask(task, true, false, false))
                        return;
                }
            }
        }
        if (Defines.isL())
            Defines.logv("AIR", "RESTARTING : unitlist end");
        if (getMf() == null)
            return;
        Engine engine = getMf().getEngine();
        if (engine == null)
            return;
        // When the list runs out, the tasks are regenerated and the cycle runs again, up to
        // AI_RETRY_COUNT times. Only startAiTaskExecutions resets the counter, which bounds this
        // recursion.
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI AT END OF CYCLE! restartedCountAfterFinish:" + restartedCountAfterFinish);
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            if (Defines.isL())
                Defines.logv("AIR", "RESTARTING AI AT END OF CYCLE? NOOOO more! restartedCountAfterFinish:" + restartedCountAfterFinish);
            // Once retries are used up, the AI display is taken down before the turn is passed on.
            showAiIsNotPlaying();
            // The turn is passed only for AI-controlled or neutral players, so a human player's
            // turn never ends here.
            if (getMf().game.turnHandler.currentPlayer.isAiControlled() || getMf().game.turnHandler.currentPlayer.isNeutral()) {
                getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
            }
        }
    }

}
