/*
 * Connects a game activity to CarrierBilling. pay reads a pay code and an order number from JSON,
 * charges the pay code, and reports one result to the callback on the calling thread. twExit shows
 * a two-button dialog that reports the player's choice. The remaining methods pass the activity's
 * lifecycle calls on to CarrierBilling unchanged.
 */
package com.qualatec.securitypay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import carrier.billing.CarrierBilling;

import org.json.JSONObject;

public class MobilePayer {
	public static void init(Activity activity) {
		CarrierBilling.init(activity);
	}

	/**
	 * 按计费代码发起支付，结果code：0 支付成功，1000 支付失败
	 * 
	 * @param json
	 *            含payCode（计费代码）和orderNumber（订单号）
	 */
	public static void pay(String json, Activity activity,
			IPayCallback callback, int type) {
		// Empty defaults route bad input to the "no payCode" failure. For example,
		// {"orderNumber":"A1"} gives optString "" for payCode, so the callback gets (1000, "no
		// payCode", "A1").
		String payCode = "";
		String orderNumber = "";
		try {
			JSONObject msg = new JSONObject(json);
			payCode = msg.optString("payCode");
			orderNumber = msg.optString("orderNumber");
		} catch (Exception e) {
			// A parse error is only printed, so the caller still gets a callback, with an empty
			// order number when the JSON could not be read.
			e.printStackTrace();
		}
		if ("".equals(payCode)) {
			callback.onPayCallback(1000, "no payCode", orderNumber);
		} else if (CarrierBilling.pay(activity, payCode)) {
			callback.onPayCallback(0, "paid", orderNumber);
		} else {
			callback.onPayCallback(1000, "not paid", orderNumber);
		}
	}

	/**
	 * 退出确认框
	 */
	public static void twExit(Activity activity, final IExitCallback callback) {
		// Each button forwards to its own callback method; closing the dialog without a button,
		// such as with back, calls neither.
		new AlertDialog.Builder(activity).setMessage("确定退出游戏？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}

	public static void onResume(Activity activity) {
		CarrierBilling.onResume(activity);
	}

	public static void onPause(Activity activity) {
		CarrierBilling.onPause(activity);
	}

	public static void onStop(Activity activity) {
		CarrierBilling.onStop(activity);
	}

	public static void onRestart(Activity activity) {
		CarrierBilling.onRestart(activity);
	}

	public static void onNewIntent(Intent intent) {
		CarrierBilling.onNewIntent(intent);
	}
}
