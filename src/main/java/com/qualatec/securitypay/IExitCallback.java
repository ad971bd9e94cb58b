/*
 * Receives the player's answer from an exit confirmation dialog.
 */
package com.qualatec.securitypay;

/**
 * 退出对话框的回调
 */
public interface IExitCallback {
	void onConfirmExit();

	void onCancelExit();
}
