/*
 * Runs QQ and WeChat login and payment through the Tencent MSDK and Unipay, keeping all state in
 * static fields. initYYB must run first; it stores the context, offerId and environment and
 * creates msdkCallback. onQQPay and onWXPay record the amount and callback, then either pay at
 * once with an existing login record through letUserLogin or start a login. letUserLogin creates
 * the Unipay API and launches the payment. The result reaches unipayStubCallBack, which passes it
 * through static fields to handler, and handler reports it to the caller.
 */
package com.qualatec.securitypay.yyb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.qualatec.securitypay.InitPayService;
import com.qualatec.securitypay.common.RequestHelper;
import com.qualatec.securitypay.common.Resource;
import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.MsdkBaseInfo;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.msdk.tools.Logger;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.plugsdk.UnipayResponse;
import com.tencent.unipay.request.UnipayGameRequest;
import com.tencent.unipay.request.UnipayUserInfo;

public class YYBManager {

	/**
	 * Amount for the next payment, sent as its decimal string in saveValue. For example, 60
	 * becomes "60".
	 */
	public static int number;
	public static Activity mContext;
	public static String qqPayToken;
	public static Handler callback;
	private static UnipayPlugAPI unipayAPI = null;
	/**
	 * retCode and retMessage carry the Unipay result from the callback to handler. The value -100
	 * only stands before any result has arrived.
	 */
	private static int retCode = -100;
	private static String retMessage = "";
	public static String offerId;
	public static String yybEnvironment;
	public static boolean loginType = false;//false为支付，true为登录
	/**
	 * Receives Unipay results. It stores them in the static fields and posts message 0, so that
	 * reporting happens in handler rather than on the callback's thread.
	 */
	public static IUnipayServiceCallBackPro.Stub unipayStubCallBack = new IUnipayServiceCallBackPro.Stub() {

		@Override
		public void UnipayNeedLogin() throws RemoteException {
			android.util.Log.i("UnipayPlugAPI", "UnipayNeedLogin");
		}

		@Override
		public void UnipayCallBack(UnipayResponse response)
				throws RemoteException {
			android.util.Log
					.i("UnipayPlugAPI",
							"UnipayCallBack \n\nresultCode = " + response.resultCode 
        					+ "\npayChannel = " + response.payChannel 
        					+ "\npayState = " 	+ response.payState
        					+ "\nproviderState = " + response.provideState 
        					+ "\nsavetype = " + response.extendInfo);

        	retCode = response.resultCode;
        	retMessage = response.resultMsg;
        	handler.sendEmptyMessage(0);
			
		}
	};
	
