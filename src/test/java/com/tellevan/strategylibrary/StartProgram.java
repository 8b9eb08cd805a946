/*
 * Runs the program end to end for a manual look rather than for assertions. StartRun takes the
 * splash through to the main menu, and then the splash's texts, the menu's texts and any dialog
 * over it are gathered. The menu window is drawn into a PNG, the Play button is pressed, and
 * everything is printed to standard output at once.
 */
package com.tellevan.strategylibrary;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: mvn -q test -Dtest=StartProgram (the name keeps it out of the normal test run).
 * Launches SplashScreen, follows to MainMenu, prints what the menu shows and saves its picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartProgram {

	@Test
	public void start() throws Exception {
		MainMenu menu = StartRun.splashToMainMenu();
		StringBuilder out = new StringBuilder("== Splash screen showed:\n");
		for (String text : StartRun.splashTexts)
			out.append(text).append('\n');
		out.append("== Main menu shows:\n").append(StartRun.texts(StartRun.content(menu)));
		for (Dialog dialog : StartRun.showingDialogs())
			out.append("== Dialog over it:\n").append(StartRun.texts(dialog.getWindow().getDecorView()));

		View decor = StartRun.content(menu);
		// The mdpi qualifier makes one dp one pixel, so the window is 360 by 640 pixels.
		int width = menu.getResources().getDisplayMetrics().widthPixels;
		int height = menu.getResources().getDisplayMetrics().heightPixels;
		// A view draws at the size its last layout gave it, so measuring and laying out first
		// fixes it at exactly the screen size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The picture goes to the directory named by the build.dir system property, or to target
		// when that property is not set.
		File png = new File(System.getProperty("build.dir", "target"), "main_menu.png");
		try (FileOutputStream stream = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		out.append("== Picture of the main menu: ").append(png.getAbsolutePath()).append('\n');
		// After the click, texts(decor) reads the same window again, which now shows what Play
		// brought up.
		StartRun.button(decor, menu.getString(R.string.screens_menu_play)).performClick();
		out.append("== After [").append(menu.getString(R.string.screens_menu_play)).append("] it shows:\n").append(StartRun.texts(decor));
		System.out.print(out);
	}
}
