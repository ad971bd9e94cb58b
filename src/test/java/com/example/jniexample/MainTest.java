/*
 * Drives the game activity Main under Robolectric the way the engine and the player do, then
 * checks what reaches the pay SDK, the analytics log, the screen and the game's native side. Each
 * test resets Main's static pay state and builds a fully set up activity. The helpers idle the
 * main looper after each action, so dialogs and posted work settle before assertions.
 * CarrierBilling and FlurryAgent report through ShadowLog, so their calls are matched as log text,
 * while ShadowMain records what Main hands its native methods.
 */
package com.example.jniexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import carrier.billing.CarrierBilling;
import cn.com.qualatec.angrybirdspop.egame.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Instrumenting the package is what lets the ShadowMain shadow take over Main's native methods in
 * these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.jniexample", shadows = ShadowMain.class)
public class MainTest {
	private ActivityController<Main> controller;
	private Main main;

	@Before
	public void startLikeTheGame() throws Exception {
		// These statics outlive any one activity, so they are reset before each build; otherwise
		// one test's payment result would leak into the next.
		Main.payinfo = 0;
		Main.isPayResult = false;
		Main.g_identifier = "";
		// The splash flag is static, hence set on null, and is reset by reflection so every test
		// starts as a first launch would.
		Field splash = Main.class.getDeclaredField("isSplashDisplayed");
		splash.setAccessible(true);
		splash.setBoolean(null, false);
		// CarrierBilling.pay answers unpaid unless a test sets this to true.
		CarrierBilling.setPaid(false);
		// setup() takes the activity through create, start, resume and visible before any test
		// step runs.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
	}

