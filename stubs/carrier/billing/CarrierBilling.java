// Stand-in for the carrier's billing service, which the pay SDK hands its payments to
// (the service cannot be reached here). It answers unpaid; only a test's own call of
// setPaid(true) makes it answer paid. Init and lifecycle calls are written to the log.
package carrier.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public final class CarrierBilling {
	private static final String TAG = "CarrierBilling";
	private static boolean paid = false;

	private CarrierBilling() {
	}

	public static void setPaid(boolean answer) {
		paid = answer;
	}

	/** Asks for the pay code to be charged; true when it was paid. */
	public static boolean pay(Activity activity, String payCode) {
		Log.i(TAG, "pay " + payCode + (paid ? " paid" : " unpaid"));
		return paid;
	}

	public static void init(Activity activity) {
		Log.i(TAG, "init");
	}

	public static void onResume(Activity activity) {
		Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "onPause");
	}

	public static void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public static void onRestart(Activity activity) {
		Log.i(TAG, "onRestart");
	}

	public static void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent " + intent);
	}
}
