/*
 * Builds the account screen and talks to the account server for it. onCreateView binds every view
 * field, then refreshView creates one AccountDataHandler and hands it to four init methods, which
 * fill the gem, XP, login, email and save/load controls and attach their listeners. The net
 * methods each build a GET URL from Defines constants and send it with httpGet. They map the
 * server's result string to a message and show it in an ArtDialog, whose OK handler applies any
 * follow-up, such as storing the account id and name in Prefs. The static methods read that stored
 * name and decide user roles from UserPermissions flags and fixed name lists.
 */
package com.tellevan.strategylibrary;

import static com.library.zts.ZTSPacket.cmpString;
import static com.library.zts.ZTSPacket.isInternetConnected;
import static com.library.zts.ZTSPacket.isStrEmpty;
import static com.library.zts.ZTSPacket.repStr;
import static com.tellevan.strategylibrary.core.Tools.handleNetTechnicalError;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp.OnHttpFinishedListener;
import com.library.zts.ZTSHttp.ResponsePack;
import com.library.zts.ZTSHttp.httpGet;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler.AccountData;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Holds references to the account screen's views and the listeners bound to them; the static role
 * checks below work without an instance, through ZTSApplication.getContext().
 */
public class AccountFragment extends Fragment {
	/**
	 * Prefs key for the account name. It is written only after a login or create succeeds, and
	 * every name-based role check below reads it.
	 */
	public static final String PREF_KEY_ACC_NAME = "acc_name";
	public static final String ARG_ITEM_ID = "item_id";

	
	/**
	 * Prefs key where the server-issued user id is stored next to the name after a successful
	 * login or create.
	 */
	public static final String PREF_KEY_ACC_ID = "acc_id";
	/**
	 * View references assigned by initFindComponents. They stay null until onCreateView has run,
	 * so the listeners and net callbacks that touch them rely on the view having been created.
	 */
	TextView txAskPassword;
	Button btCreate;
	TextView edName;
	LinearLayout llLoginCreate;
	ImageView btClose;
	TextView edPass;
	TextView edPassAgain;
	Button btLoadAcc;
	Button btSaveAcc;
	Button btLogin;
	TextView txForgot;
	Button btEmailAssign;
	Button btEmailCodeValidate;
	LinearLayout llEmailCode;
	LinearLayout llEmail;
	TextView lbLoggedOrNot;
	ImageView imgStaticGem;
	EditText edEmail;
	EditText edVerificationCode;
	TextView txEmailValid;
	TextView edReferral;
	TextView txReferralLink;
	TextView txtGems;
	TextView txXp;

	RadioButton rbLogin;
	TextView txShowLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The view is inflated unattached (false), because the fragment manager adds the returned
		// view to the container itself.
		final View rootView = inflater.inflate(R.layout.account_fragment, container, false);
		// Binding must happen before refreshView and before any listener is set, since the init
		// methods dereference these fields directly.
		initFindComponents(rootView);