	/** Calls SampleJava (default package) by name, as the engine does. */
	private void engine(String method) throws Exception {
		// SampleJava sits in the default package and cannot be imported here, so it is loaded by
		// name; each call uses a fresh instance and a no-argument method.
		Class<?> sampleJava = Class.forName("SampleJava");
		sampleJava.getMethod(method).invoke(sampleJava.getDeclaredConstructor().newInstance());
		// Lets work posted to the main thread, such as dialogs, run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void game(String identifier) {
		main.HelloJava(identifier);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private ViewGroup content() {
		return (ViewGroup) main.findViewById(android.R.id.content);
	}

	/**
	 * Each message ends in a newline, so tests match whole lines with startsWith or contains; a
	 * tag with no calls gives "".
	 */
	private String log(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	@Test
	public void startInitialisesPaySdkAndAnalyticsAndShowsSplash() {
		// init has to be the first CarrierBilling call of the launch.
		assertTrue(log("CarrierBilling").startsWith("init\n"));
		assertTrue(log("FlurryAgent").contains("setVersionName cn.com.qualatec.angrybirdspop.egame_1.0.0\n"));
		// The splash is expected as the first child of the content view.
		ImageView splash = (ImageView) content().getChildAt(0);
		assertTrue(splash.isShown());
		assertEquals(ImageView.ScaleType.FIT_XY, splash.getScaleType());
		assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void splashScreenHideRemovesTheSplash() throws Exception {
		engine("s3eSplashScreenHide");
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void paidGoldPackGivesItsGoldAndLogsThePayment() {
		CarrierBilling.setPaid(true);
		game("2");
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertEquals("50个金币（赠送2个）", text(confirm, R.id.pop_gold));
		assertEquals("5元", text(confirm, R.id.pop_money));
		// Paying closes the dialog, stores 52 in payinfo and raises isPayResult, which payJava
		// later consumes.
		click(confirm, R.id.pop_pay_btn);
		assertFalse(confirm.isShowing());
		assertEquals(52, Main.payinfo);
		assertTrue(Main.isPayResult);
		assertTrue(log("CarrierBilling").contains("pay 40020302 paid\n"));
		assertTrue(log("FlurryAgent").contains("logEvent payment {40020302=5}\n"));
	}

	@Test
	public void unpaidOrCancelledGoldPackGivesMinusOne() {
		// setPaid is left false here, so the charge fails and payinfo becomes -1 with no analytics
		// event.
		game("2");
		click(ShadowDialog.getLatestDialog(), R.id.pop_pay_btn);
		assertEquals(-1, Main.payinfo);
		assertTrue(Main.isPayResult);
		assertFalse(log("FlurryAgent").contains("payment"));

		// The flag and log are cleared so the cancel case is judged alone: payinfo stays 0 until
		// cancel, and CarrierBilling is never called.
		Main.isPayResult = false;
		ShadowLog.clear();
		game("1");
		assertEquals(0, Main.payinfo);
		click(ShadowDialog.getLatestDialog(), R.id.pop_cancel_btn);
		assertEquals(-1, Main.payinfo);
		assertTrue(Main.isPayResult);
		assertEquals("", log("CarrierBilling"));
	}

	@Test
	public void otherItemPaysAtOnce() {
		CarrierBilling.setPaid(true);
		game("7");
		// Item 7 skips the confirmation dialog and goes straight to CarrierBilling.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(1, Main.payinfo);
		assertTrue(Main.isPayResult);
		assertTrue(log("CarrierBilling").contains("pay 40020307 paid\n"));
	}

	@Test
	public void unknownItemFailsWithoutPayingAndEmptyOneDoesNothing() {
		CarrierBilling.setPaid(true);
		// "19" has no entry and fails before any charge; the empty identifier below leaves payinfo
		// and the flag untouched.
		game("19");
		assertEquals(-1, Main.payinfo);
		assertTrue(Main.isPayResult);
		assertFalse(log("CarrierBilling").contains("pay"));

		Main.payinfo = 0;
		Main.isPayResult = false;
		game("");
		assertEquals(0, Main.payinfo);
		assertFalse(Main.isPayResult);
		assertFalse(log("CarrierBilling").contains("pay"));
	}

	@Test
	public void payJavaHandsTheResultToTheGameOnce() {
		// payJava hands nothing while no result is pending. A pending result is handed over
		// exactly once, after which payinfo and the flag are reset.
		ShadowMain game = Shadow.extract(main);
		main.payJava();
		assertTrue(game.payResults.isEmpty());
		Main.payinfo = 52;
		Main.isPayResult = true;
		main.payJava();
		main.payJava();
		assertEquals(List.of(52), game.payResults);
		assertEquals(0, Main.payinfo);
		assertFalse(Main.isPayResult);
	}

	@Test
	public void aboutShowsVersionAndDisclaimerAndCloses() throws Exception {
		engine("showAboutDialog");
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("版本：1.0.0", text(about, R.id.pop_version_textview));
		assertEquals(View.VISIBLE, about.findViewById(R.id.pop_disclaimer_textview).getVisibility());
		click(about, R.id.pop_close_button);
		assertFalse(about.isShowing());
	}

	@Test
	public void cancelledExitShowsToastAndKeepsRunning() throws Exception {
		engine("s3eShellOutApp");
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消...", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void lifecycleReachesPaySdkAndAnalytics() {
		ShadowLog.clear();
		// Calls go in Android's order; afterwards the pay dialog must still open.
		controller.pause().stop().restart().resume().newIntent(new Intent(Intent.ACTION_VIEW));
		assertTrue(log("CarrierBilling").startsWith(
				"onPause\nonStop\nonRestart\nonResume\nonNewIntent Intent { act=android.intent.action.VIEW"));
		assertEquals("onEndSession\nonStartSession\n", log("FlurryAgent"));
		game("1");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void activityResultReachesOnlyItsRegisteredCallback() {
		final List<Integer> got = new ArrayList<Integer>();
		// Only request code 7 is registered, so 8 is ignored, and after unregistering, 7 is
		// ignored too.
		main.registerActivity(7, new Main.ActivityResult() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				got.add(requestCode);
				got.add(resultCode);
			}
		});
		main.onActivityResult(8, Activity.RESULT_OK, null);
		main.onActivityResult(7, Activity.RESULT_OK, null);
		main.unregisterActivity(7);
		main.onActivityResult(7, Activity.RESULT_CANCELED, null);
		assertEquals(List.of(7, Activity.RESULT_OK), got);
	}

	@Test
	public void isQihuTellsTheGameZero() {
		main.isQihu();
		assertEquals(List.of(0), ((ShadowMain) Shadow.extract(main)).qihuStates);
	}

	@Test
	public void chargeKnowsEachIndexAndNoOther() {
		// Index 18 has a code and a price; 19 and 0 have neither.
		assertEquals("40020318", Charge.getPayCode("18"));
		assertEquals("0.1", Charge.getPayMoney("18"));
		assertNull(Charge.getPayCode("19"));
		assertNull(Charge.getPayMoney("0"));
	}
}