	/**
	 * Maps retCode to the caller's callback. 0 sends 9999 with the success text. 1004 (balance too
	 * low) and 1018 (login check failed) are logged separately, but they and every other code send
	 * 1000 with the failure text.
	 */
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (retCode == 0) {
				System.out.println("pay success!------------");
				RequestHelper.sendMessage(callback, 9999,
						Resource.getString(mContext, "tw_paying_success"));
			} else if (retCode == 1004){
				System.out.println("pay fauild  余额不足!------------");
				RequestHelper.sendMessage(callback, 1000,
						Resource.getString(mContext, "tw_paying_failed"));
			} else if (retCode == 1018){
				System.out.println("pay fauild 登录校验失败!------------");
				RequestHelper.sendMessage(callback, 1000,
						Resource.getString(mContext, "tw_paying_failed"));
			} else {
				System.out.println("pay fauild !------------");
				RequestHelper.sendMessage(callback, 1000,
						Resource.getString(mContext, "tw_paying_failed"));
			}
		}
	};

	@SuppressWarnings("static-access")
	public static void initYYB(Activity mContext, String qqAppId,
			String qqAppKey, String wxAppId, String msdkKey, String offerId) {
			// yybEnvironment must be non-null here, because equals runs before the try. The same
			// value is passed later to Unipay init and setEnv.
			yybEnvironment = InitPayService.getInstance().twOfflineSetting.getYybEnvironment();
			System.out.println(yybEnvironment.equals("test")?"当前使用的是测试环境":"当前使用的是正式环境");
			YYBManager.mContext = mContext;
			YYBManager.offerId = offerId;
			try {
				@SuppressWarnings("rawtypes")
				Class yybCs = Class.forName("com.tencent.msdk.api.MsdkBaseInfo");
				if (yybCs != null) {
					MsdkBaseInfo baseInfo = new MsdkBaseInfo();
					baseInfo.qqAppId = qqAppId;
					baseInfo.qqAppKey = qqAppKey;
					baseInfo.wxAppId = wxAppId;
					baseInfo.msdkKey = msdkKey;
					baseInfo.offerId = offerId;
					baseInfo.appVersionName = "2.8.2";
					baseInfo.appVersionCode = 282;
					WGPlatform.Initialized(mContext, baseInfo);
					WGPlatform.WGSetPermission(0xffffff);
		            msdkCallback = new MsdkCallback(mContext);
					WGPlatform.WGSetObserver(msdkCallback);

		            // A launch intent that came from the hall is only logged. Any other intent is
		            // passed to handleCallback, the same split that onNewIntent makes.
		            if (WGPlatform.wakeUpFromHall(mContext.getIntent())) {
		                Logger.d("LoginPlatform is Hall");
		                Logger.d(mContext.getIntent());
		            } else {
		                Logger.d("LoginPlatform is not Hall");
		                Logger.d( mContext.getIntent());
		                WGPlatform.handleCallback(mContext.getIntent());
		            }
					
					System.err.println("YYB INIT SUCCES!------");
				}
			} catch (Exception e) {
				System.out.println("YYB INIT FAIULD!-------");
			}
	}

	/**
	 * A login record with flag 0 is treated as valid and mapped to its platform. Any other flag
	 * yields ePlatform_None, so the pay and login entry points start a fresh WGLogin.
	 */
	@SuppressWarnings("static-access")
	public static EPlatform getPlatform() {
		LoginRet ret = new LoginRet();
		WGPlatform.WGGetLoginRecord(ret);
		if (ret.flag == 0) {
			return EPlatform.getEnum(ret.platform);
		} else {
			return EPlatform.ePlatform_None;
		}
	}
	/**
	 * Acts only on a valid record in payment mode. Unipay is set up first because onQQpay and
	 * onWXPay call methods on unipayAPI, which the init methods create. With loginType true, or
	 * with any other platform, nothing happens.
	 */
	public static void letUserLogin(){
		LoginRet ret = new LoginRet();
		WGPlatform.WGGetLoginRecord(ret);
		Logger.d("flag: " +	ret.flag);
		Logger.d("platform: " +ret.platform);
		if(ret.flag == 0){
			if(ret.platform == WeGame.QQPLATID && !loginType){
				initQQPay(ret);
				System.out.println("QQ 拉起支付-------");
				onQQpay(ret);
			} else if(ret.platform == WeGame.WXPLATID 
					&& !loginType){
				initWXPay(ret);
				System.out.println("微信 拉起支付-------");
				onWXPay(ret);
			}
		}
	}
	public static void onQQpay(LoginRet ret){
		unipayAPI.setLogEnable(true);
		// 取出QQ支付用的token
		for(TokenRet tr : ret.token) {
            switch(tr.type) {
                case 2:
                	qqPayToken = tr.value;
                    break;
                default:
                    break;
            }
        }
		UnipayGameRequest request = new UnipayGameRequest();
		request.offerId = offerId ;
        request.openId = ret.open_id;
        request.openKey = qqPayToken;
        request.sessionId = "openid";	//固定填openid
        request.sessionType = "kp_actoken";	//固定填kp_actoken
        request.zoneId = "1";
        request.pf = ret.pf;
        request.pfKey = ret.pf_key;
        request.acctType = "common";
        request.isCanChange = false ;
        request.saveValue = number+"" ;
        request.extendInfo.unit = "码";

        unipayAPI.LaunchPay(request, unipayStubCallBack);
	}
	/**
	 * Unlike the QQ path, this uses the WeChat access token as the open key and sets no unit.
	 */
	public static void onWXPay(LoginRet ret){
		unipayAPI.setLogEnable(true);
		UnipayGameRequest request = new UnipayGameRequest();
		request.offerId = offerId ;
        request.openId = ret.open_id;
        request.openKey = ret.getAccessToken();
        request.sessionId = "hy_gameid";	//固定填hy_gameid
        request.sessionType = "wc_actoken";	//固定填wc_actoken
        request.zoneId = "1";
        request.pf = ret.pf;
        request.pfKey = ret.pf_key;
        request.acctType = "common";
        request.isCanChange = false ;
        request.saveValue = number+"" ;

        unipayAPI.LaunchPay(request, unipayStubCallBack);
		
	}
	public static void initQQPay(LoginRet ret){
		// Each init builds a new UnipayPlugAPI, replacing any earlier one, and passes
		// yybEnvironment to both init and setEnv.
		unipayAPI = new UnipayPlugAPI(mContext) ;
		UnipayUserInfo userInfo = new UnipayUserInfo() ;
        userInfo.userId = ret.open_id ;	// 刚才获得的openId
        userInfo.userKey = ret.getAccessToken();	//刚才获得的openKey
        userInfo.sessionId = "openid";	//固定填 openid
        userInfo.sessionType = "kp_actoken";	//固定填 kp_actoken
        userInfo.pf = ret.pf;
        userInfo.pfKey = ret.pf_key;
        userInfo.offerid = offerId;
        unipayAPI.init(userInfo , yybEnvironment) ;
        unipayAPI.setEnv(yybEnvironment);
	}
	public static void initWXPay(LoginRet ret){
		unipayAPI = new UnipayPlugAPI(mContext) ;
		UnipayUserInfo userInfo = new UnipayUserInfo() ;
        userInfo.userId = ret.open_id ;	//刚才获得的openId
        userInfo.userKey = ret.getAccessToken();	//刚才获得的openKey
        userInfo.sessionId = "hy_gameid";	//固定填 hy_gameid
        userInfo.sessionType = "wc_actoken";	//固定填 wc_actoken
        userInfo.pf = ret.pf;
        userInfo.pfKey = ret.pf_key;
        userInfo.offerid = offerId;
        unipayAPI.init(userInfo , yybEnvironment) ;
        unipayAPI.setEnv(yybEnvironment);
	}

	/**
	 * Entry point for a QQ payment. It clears login mode and stores the amount and callback for
	 * the later launch and result. With an existing QQ record the payment starts at once through
	 * letUserLogin; otherwise WGLogin starts a QQ login.
	 */
	@SuppressWarnings("static-access")
	public static void onQQPay(int number, Handler callback) {
		System.out.println("onQQPay");
		loginType = false;
		YYBManager.number = number;
		YYBManager.callback = callback;
		// msdkCallback is null when initYYB was not called or failed before creating it.
		if (msdkCallback == null) {
			RequestHelper.sendMessage(callback, 1000,
					Resource.getString(mContext, "tw_paying_failed"));
			return;
		}
		msdkCallback.setHandler(callback);
		if (getPlatform() == EPlatform.ePlatform_QQ) {
			letUserLogin();
		} else {
			WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
		}
	}

	/**
	 * Same flow as onQQPay but for WeChat. It is separate from onWXPay(LoginRet), which launches
	 * the payment itself.
	 */
	@SuppressWarnings("static-access")
	public static void onWXPay(int number, Handler callback) {
		System.out.println("onWXPay");
		loginType = false;
		YYBManager.number = number;
		YYBManager.callback = callback;
		if (msdkCallback == null) {
			RequestHelper.sendMessage(callback, 1000,
					Resource.getString(mContext, "tw_paying_failed"));
			return;
		}
		msdkCallback.setHandler(callback);
		if (getPlatform() == EPlatform.ePlatform_Weixin) {
			letUserLogin();
		} else {
			WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		}
	}

	/**
	 * Sets login mode. With an existing QQ record, letUserLogin is reached but launches nothing,
	 * because loginType is true.
	 */
	@SuppressWarnings("static-access")
	public static void onQQLogin() {
		System.out.println("onQQLogin");
		loginType = true;
		if (getPlatform() == EPlatform.ePlatform_QQ) {
			letUserLogin();
		} else {
			WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
		}
	}

	@SuppressWarnings("static-access")
	public static void onWXLogin() {
		System.out.println("onWXLogin");	
		loginType = true;
		if (getPlatform() == EPlatform.ePlatform_Weixin) {
			letUserLogin();
		} else {
			WGPlatform.WGLogin(EPlatform.ePlatform_Weixin);
		}
	}

	/**
	 * Set only in initYYB.
	 */
	private static MsdkCallback msdkCallback;
	/**
	 * Handles intents delivered after launch, applying the same hall check that initYYB applies to
	 * the launch intent.
	 */
	public static void onNewIntent(Intent intent){
		if (WGPlatform.wakeUpFromHall(intent)) {
            Logger.d("LoginPlatform is Hall");
            Logger.d(intent);
        } else {
            Logger.d("LoginPlatform is not Hall");
            Logger.d(intent);
            WGPlatform.handleCallback(intent);
        }
	}
}