		btClose.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing the account screen ends the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});

		// Fills values and attaches listeners; it runs again after a successful login or create,
		// so it must tolerate being called more than once on the same views.
		refreshView();
		rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
		return rootView;
	}

	/**
	 * Reloads the account state into the screen. A fresh AccountDataHandler is built from the
	 * activity each time, and the same instance is captured by all the listeners created in one
	 * pass. A gem tap and a save button set up together therefore act on the same data object.
	 */
	private void refreshView() {
		final AccountDataHandler adh = new AccountDataHandler(getActivity());
		initGemControls(adh);
		initAccountControls(adh);
		initEmailValidatorControls(adh);
		initSaveLoadButtons(adh);
	}

	private void initFindComponents(View rootView) {
		llLoginCreate = rootView.findViewById(R.id.llLoginCreate);
		txShowLogin = rootView.findViewById(R.id.txShowLogin);
		txAskPassword = rootView.findViewById(R.id.txAskPassword);
		rbLogin = rootView.findViewById(R.id.rbLogin);
		btCreate = rootView.findViewById(R.id.btCreate);
		btClose = rootView.findViewById(R.id.btClose);
		edPassAgain = rootView.findViewById(R.id.edPassAgain);
		edReferral = rootView.findViewById(R.id.edReferral);
		edPass = rootView.findViewById(R.id.edPass);
		edName = rootView.findViewById(R.id.edName);
		btLogin = rootView.findViewById(R.id.btLogin);
		btSaveAcc = rootView.findViewById(R.id.btSaveAcc);
		btLoadAcc = rootView.findViewById(R.id.btLoadAcc);
		btEmailAssign = rootView.findViewById(R.id.btEmailAssign);
		btEmailCodeValidate = rootView.findViewById(R.id.btEmailCodeValidate);
		edEmail = rootView.findViewById(R.id.edEmail);
		edVerificationCode = rootView.findViewById(R.id.edVerificationCode);
		llEmailCode = rootView.findViewById(R.id.llEmailCode);
		llEmail = rootView.findViewById(R.id.llEmail);
		lbLoggedOrNot = rootView.findViewById(R.id.lbLoggedOrNot);
		imgStaticGem = rootView.findViewById(R.id.imgStaticGem);
		// The gem counter is bound to R.id.textGems, whose id does not follow the field name.
		txtGems = rootView.findViewById(R.id.textGems);
		txEmailValid = rootView.findViewById(R.id.txEmailValid);
		txForgot = rootView.findViewById(R.id.txForgot);
		txReferralLink = rootView.findViewById(R.id.txReferralLink);
		txXp = rootView.findViewById(R.id.txXp);
	}

	/**
	 * Sets up the email block. The address field shows the stored validated email, the code-entry
	 * section starts hidden and the assign button starts disabled until the text is edited. The
	 * whole block is shown only when an account exists, and it is hidden entirely when the email
	 * module switch is off.
	 */
	private void initEmailValidatorControls(final AccountDataHandler adh) {
		String email = adh.getAccountData().validEmail;
		// When this method runs again after a validation, the watcher attached on the earlier run
		// fires on this setText and enables the assign button. The disabling steps below come
		// after it and so override it.
		edEmail.setText(email);

		enableEmailValidate(false);
		llEmail.setVisibility(AccountDataHandler.hasAccount()
				? View.VISIBLE : View.GONE);
		btEmailAssign.setEnabled(false);
		// The "email not validated" hint appears only for a logged-in account that has no email
		// yet.
		txEmailValid.setVisibility(AccountDataHandler.hasAccount() && !adh.hasEmail()? View.VISIBLE : View.GONE);

		// The module switch overrides every visibility choice made above, so it is applied last.
		if (!Defines.SWITCH_ENABLE_ACCOUNT_EMAIL_MODULE) {
			llEmail.setVisibility(View.GONE);
			btEmailAssign.setEnabled(false);
			txEmailValid.setVisibility(View.GONE);
			edEmail.setVisibility(View.GONE);
			txForgot.setVisibility(View.GONE);
		}

		edEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Any edit invalidates a pending verification: the code section is hidden and
				// cleared, and the assign button becomes available to send the new address.
				enableEmailValidate(false);
				btEmailAssign.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		btEmailAssign.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = String.valueOf(edEmail.getText());
				netChangeEmailAddress(email);
			}
		});
		btEmailCodeValidate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = String.valueOf(edEmail.getText());
				String code = String.valueOf(edVerificationCode.getText());
				// Sends both the address currently in the field and the entered code, so the
				// server can check that the code belongs to that address.
				netValidateEmailAddress(email, code, adh);
			}
		});
	}

	/**
	 * Shows the gem count and XP text from the handler's account data, and makes the static gem
	 * image a debug control for testers.
	 */
	private void initGemControls(final AccountDataHandler adh) {
		txtGems.setText(String.valueOf(adh.getAccountData().gemCount));
		txXp.setText(adh.getAccountData().getXp().getLevelAndLevelXpPerTotalXP());
		imgStaticGem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only users passing isUserTester get the gem bonus. For example, a count of 25
				// becomes 35, is shown at once and is then persisted through saveAccountData.
				if (isUserTester()) {
					adh.getAccountData().gemAdd(10, null);
					txtGems.setText(String.valueOf(adh.getAccountData().gemCount));
					adh.saveAccountData();
				}
			}
		});

	}

	/**
	 * Sets up login and creation. With a stored account it shows the logged-in name and the "show
	 * login" and "ask password" links, and hides the login/create panel. Without one it shows "not
	 * logged" and disables save/load. In both cases it attaches one shared validator to the login
	 * and create buttons, plus the mode switch, "forgot password" and referral listeners.
	 */
	private void initAccountControls(final AccountDataHandler adh) {
		String accName;
		if (AccountDataHandler.hasAccount()) {
			// The label uses the name saved in Prefs at the last successful login or create.
			accName = Prefs.getString(getActivity(), PREF_KEY_ACC_NAME, null);
			lbLoggedOrNot.setText(Lang.getString(R.string.account_logged_as)
					+ " " + accName);
			txShowLogin.setVisibility(View.VISIBLE);
			txAskPassword.setVisibility(View.VISIBLE);
			llLoginCreate.setVisibility(View.GONE);
			SpannableString content = new SpannableString(
					Lang.getString(R.string.account_show_login));
			// The underline spans the full string (0 to length) so the text reads as a link.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			txShowLogin.setText(content);

			SpannableString content2 = new SpannableString(
					Lang.getString(R.string.account_ask_password));
			content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
			txAskPassword.setText(content2);
			txShowLogin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(R.string.account_logout_confirm);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Confirming only reveals the login/create panel and hides the link;
							// no stored account data is changed here.
							llLoginCreate.setVisibility(View.VISIBLE);
							txShowLogin.setVisibility(View.GONE);
							dialog.cancel();
						}
					});
					dialog.show();
				}
			});
			txAskPassword.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Asks the server for this account's password using the stored id and name;
					// the reply is shown in a dialog.
					netUserGetPass(getActivity());
				}
			});
		} else {
			lbLoggedOrNot.setText(R.string.account_logged_none);
			btSaveAcc.setEnabled(false);
			btLoadAcc.setEnabled(false);
		}

		// One listener serves both buttons. rbLogin decides whether the request is a login or a
		// create, which is why the mode switch enables only one of the two buttons at a time.
		OnClickListener ocl = new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean login = rbLogin.isChecked();
				// Zero means no local error; the first failing check below sets a message id and
				// stops the request from being sent.
				int errorMsgId = 0;

				// Checks run in order: network, name length, then (only when creating) password
				// length and confirmation. For example, name "ab" fails at length 2 < 3. Creating
				// with password "abcd" fails at 4 < 5. A login with any password of length 0 or
				// more passes straight to the server.
				if (!isInternetConnected(getActivity(), false)) {
					errorMsgId = R.string.account_fail_net_precheck_error;
				} else if (edName.getText().toString().length() < 3) {
					errorMsgId = R.string.account_fail_name_length;
				} else if (!login) {
					if (edPass.getText().toString().length() < 5) {
						errorMsgId = R.string.account_fail_pass_length;
					} else if (!cmpString(edPass.getText().toString(),
							edPassAgain.getText().toString())) {
						errorMsgId = R.string.account_fail_reenter;
					}
				}

				if (errorMsgId != 0) {
					final ArtDialog dialog = VisualPack.ArtDialog
							.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Information);
					dialog.txtMsg.setText(errorMsgId);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				} else {
					// Passing null makes netLoginOrCreateAccount build its own AccountDataHandler;
					// the referral text is sent even when its field is hidden.
					netLoginOrCreateAccount(null, login, edName.getText()
							.toString(), edPass.getText().toString(),
							edReferral.getText().toString());
				}
			}
		};
		btLogin.setOnClickListener(ocl);
		btCreate.setOnClickListener(ocl);
		rbLogin.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Login mode hides the password confirmation and the referral link, and create
				// mode shows them. The referral field itself is always hidden here and is revealed
				// only by tapping the referral link.
				btCreate.setEnabled(!isChecked);
				btLogin.setEnabled(isChecked);
				edPassAgain.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				edReferral.setVisibility(View.GONE);
				txReferralLink
						.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});
		txForgot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ArtDialog dialog = VisualPack.ArtDialog
						.makeArtDialog(getActivity());
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(R.string.account_forgot_password_ask);
				dialog.btCancel.setVisibility(View.VISIBLE);
				// An EditText is injected into the dialog's llInject area and prefilled with the
				// stored validated email, so the user can confirm or type an address.
				final EditText emailField = new EditText(getActivity());
				dialog.llInject.addView(emailField);
				emailField.setText(adh.getAccountData().validEmail);
				dialog.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request is sent and the dialog closed at once; the server's answer
						// arrives later in a separate dialog.
						netSendForgotPassEmail(adh, emailField.getText()
								.toString());
						dialog.cancel();
					}
				});
				dialog.show();
			}
		});
		txReferralLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any earlier referral code before revealing the field, so a hidden stale
				// value is not reused.
				edReferral.setText(null);
				edReferral.setVisibility(View.VISIBLE);
				txReferralLink.setVisibility(View.GONE);
			}
		});
		SpannableString content = new SpannableString(
				Lang.getString(R.string.account_forgot_password));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txForgot.setText(content);

	}

	/**
	 * The save and load buttons act only while AccountDataHandler reports a logged-in global id;
	 * the upload and download are done by AccountDataHandler's static net methods.
	 */
	private void initSaveLoadButtons(final AccountDataHandler adh) {
			btSaveAcc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AccountDataHandler.getLoggedPlayerGlobalID(getActivity()) != null)
						AccountDataHandler.netSaveAccountToServer(getActivity(), adh);
				}
			});
			btLoadAcc.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AccountDataHandler.getLoggedPlayerGlobalID(getActivity()) != null)
						AccountDataHandler.netLoadAccountFromServer(getActivity(), adh);
				}
			});
	}


	/**
	 * Shows or hides the verification code section and toggles its controls. The module switch
	 * forces the off state. The code field is cleared on every call, including when it is enabled,
	 * so each new verification starts empty.
	 */
	private void enableEmailValidate(boolean enable) {
		if (!Defines.SWITCH_ENABLE_ACCOUNT_EMAIL_MODULE)
			enable = false;
		llEmailCode.setVisibility(enable ? View.VISIBLE : View.GONE);
		btEmailCodeValidate.setEnabled(enable);
		edVerificationCode.setEnabled(enable);
		edVerificationCode.setText("");
	}

	/**
	 * Sends a LOGIN or CREATE request and handles the reply. loginOrCreate true means login. Name,
	 * password and referral are URL-encoded first. The reply is unzipped into an AccountDataPack
	 * and its result string is mapped to a message. Login state is stored only from the dialog's
	 * OK handler, and only for OK_CREATED or OK_LOGGED. Always returns true because the request
	 * runs through the listener and its outcome is not known on return.
	 */
	public boolean netLoginOrCreateAccount(final AccountDataHandler adhIn,
			final boolean loginOrCreate, final String name, String pass,
			String r) {
		// The activity is captured once, before the request, so the callback uses the same
		// reference even though it runs after the request finishes.
		final Activity a = getActivity();
		final AccountDataHandler adh = adhIn == null ? new AccountDataHandler(
				a) : adhIn;
		pass = getEncodedString(pass);
		final String encName = getEncodedString(name);
		r = getEncodedString(r);
		// Example URL shape: base?project=PREFIX&name=a%2Bb&pass=...&task=CREATE&r=, where an
		// empty referral gives an empty r value.
		String url = Defines.URL_ACC_CREATE_LOGIN + "?project="
				+ Defines.APP_PREFIX + "&name=" + encName + "&pass=" + pass
				+ "&task=" + (loginOrCreate ? "LOGIN" : "CREATE") + "&r=" + r;
		new httpGet(url, new OnHttpFinishedListener() {

			@Override
			public void OnHttpFinished(final ResponsePack pack) {
				// handleNetTechnicalError returns true when it has dealt with a transport-level
				// failure, and then no result parsing is attempted.
				if (handleNetTechnicalError(a, pack))
					return;
				String json = ZTSPacket.Serializing
						.getStringUnzipped(pack.resultData);
				final AccountDataPack adp = adh.getGson().fromJson(json,
						AccountDataPack.class);
				// A missing or unparsable body is treated as fatal: a RuntimeException is thrown
				// from the callback instead of showing a dialog.
				if (adp == null)
					throw new RuntimeException(
							"netLoginOrCreateAccount AccountDataPack is null");
				int resultMsgId = 0;
				if (cmpString(pack.result, "BAD_USER_OR_PASS")) {
					resultMsgId = R.string.account_fail_username__or_pass_error;
				} else if (cmpString(pack.result, "NO_NET_CONNECTION")) {
					resultMsgId = R.string.account_fail_net;
				} else if (cmpString(pack.result, "USERNAME_ALREADY_EXISTS")) {
					resultMsgId = R.string.account_fail_username_not_avail;
				} else if (cmpString(pack.result, "WRONG_REFERRAL_CODE")) {
					resultMsgId = R.string.account_fail_referral_not_existst;
				} else if (cmpString(pack.result, "OK_CREATED")) {
					resultMsgId = R.string.account_ok_created;
				} else if (cmpString(pack.result, "OK_LOGGED")) {
					resultMsgId = R.string.account_ok_logged_in;
				}
				// Without an activity no dialog is shown, and nothing is stored, because storing
				// happens only from the dialog's OK button.
				if (a != null) {
					final ArtDialog dialog = VisualPack.ArtDialog
							.makeArtDialog(a);
					dialog.txtTitle.setText(R.string.ZTS_Information);
					if (resultMsgId != 0) {
						dialog.txtMsg.setText(resultMsgId);
					} else {
						// An unrecognised result is shown through the account_fail_unknown_result
						// template, with the raw server result inserted by repStr.
						String msg = repStr(a,
								R.string.account_fail_unknown_result,
								pack.result);
						dialog.txtMsg.setText(msg);
					}
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cmpString(pack.result, "OK_CREATED")
									|| cmpString(pack.result, "OK_LOGGED")) {
								// The id and the name as typed (not the URL-encoded one) are
								// stored first, so that the handler created next and the role
								// checks see the new account.
								Prefs.setString(a, PREF_KEY_ACC_ID, adp.userid);
								Prefs.setString(a, PREF_KEY_ACC_NAME, name);
								new AccountDataHandler(a)
										.userLoggedInEvent(adp.userid);
								// Only a login restores data from the server. The packed userdata
								// is unzipped and parsed with the handler's Gson into AccountData,
								// and it replaces the local data only when parsing returns an
								// object. Creating an account keeps the local data.
								if (cmpString(pack.result, "OK_LOGGED")
										&& !isStrEmpty(adp.userdata)) {
									String json = ZTSPacket.Serializing
											.getStringUnzipped(adp.userdata);
									AccountData ad = adh.getGson().fromJson(json, AccountData.class);
									if (ad != null) {
										adh.setAccountData(ad);
									}
								}
								// Rebuilds the screen state so the logged-in layout and the
								// restored gems and XP appear.
								refreshView();
							}
							dialog.cancel();
						}
					});
					dialog.show();
				}
			}
		}).execute("");
		return true;
	}

	/**
	 * Encodes a query value as UTF-8 form encoding; for example "a b&c" becomes "a+b%26c". If the
	 * charset is rejected, the trace is printed and the empty string is returned, so the parameter
	 * is sent blank.
	 */
	public String getEncodedString(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Asks the server to attach an email to the logged-in account. When the result is OK,
	 * confirming the dialog opens the verification code section and disables the assign button
	 * until the field is edited again. INVALID_PARAM, INVALID_EMAIL and FAIL_ADDING_EMAIL each map
	 * to their own message, and any other result shows its raw code.
	 */
	public void netChangeEmailAddress(final String email) {
		String urlUserId = AccountDataHandler.getLoggedPlayerGlobalID();
		final Activity act = getActivity();
		String url = Defines.URL_ACC_CHANGE_EMAIL + "?project="
				+ Defines.APP_PREFIX + "&us=" + urlUserId + "&email=" + email;
		new httpGet(url, new OnHttpFinishedListener() {

			@Override
			public void OnHttpFinished(ResponsePack pack) {
				if (handleNetTechnicalError(act, pack))
					return;
				// The fallback English text keeps the raw result visible when it matches none of
				// the known codes.
				String txt = "Email change: unknown error code:" + pack.result;
				final boolean success = cmpString(pack.result, "OK");
				if (success)
					txt = Lang.getString(R.string.account_email_chg_success);
				else if (cmpString(pack.result, "INVALID_PARAM"))
					txt = Lang
							.getString(R.string.account_email_chg_fail_user_not_found);
				else if (cmpString(pack.result, "INVALID_EMAIL"))
					txt = Lang
							.getString(R.string.account_email_chg_fail_wrong_email);
				else if (cmpString(pack.result, "FAIL_ADDING_EMAIL"))
					txt = Lang
							.getString(R.string.account_email_chg_fail_email_send);

				final ArtDialog dialog = VisualPack.ArtDialog
						.makeArtDialog(act);
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(txt);
				dialog.btCancel.setVisibility(View.GONE);

				dialog.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The UI switches to code entry only after the user acknowledges success,
						// not when the response arrives.
						if (success) {
							enableEmailValidate(true);
							btEmailAssign.setEnabled(false);
						}
						dialog.cancel();
					}
				});
				dialog.show();
			}
		}).execute("");
	}

	/**
	 * Submits the address and its verification code for the logged-in user. When the server
	 * answers OK and the user confirms, the address is stored as validEmail, saved, and the email
	 * controls are rebuilt from the updated data.
	 */
	public void netValidateEmailAddress(final String email, String code,
			final AccountDataHandler adh) {
		String urlUserId = AccountDataHandler.getLoggedPlayerGlobalID();
		final Activity act = getActivity();
		String url = Defines.URL_ACC_VALIDATE_EMAIL + "?project="
				+ Defines.APP_PREFIX + "&us=" + urlUserId + "&email=" + email
				+ "&code=" + code;
		new httpGet(url, new OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ResponsePack pack) {
				if (handleNetTechnicalError(act, pack))
					return;
				String txt = "Email validation: unknown error code:"
						+ pack.result;
				final boolean success = cmpString(pack.result, "OK");
				if (success)
					txt = Lang.getString(R.string.account_email_validate_success);
				else if (cmpString(pack.result, "INVALID_PARAM"))
					txt = Lang
							.getString(R.string.account_email_chg_fail_user_not_found);
				else if (cmpString(pack.result, "INVALID_EMAIL_USER_MATCH"))
					txt = Lang
							.getString(R.string.account_email_validate_fail_no_user_match);
				else if (cmpString(pack.result, "WRONG_CODE"))
					txt = Lang
							.getString(R.string.account_email_validate_fail_wrong_code);

				final ArtDialog dialog = VisualPack.ArtDialog
						.makeArtDialog(act);
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(txt);
				dialog.btCancel.setVisibility(View.GONE);
				// The dialog cannot be dismissed without OK, so on success the OK handler, which
				// stores the validated address, is the only way to close it.
				dialog.setCancelable(false);
				dialog.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (success) {
							adh.getAccountData().validEmail = email;
							adh.saveAccountData();
							initEmailValidatorControls(adh);
						}
						dialog.cancel();
					}
				});
				dialog.show();
			}
		}).execute("");
	}

	/**
	 * Requests a password-reset email for the given address; the dialog reports the server's
	 * outcome. Any result other than the five listed codes is shown raw after a generic prefix.
	 */
	public void netSendForgotPassEmail(final AccountDataHandler adh,
			final String email) {
		final Activity act = getActivity();
		String url = Defines.URL_ACC_FORGOT_PASS_ASK_FOR + "?project="
				+ Defines.APP_PREFIX + "&email=" + email;
		new httpGet(url, new OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ResponsePack pack) {
				if (handleNetTechnicalError(act, pack))
					return;
				String txt = "Email validation: unknown error code:"
						+ pack.result;
				if (cmpString(pack.result, "OK"))
					txt = Lang.getString(R.string.account_forgot_password_success);
				else if (cmpString(pack.result, "INVALID_PARAM"))
					txt = Lang
							.getString(R.string.account_forgot_password_fail_user_not_found);
				else if (cmpString(pack.result, "USER_NO_EMAIL_ADDRESS"))
					txt = Lang
							.getString(R.string.account_forgot_password_fail_no_valid_email2);
				else if (cmpString(pack.result, "EMAIL_SEND_ERROR"))
					txt = Lang
							.getString(R.string.account_forgot_password_fail_email_send_error);
				else if (cmpString(pack.result, "INVALID_EMAIL"))
					txt = Lang.getString(R.string.account_fail_wrong_email);

				final ArtDialog dialog = VisualPack.ArtDialog
						.makeArtDialog(act);
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(txt);
				dialog.btCancel.setVisibility(View.GONE);
				dialog.setCancelable(false);
				dialog.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		}).execute("");
	}

	/**
	 * Static request that sets the ban state of another user. us carries the target userId,
	 * us_id_log carries the logged-in user's id, and is_ban is "Y" or "N". Only OK and
	 * INVALID_PARAM have their own messages.
	 */
	public static void netUserBanUnban(final AccountDataHandler adh,
			final Activity activity, final Integer userId, boolean isBan) {
		String urlUserId = AccountDataHandler.getLoggedPlayerGlobalID();
		String url = Defines.URL_USER_BAN_OR_UNBAN + "?project="
				+ Defines.APP_PREFIX + "&us=" + userId + "&us_id_log="
				+ urlUserId + "&is_ban=" + (isBan ? "Y" : "N");
		new httpGet(url, new OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ResponsePack pack) {
				if (handleNetTechnicalError(activity, pack))
					return;
				String txt = "BAnning : unknown error code:" + pack.result;
				if (cmpString(pack.result, "OK"))
					txt = Lang.getString(R.string.account_user_status_updated);
				else if (cmpString(pack.result, "INVALID_PARAM"))
					txt = Lang
							.getString(R.string.account_forgot_password_fail_user_not_found);

				final ArtDialog dialog = VisualPack.ArtDialog
						.makeArtDialog(activity);
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(txt);
				dialog.btCancel.setVisibility(View.GONE);
				dialog.setCancelable(false);
				dialog.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		}).execute("");

	}

	/**
	 * Static request for the logged-in user's password. It sends the stored global id, the stored
	 * account name and the value from GameUploadManager.getH(). On OK the returned resultData
	 * follows the success text; otherwise it follows the error text.
	 */
	public static void netUserGetPass(final Activity activity) {
		String urlUserId = AccountDataHandler.getLoggedPlayerGlobalID();
		// The name comes from the application context rather than the passed activity, so it does
		// not depend on the activity's state.
		String uname = getLoggedPlayerName(ZTSApplication.getContext());
		String h = GameUploadManager.getH();
		String url = Defines.URL_USER_GET_PASS + "?project="
				+ Defines.APP_PREFIX + "&user=" + urlUserId + "&uname=" + uname
				+ "&h=" + h;
		new httpGet(url, new OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ResponsePack pack) {
				if (handleNetTechnicalError(activity, pack))
					return;
				String txt;
				if (cmpString(pack.result, "OK"))
					txt = Lang.getString(R.string.account_ask_password_result)
							+ " " + pack.resultData;
				else
					txt = Lang
							.getString(R.string.account_ask_password_result_err)
							+ " " + pack.resultData;

				final ArtDialog dialog = VisualPack.ArtDialog
						.makeArtDialog(activity);
				dialog.txtTitle.setText(R.string.ZTS_Information);
				dialog.txtMsg.setText(txt);
				dialog.btCancel.setVisibility(View.GONE);
				dialog.setCancelable(false);
				dialog.btOK.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
					}
				});
				dialog.show();
			}
		}).execute("");

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The context argument is not used; this delegates to AccountDataHandler's parameterless
	 * lookup.
	 */
	public static String getLoggedPlayerGlobalID(Context context) {
		return AccountDataHandler.getLoggedPlayerGlobalID();
	}
	
	/**
	 * Returns the name stored at the last successful login or create, or null if none was ever
	 * stored.
	 */
	public static String getLoggedPlayerName(Context context) {
		return Prefs.getString(context, PREF_KEY_ACC_NAME, null);
	}

	/**
	 * Convenience form that checks the stored name through the application context.
	 */
	public static boolean isUserAdmin() {
		return isUserAdmin(ZTSApplication.getContext());
	}
	
	/**
	 * Admin means the stored account name equals one of four fixed names. Several other role
	 * checks below also accept admins by calling this.
	 */
	public static boolean isUserAdmin(Context context) {
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return cmpString(username, "user01")
				|| cmpString(username, "user02")
				|| cmpString(username, "user03")
				|| cmpString(username, "user04")
				;
	}

	/**
	 * True if UserPermissions grants moderation, the user is an admin, or the stored name is on a
	 * fixed list. The list holds some names in two capitalisations.
	 */
	public static boolean isUserChatModerator() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return UserPermissions.isUserChatModerator()
				|| isUserAdmin(context)
				|| cmpString(username, "user05")
				|| cmpString(username, "user06")
				|| cmpString(username, "user07")
				|| cmpString(username, "user08")
				|| cmpString(username, "user09")
				|| cmpString(username, "user10")
				|| cmpString(username, "User11")
				|| cmpString(username, "user12")
				|| cmpString(username, "user13")
				|| cmpString(username, "User13")
				|| cmpString(username, "user14")
				|| cmpString(username, "user15")
				|| cmpString(username, "user16")
				;
	}
	
	/**
	 * True when UserPermissions grants developer buttons or the user is an admin.
	 */
	public static boolean isUserHaveDevButtons() {
		Context context = ZTSApplication.getContext();
		Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return UserPermissions.isUserHaveDEVButtons()
				|| isUserAdmin(context)
				;
	}
	
	/**
	 * Cached result of isUserAskedAiDebugLv1. Null means it has not been computed. Once set, later
	 * calls return it without rereading Prefs until something assigns null to the field again.
	 */
	public static Boolean cacheIsUserAiDebugger1;
	public static boolean isUserAskedAiDebugLv1() {
		if (cacheIsUserAiDebugger1 != null)
			return cacheIsUserAiDebugger1;
		// The assignment stores and returns the result together: the user must be an AI debugger
		// and must have turned on the level-1 debug setting in SettingsFragment's preferences.
		return cacheIsUserAiDebugger1 =  isUserAiDebugger()
				&& Prefs.getBool(ZTSApplication.getContext(),
				SettingsFragment.PREF_KEY_DEBUG_AI_1, false);

	}
	/**
	 * Cache for the level-2 debug flag, following the same rules as the level-1 cache above.
	 */
	public static Boolean cacheIsUserAiDebugger2;
	public static boolean isUserAskedAiDebugLv2() {
		if (cacheIsUserAiDebugger2 != null)
			return cacheIsUserAiDebugger2;
		return cacheIsUserAiDebugger2 = isUserAiDebugger()
				&& Prefs.getBool(ZTSApplication.getContext(),
				SettingsFragment.PREF_KEY_DEBUG_AI_2, false);
	}

	/**
	 * AI debugger means a UserPermissions grant, admin status, or one of a few fixed names.
	 */
	public static boolean isUserAiDebugger() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME,
				null);
		return UserPermissions.isUserAiDebugger()
				|| isUserAdmin(context)
				|| cmpString(username, "user13")
				|| cmpString(username, "User13")
				;
	}

	/**
	 * Modding rights come from UserPermissions, admin status or a long fixed name list. The last
	 * entry counts only when Defines.APP_PREFIX matches a specific value, so that name is a modder
	 * in one app build only.
	 */
	public static boolean isUserModder() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return UserPermissions.isUserModder()
				|| isUserAdmin(context)
				|| cmpString(username, "user05")
				|| cmpString(username, "user06")
				|| cmpString(username, "user07")
				|| cmpString(username, "user08")
				|| cmpString(username, "user17")
				|| cmpString(username, "user09")
				|| cmpString(username, "user10")
				|| cmpString(username, "user11")
				|| cmpString(username, "User11")
				|| cmpString(username, "user18")
				|| cmpString(username, "user19")
				|| cmpString(username, "user20")
				|| cmpString(username, "user21")
				|| cmpString(username, "user12")
				|| cmpString(username, "user22")
				|| cmpString(username, "user13")
				|| cmpString(username, "User13")
				|| cmpString(username, "user23mail.example")
				|| cmpString(username, "user23")
				|| cmpString(username, "user24")
				|| cmpString(username, "user25")
				|| cmpString(username, "user26")
				|| cmpString(username, "user27")
				|| cmpString(username, "user14")
				|| cmpString(username, "user15")
				|| cmpString(username, "user28")
				|| cmpString(username, "user29")
				|| cmpString(username, "user30")
				|| cmpString(username, "User30")
				|| cmpString(username, "user31")
				|| cmpString(username, "user32")
				|| cmpString(username, "user33")
				|| cmpString(username, "user34")
				|| cmpString(username, "user35")
				|| (cmpString(username, "user36") && cmpString(Defines.APP_PREFIX, "AOD"))
				;
	}

	/**
	 * Tileset editor access depends only on a short fixed name list; it does not consult
	 * UserPermissions or admin status.
	 */
	public static boolean isUserTesterTilesetEditor(Context context) {
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME,
				null);
		return cmpString(username, "user01")
				|| cmpString(username, "user03")
				|| cmpString(username, "user04")
				|| cmpString(username, "user10")
				|| cmpString(username, "user05")
				|| cmpString(username, "user18")
				;
	}
	/**
	 * Unit editor access depends only on a fixed name list, without UserPermissions or the admin
	 * check.
	 */
	public static boolean isUserTesterUnitsEditor(Context context) {
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME,
				null);
		return cmpString(username, "user01")
				|| cmpString(username, "user03")
				|| cmpString(username, "user04")
				|| cmpString(username, "user10")
				|| cmpString(username, "user05")
				;
	}
	
	/**
	 * Market moderation depends only on a fixed name list and reads the name through the
	 * application context.
	 */
	public static boolean isUserTesterMarketModerator() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME,
				null);
		return cmpString(username, "user01")
				|| cmpString(username, "user03")
				|| cmpString(username, "user04")
				|| cmpString(username, "user10")
				|| cmpString(username, "user37")
				|| cmpString(username, "user13")
				|| cmpString(username, "User13")
				|| cmpString(username, "user38")
				|| cmpString(username, "user05")
				|| cmpString(username, "user15")
				;
	}
	
	/**
	 * Sending maps to the developer is allowed by a UserPermissions grant or by a fixed name list;
	 * admin status is not checked separately.
	 */
	public static boolean isUserAbleToSendMapToDev() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return UserPermissions.isUserAbleToSendMapToDev()
				|| cmpString(username, "user01") 
				|| cmpString(username, "user03") 
				|| cmpString(username, "user04") 
				|| cmpString(username, "user10")
				|| cmpString(username, "user37") 
				|| cmpString(username, "user07")
				|| cmpString(username, "user18")
				|| cmpString(username, "user09")
				|| cmpString(username, "user39")
				|| cmpString(username, "user40")
				|| cmpString(username, "user41")
				|| cmpString(username, "user21") 
				|| cmpString(username, "user42") 
				|| cmpString(username, "user12") 
				|| cmpString(username, "user43")
				|| cmpString(username, "user44") 
				|| cmpString(username, "user45") 
				|| cmpString(username, "user24") 
				|| cmpString(username, "user46") 
				|| cmpString(username, "UsEr47") 
				|| cmpString(username, "user48") 
				|| cmpString(username, "user08") 
				|| cmpString(username, "user49")
				|| cmpString(username, "user50")
				|| cmpString(username, "user51")
				|| cmpString(username, "User47")
				|| cmpString(username, "user13")
				|| cmpString(username, "User13")
				|| cmpString(username, "user38")
				|| cmpString(username, "user47")
				|| cmpString(username, "user52")
				|| cmpString(username, "user29")
				|| cmpString(username, "user14")
				|| cmpString(username, "user53mail.example")
				|| cmpString(username, "user15")
				|| cmpString(username, "user34")
				|| cmpString(username, "user16")
				;
	}

	/**
	 * Tester status depends only on a fixed name list. It gates the gem bonus in initGemControls.
	 */
	public static boolean isUserTester() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return cmpString(username, "user01") 
				|| cmpString(username, "user54")
				|| cmpString(username, "user03")
				|| cmpString(username, "user04")
				|| cmpString(username, "user55")
				|| cmpString(username, "user56")
				|| cmpString(username, "user57")
				|| cmpString(username, "user58")
				|| cmpString(username, "user59")
				|| cmpString(username, "User59")
				|| cmpString(username, "user60")
				|| cmpString(username, "user61")
				|| cmpString(username, "user62")
				|| cmpString(username, "user10")
				|| cmpString(username, "user63")
				|| cmpString(username, "user64")
				|| cmpString(username, "user65")
				|| cmpString(username, "User66")
				|| cmpString(username, "user67")
				|| cmpString(username, "user66")
				|| cmpString(username, "user68")
				|| cmpString(username, "user69")
				|| cmpString(username, "user70")
				|| cmpString(username, "user71")
				|| cmpString(username, "user72")
				|| cmpString(username, "user73")
				|| cmpString(username, "user74")
				|| cmpString(username, "user75")
				|| cmpString(username, "user76")
				|| cmpString(username, "user05")
				|| cmpString(username, "user06")
				|| cmpString(username, "user77")
				|| cmpString(username, "user78")
				|| cmpString(username, "user79")
				|| cmpString(username, "user80")
				|| cmpString(username, "user81")
				|| cmpString(username, "user82")
				|| cmpString(username, "user37")
				|| cmpString(username, "user40")
				|| cmpString(username, "user41")
				|| cmpString(username, "user07")
				;
	}
	
	/**
	 * Map modification is allowed by a UserPermissions grant or by a fixed name list that starts
	 * with the tester names and adds more.
	 */
	public static boolean isUserAbleToModifMaps() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return UserPermissions.isUserAbleToModifMaps()
				|| cmpString(username, "user01") 
				|| cmpString(username, "user54")
				|| cmpString(username, "user03")
				|| cmpString(username, "user04")
				|| cmpString(username, "user55")
				|| cmpString(username, "user56")
				|| cmpString(username, "user57")
				|| cmpString(username, "user58")
				|| cmpString(username, "user59")
				|| cmpString(username, "User59")
				|| cmpString(username, "user60")
				|| cmpString(username, "user61")
				|| cmpString(username, "user62")
				|| cmpString(username, "user10")
				|| cmpString(username, "user63")
				|| cmpString(username, "user64")
				|| cmpString(username, "user65")
				|| cmpString(username, "User66")
				|| cmpString(username, "user67")
				|| cmpString(username, "user66")
				|| cmpString(username, "user68")
				|| cmpString(username, "user69")
				|| cmpString(username, "user70")
				|| cmpString(username, "user71")
				|| cmpString(username, "user72")
				|| cmpString(username, "user73")
				|| cmpString(username, "user74")
				|| cmpString(username, "user75")
				|| cmpString(username, "user76")
				|| cmpString(username, "user05")
				|| cmpString(username, "user06")
				|| cmpString(username, "user77")
				|| cmpString(username, "user78")
				|| cmpString(username, "user79")
				|| cmpString(username, "user80")
				|| cmpString(username, "user81")
				|| cmpString(username, "user82")
				|| cmpString(username, "user37")
				|| cmpString(username, "user40")
				|| cmpString(username, "user41")
				|| cmpString(username, "user07")
				|| cmpString(username, "user18")
				|| cmpString(username, "user83")
				|| cmpString(username, "user42")
				|| cmpString(username, "user84")
				|| cmpString(username, "user85")
				|| cmpString(username, "user45")
				|| cmpString(username, "user13")
				|| cmpString(username, "User13")
				|| cmpString(username, "user38")
				|| cmpString(username, "user47")
				|| cmpString(username, "User47")
				|| cmpString(username, "user52")
				|| cmpString(username, "user29")
				|| cmpString(username, "user39")
				|| cmpString(username, "user15")
				;
	}
	
	/**
	 * Oversized maps are allowed only for a short fixed name list.
	 */
	public static boolean isUserAbleToMakeOversizedMaps() {
		Context context = ZTSApplication.getContext();
		String username = Prefs.getString(context, PREF_KEY_ACC_NAME, null);
		return cmpString(username, "user03")
				|| cmpString(username, "user05")
				|| cmpString(username, "user10")
				|| cmpString(username, "user12")
				|| cmpString(username, "user86")
				;
	}
	
	/**
	 * Returns true for every context, so every user counts as a multi-scenario maker.
	 */
	public static boolean isUserMultiScenarioMaker(Context context) {
		return true;
	}
	
	/**
	 * Shape of the login/create response body parsed by Gson. userid is stored under
	 * PREF_KEY_ACC_ID on success. userdata, when not empty, holds zipped JSON of AccountData that
	 * is restored after a login.
	 */
	static class AccountDataPack {
		String userid;
		String userdata;
	}

	/**
	 * Names five of the result strings that netLoginOrCreateAccount handles; those comparisons
	 * work on the raw pack.result strings.
	 */
	enum ENetLoginOrCreateAccountResults {
		OK_LOGGED, OK_CREATED, NO_NET_CONNECTION, USERNAME_ALREADY_EXISTS, BAD_USER_OR_PASS
	}
}
