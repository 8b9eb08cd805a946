/* Stand-in for AndEngine's HUD: keeps its model (a scene in camera coordinates), draws nothing. */
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.Scene;

public class HUD extends Scene {
}
