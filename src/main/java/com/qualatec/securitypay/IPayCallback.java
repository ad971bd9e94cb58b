/*
 * Receives one payment's outcome: status code, message and order number.
 */
package com.qualatec.securitypay;

/**
 * 支付结果回调：code 0 为支付成功，1000 为支付失败
 */
public interface IPayCallback {
	void onPayCallback(int code, String msg, String orderNumber);
}
