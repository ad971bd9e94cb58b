/*
 * Requests a vivo order from the server and opens VivoPayActivity with the result. initVivo loads
 * the settings that getOrderInfo later reads from AppSetBean. getOrderInfo keeps the order details
 * in static fields, encrypts and signs a request built by payRequestData, and sends it on an
 * HttpAsyncTask. The raw reply is posted to mHandler, which parses it and starts the activity.
 * Failures are reported to the caller's Handler with code 1000.
 */
package com.qualatec.securitypay.vivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.qualatec.securitypay.common.Des;
import com.qualatec.securitypay.common.HttpAsyncTask;
import com.qualatec.securitypay.common.RequestHelper;
import com.qualatec.securitypay.common.Resource;
import com.qualatec.securitypay.common.TwCallback;
import com.qualatec.twOfflineSdk.bean.AppSetBean;
import com.qualatec.twOfflineSdk.tools.Tools;

import java.util.HashMap;

import org.json.JSONObject;

public class VivoManager {
	/**
	 * getOrderInfo saves the order serial, product name, callback and context so that mHandler can
	 * use them when the reply arrives later. A second call before that reply overwrites them.
	 */
	private static String mOrderSerial;
	private static String mProductName;
	public static Handler twCallback;
	private static Context mContext;

	/**
	 * vivo的初始化
	 */
	public static void initVivo(Activity context, String twAppId) {
		// getOrderInfo depends on this having run, because it reads the order URL, the head and
		// the app key from AppSetBean.
		Tools.getAppSetBeanFromAssets(context, "twonlinepay.xml");
		AppSetBean.setTwAppId(twAppId);
		System.out.println("voviInit success");
	}

	/**
	 * 获取订单信息
	 */
	public static void getOrderInfo(Activity context, String goodId,
			String orderSerial, String productName, Handler callback) {
		twCallback = callback;
		mContext = context;
		mOrderSerial = orderSerial;
		mProductName = productName;
		try {
			System.out.println("twGetOrd:" + AppSetBean.getOrderMsgUrl()
					+ AppSetBean.buildHead()
					+ payRequestData(goodId, orderSerial));
			// Head and payload are encrypted separately. The md5 field hashes both encrypted
			// strings followed by the app key, so it covers the exact strings that are sent.
			String head = Des.encryption(AppSetBean.buildHead());
			String payRequestData = Des.encryption(payRequestData(goodId,
					orderSerial));
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("head", head);
			param.put("payRequestData", payRequestData);
			param.put(
					"md5",
					Des.encodeByMD5(head + payRequestData
							+ AppSetBean.getTwAppKey()));
			// The reply is not handled on the task's thread. It is wrapped in a Message so that
			// mHandler parses it.
			HttpAsyncTask httpAsyncTask = new HttpAsyncTask(new TwCallback() {
				@Override
				public void responseData(String returnObject) {
					Message msg = new Message();
					msg.obj = returnObject;
					mHandler.sendMessage(msg);
				}
			}, param);
			// Below Honeycomb, plain execute is used. From Honeycomb on, THREAD_POOL_EXECUTOR lets
			// the request run in parallel instead of waiting behind other AsyncTasks on the
			// default serial executor.
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
				httpAsyncTask.execute(3);
			} else {
				httpAsyncTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 18);
			}
		} catch (Exception e) {
			// Any failure while building or starting the request sends code 1000 with the
			// localized failure text to the caller's handler.
			e.printStackTrace();
			RequestHelper.sendMessage(twCallback, 1000,
					Resource.getString(mContext, "tw_paying_failed"));
		}

	}
	
	/**
	 * Built at class load with the no-argument constructor, so it is bound to the looper of the
	 * thread that first loads VivoManager.
	 */
	private static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String orderJson = (String) msg.obj;
			System.out.println("vivoOrderMsg----"+orderJson);
			try {
				JSONObject response = new JSONObject(orderJson);
				// Only code "0000" opens VivoPayActivity. Any other code ends the method without a
				// message to twCallback, while malformed JSON or a missing key throws and reports
				// 1000.
				if(response.getString("code").equals("0000")){
					JSONObject content = new JSONObject(response.getString("content"));
					double price =  content.getDouble("orderAmount");
					// channelOrderParamStr is a JSON string nested inside content, which is why it
					// is parsed a second time.
					JSONObject channelOrderParam = new JSONObject(content.getString("channelOrderParamStr"));
					String vivoOrder = channelOrderParam.getString("vivoOrder");
					String vivoSignature = channelOrderParam.getString("vivoSignature");
					Intent mIntent = new Intent(mContext, VivoPayActivity.class);
					mIntent.putExtra("vivoOrder", vivoOrder);
					mIntent.putExtra("vivoSignature", vivoSignature);
					mIntent.putExtra("price", price);
					mIntent.putExtra("orderSerial", mOrderSerial);
					mIntent.putExtra("productName", mProductName);
					mContext.startActivity(mIntent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				RequestHelper.sendMessage(twCallback, 1000,
						Resource.getString(mContext, "tw_paying_failed"));
			}
			
		}
	};

	/**
	 * Builds the plain JSON payload. orderSerial is sent as both appOrderCode and gameBak, and
	 * userId is fixed at "0". An empty string is returned if building throws.
	 */
	public static String payRequestData(String goodId, String orderSerial) {
		JSONObject payRequestData = new JSONObject();
		String s = "";
		try {
			payRequestData.put("goodId", goodId);
			payRequestData.put("channelUserId", AppSetBean.getChannelId());
			payRequestData.put("userId", "0");
			payRequestData.put("appOrderCode", orderSerial);
			payRequestData.put("gameBak", orderSerial);
			payRequestData.put("memo", "");
			s = payRequestData.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
}
