/*
 * Exercises the account screen against a ServerStandIn listening on the port of
 * Defines.SERVER_BASE, started before and stopped after each test. enter fills in and presses the
 * login or create form, and dialog polls the main looper until an ArtDialog whose message starts
 * with the expected text is showing, so each server round trip is awaited through the dialog that
 * reports it; ok then presses that dialog's OK. One test creates an account, logs out, is refused
 * a wrong password and logs back in; the other saves gems to the server, changes them locally and
 * loads the saved value back.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.library.zts.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ServerStandIn;

/** the account screen against the server stand-in */
@RunWith(RobolectricTestRunner.class)
public class AccountServerTest {
	ServerStandIn server;

	@Before
	public void start() throws Exception {
		// The port comes from the app's own server URL so its requests reach this server.
		server = ServerStandIn.start(java.net.URI.create(Defines.SERVER_BASE).getPort());
		freshAccount();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** the account cache is static; a logged id that differs from the cached one makes it start again */
	static void freshAccount() {
		// The "-" id is set only long enough for one read to reset the cache; removing the key
		// afterwards leaves no account logged in.
		Prefs.setString(RuntimeEnvironment.getApplication(), "acc_id", "-");
		new AccountDataHandler().getAccountData();
		Prefs.remove(RuntimeEnvironment.getApplication(), "acc_id");
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** waits for the server's answer: the dialog showing the text */
	static VisualPack.ArtDialog dialog(String text) throws InterruptedException {
		// Up to 250 rounds of idling and a 20 ms sleep, about 5 seconds, since the answer arrives
		// from another thread; startsWith lets a message with appended details match, and an
		// AssertionError ends the wait.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && d instanceof VisualPack.ArtDialog && ((VisualPack.ArtDialog) d).txtMsg.getText().toString().startsWith(text))
					return (VisualPack.ArtDialog) d;
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog " + text);
	}

	static void ok(String text) throws InterruptedException {
		dialog(text).btOK.performClick();
		// Idling after the click lets the dialog's handler run before the caller's next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AccountActivity screen() {
		return Robolectric.buildActivity(AccountActivity.class).setup().get();
	}

	static void enter(AccountActivity a, boolean login, String name, String pass) {
		((RadioButton) a.findViewById(login ? R.id.rbLogin : R.id.rbCreate)).setChecked(true);
		((TextView) a.findViewById(R.id.edName)).setText(name);
		((TextView) a.findViewById(R.id.edPass)).setText(pass);
		((TextView) a.findViewById(R.id.edPassAgain)).setText(pass);
		a.findViewById(login ? R.id.btLogin : R.id.btCreate).performClick();
	}

	static AccountActivity createAccount(String name) throws InterruptedException {
		AccountActivity a = screen();
		enter(a, false, name, "secret1");
		ok(str(R.string.account_ok_created));
		return a;
	}

	@Test
	public void createdAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
		AccountActivity a = createAccount("alice");
		// The test expects global id "1" for the first account the newly started server creates,
		// and the status label to end with its name.
		assertEquals("1", AccountDataHandler.getLoggedPlayerGlobalID());
		assertTrue(((TextView) a.findViewById(R.id.lbLoggedOrNot)).getText().toString().endsWith("alice"));

		// Tapping the login link while logged in asks to log out; after confirming, the
		// login/create form must be visible again.
		a.findViewById(R.id.txShowLogin).performClick();
		ok(str(R.string.account_logout_confirm));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llLoginCreate).getVisibility());
		enter(a, true, "alice", "wrong");
		ok(str(R.string.account_fail_username__or_pass_error));
		enter(a, true, "alice", "secret1");
		ok(str(R.string.account_ok_logged_in));
		assertEquals("alice", AccountDataHandler.getLoggedPlayerName());
	}

	@Test
	public void accountSavedToTheServerLoadsBack() throws Exception {
		createAccount("bob");
		AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemSet(42);
		// 42 is saved locally before uploading; isDirty being false afterwards shows the upload
		// cleared the pending local change.
		adh.saveAccountData();
		AccountActivity a = screen();
		a.findViewById(R.id.btSaveAcc).performClick();
		ok(str(R.string.account_acc_save_confirm));
		ok(str(R.string.ZTS_Finished));
		assertTrue(!AccountDataHandler.isDirty());

		// The local value is changed to 7 and saved, so only the load from the server can bring 42
		// back.
		adh.getAccountData().gemSet(7);
		adh.saveAccountData();
		a.findViewById(R.id.btLoadAcc).performClick();
		ok(str(R.string.account_acc_load_confirm));
		ok(str(R.string.ZTS_Finished));
		assertEquals(42, new AccountDataHandler().getAccountData().gemCount);
	}
}
