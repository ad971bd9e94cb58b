/*
 * Hosts the game inside the LoaderActivity base and connects its native code to the MobilePayer
 * payment SDK and Flurry analytics. Native code calls HelloJava with a billing index. On the UI
 * thread, indexes 1 to 5 first show a confirm dialog, and any other index goes straight to
 * payInfo, which sends a JSON request built from Charge. The pay callback or the cancel button
 * writes payinfo and then sets isPayResult, and payJava hands that value to native_payNative and
 * clears both. The class also adds and removes a splash image, forwards lifecycle events to the
 * SDK and Flurry, and dispatches activity results to handlers registered by request code.
 */
package com.example.jniexample;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.qualatec.angrybirdspop.egame.R;

import com.flurry.android.FlurryAgent;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.qualatec.securitypay.IExitCallback;
import com.qualatec.securitypay.IPayCallback;
import com.qualatec.securitypay.MobilePayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Main extends LoaderActivity {

	/**
	 * Set in onCreate and used as the context for both dialogs; other UI posts go through
	 * LoaderActivity.m_Activity.
	 */
	private static Main m_Activity;

	/**
	 * The result reported to native code: the coins granted on success (10, 52, 110, 212 or 335
	 * for indexes 1 to 5, otherwise 1), -1 on failure or cancel, and 0 when nothing is pending.
	 */
	public static int payinfo = 0;
	/**
	 * Set only after payinfo has been written, so payJava never reads a half-set result.
	 */
	public static boolean isPayResult = false;
	/**
	 * The last index sent by native code, read later by payInfo and by the pay callback to choose
	 * the coin amount.
	 */
	public static String g_identifier = "";

	Map<Integer, ActivityResult> activityResults = new HashMap<Integer, ActivityResult>();

	/**
	 * Reports a pending result once and then clears it, so repeated calls with no new payment do
	 * nothing.
	 */
	public void payJava()
	{
		if (isPayResult) {
			Log.i("marmalade", "payJava===========>payinfo=" + payinfo);
			native_payNative(payinfo);
			payinfo = 0;
			isPayResult = false;// 一定要初始化isPayResult=false;
								// 一定要初始化payinfo=0;这样点一次，弹出对话框，用户取消，并且返回-1的话，每次循环到这里，都会进native_payNative(payinfo);
		}
	}

	// -----------------
	// 等用java绑定并传递的跟platform相关的类
	
	public native void native_payNative(int payResult);

	public native void native_isQihuNative(int state);

	public native void native_QihuLoginNative(int loginInfo);

	/**
	 * 由c++调用，在UI线程上按计费点弹出确认框或直接发起支付
	 * 
	 * @param identifier
	 */
	public void HelloJava(final String identifier) {
		Log.i("marmalade1", "HelloNative---java===txh====>identifier="
				+ identifier);
		// Only payinfo is cleared here; isPayResult is left for payJava to reset.
		payinfo = 0; // 进来保存时候 ，先手动的复位
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Kept in a static field because the dialog buttons and the async pay callback
					// run later and read it from there.
					g_identifier = identifier;
					if ("1".equals(g_identifier)) {
						// 购买10个金币
						showConfirmDialog("10个金币", "1元");
					} else if ("2".equals(g_identifier)) {
						// 购买50个金币（赠送2个）
						showConfirmDialog("50个金币（赠送2个）", "5元");
					} else if ("3".equals(g_identifier)) {
						// 购买100个金币（赠送10个）
						showConfirmDialog("100个金币（赠送10个）", "10元");
					} else if ("4".equals(g_identifier)) {
						// 购买200个金币（赠送12个）
						showConfirmDialog("200个金币（赠送12个）", "20元");
					} else if ("5".equals(g_identifier)) {
						// 购买300个金币（赠送35个）
						showConfirmDialog("300个金币（赠送35个）", "30元");
					} else {
						// Indexes "6" to "18", or any other value, skip the confirm dialog and pay
						// at once.
						payInfo();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

	}

	
	private void payInfo() {
		// With an empty identifier, no request is made and no result flag is set, so native code
		// gets no reply.
		if ("".equals(g_identifier)) {
			Log.i("marmalade", "HelloNative---java====>c++没有传递支付的g_identifier");
		} else {
			// Keeps 17 characters of the 8-4-4-4-12 UUID text, for example "1b4e28ba-2fa1-11d".
			String orderNumber = UUID.randomUUID().toString().substring(0, 17);
			JSONObject msg = new JSONObject();
			try {
				// 支付计费代码
				String payCode = Charge.getPayCode(g_identifier);
				msg.put("payCode", payCode);
				// 商户自定义唯一订单号
				msg.put("orderNumber", orderNumber);
			} catch (Exception e) {
			}

			IPayCallback callback = new IPayCallback() {
				@Override
				public void onPayCallback(int code, String msg,
						String orderNumber) {
					Log.i("marmalade", "HelloNative---java===txh====>1!!! code="
							+ code + ";msg=" + msg);
					// Only code 0 credits coins. For example, index "3" with code 0 gives payinfo
					// 110; codes 1000, 2000 or any other give -1.
					switch (code) {
					case 0: // 支付成功，让游戏得到元宝
						// 加入支付统计
						if("1".equals(g_identifier)){
							payinfo = 10; 
						}else if("2".equals(g_identifier)){
							payinfo = 52; 
						}else if("3".equals(g_identifier)){
							payinfo = 110; 
						}else if("4".equals(g_identifier)){
							payinfo = 212;
						}else if("5".equals(g_identifier)){
							payinfo = 335; 
						}else {
							payinfo = 1; 
						}
						// Logs one Flurry "payment" event whose single entry maps pay code to
						// price, for example index "3" gives {"40020303": "10"}.
						try {
							String money = Charge.getPayMoney(g_identifier);
							String payCode = Charge.getPayCode(g_identifier);
							Map<String, String> ht = new HashMap<String, String>();
							ht.put(payCode, money);
							FlurryAgent.logEvent("payment", ht);
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;
					case 1000: // 支付失败处理
						Log.i("marmalade",
								"FAILURE HelloNative---java===txh====>1!!!");

						payinfo = -1;

						break;
					case 2000:
						payinfo = -1;

						break;
					default:
						payinfo = -1;
						break;
					}
					// Set after payinfo in every branch, so payJava sees the final value.
					isPayResult = true;

				}

			};
			MobilePayer.pay(msg.toString(), LoaderActivity.m_Activity,
					callback, 2000);

		}
	}

	/*************************************************************************/

	private static boolean isSplashDisplayed = false;
	private ImageView m_ImgView;
	private ImageView splashImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialised before any pay or lifecycle call reaches it.
		MobilePayer.init(this);
		try {// flurry统计
			// The version label is "<package>_<versionName>", and each part falls back to "" or
			// "1.0" if lookup fails.
			FlurryAgent.setVersionName(getMyPackageName() + "_"
					+ getVersionName());
			FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_Activity = this;
		// Posts the splash creation to the UI thread.
		m_Activity.runOnUiThread(m_UiThreadStartLogo); // 无这句不会在ui线程上
		Log.d("MAIN_ACTIVITY", "onCreate");

	}

	// starts the splash screen
	private final Runnable m_UiThreadStartLogo = new Runnable() {
		@Override
		public void run() {
			// The static flag shows the splash only once per process, even if the activity is
			// created again.
			if (isSplashDisplayed == false) {
				isSplashDisplayed = true;
				Log.d("MAIN_ACTIVITY", "m_UiThreadStartLogo: run");

				m_ImgView = new ImageView(LoaderActivity.m_Activity);
				m_ImgView.setImageResource(R.drawable.splash);

				m_ImgView.setVisibility(View.VISIBLE);
				// assigns screen xy display to match picture
				m_ImgView.setScaleType(ImageView.ScaleType.FIT_XY);
				// The image is added over the existing content and fills the whole window,
				// stretched by FIT_XY.
				LoaderActivity.m_Activity.addContentView(m_ImgView,
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
	};

	// kills the splash screen
	private final Runnable m_UiThreadStopLogo = new Runnable() {
		@Override
		public void run() {
			Log.d("MAIN_ACTIVITY", "Runnable m_UiThreadStopLogo: run");
			// After the first removal the field is null, so later calls only log.
			if (m_ImgView != null) {
				Log.d("MAIN_ACTIVITY",
						"Runnable m_UiThreadStopLogo: run: m_ImgView != null");
				((ViewGroup) m_ImgView.getParent()).removeView(m_ImgView);
				m_ImgView = null;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("MAIN_ACTIVITY", "onActivityResult");

		// Request codes with no registered handler are logged and ignored.
		ActivityResult activityResult = activityResults.get(requestCode);
		Log.d("MAIN_ACTIVITY", "activityResult: requestCode: " + requestCode
				+ " resultCode: " + resultCode);
		if (activityResult != null) {
			activityResult.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A second registration with the same code replaces the earlier handler.
	 */
	public void registerActivity(int activity, ActivityResult activityResult) {
		activityResults.put(activity, activityResult);
	}

	public void unregisterActivity(int activity) {
		activityResults.remove(activity);
	}

	public interface ActivityResult {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	boolean splashloading = false;

	/**
	 * Native code has to call this to hide the splash, because nothing shown here removes it on
	 * its own.
	 */
	public void destroySplashScreen() {
		LoaderActivity.m_Activity.runOnUiThread(m_UiThreadStopLogo);
	}

	/**
	 * 点击退出游戏所调用的方法
	 */
	public void s3eShellOutApp() {
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The SDK's exit prompt decides the outcome: confirming finishes the activity and
				// ends the process, and cancelling only shows a toast.
				MobilePayer.twExit(Main.this, new IExitCallback() {
					@Override
					public void onConfirmExit() {
						// 退出了选择界面
							Main.this.finish();
							System.exit(1);
							android.os.Process.killProcess(android.os.Process
									.myPid());
					}

					@Override
					public void onCancelExit() {
						// 取消退出
						Toast.makeText(Main.this, "取消...",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});

	}

	@Override
	protected void onResume() {

		super.onResume();
		MobilePayer.onResume(this);
	}

	@Override
	protected void onPause() {

		super.onPause();
		MobilePayer.onPause(this);
	}

	@Override
	protected void onStop() {
		// The SDK and Flurry are told before super.onStop, and their exceptions are caught so
		// super still runs.
		try {
			MobilePayer.onStop(this);
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		// Same order as onStop: the SDK and Flurry first, with failures logged, then
		// super.onRestart.
		try {
			MobilePayer.onRestart(this);
			FlurryAgent.onStartSession(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent goes to the SDK before the base class handles it.
		MobilePayer.onNewIntent(intent);
		super.onNewIntent(intent);

	}

	/**
	 * 显示Dialog
	 */
	public void showAboutDialog() {
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					showMyDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showMyDialog() {
		final View view = getLayoutInflater().inflate(R.layout.pop_about, null);// 提示框
		final Dialog dialog = new Dialog(m_Activity, R.style.AsyncTaskDialog);
		ViewGroup.LayoutParams mParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, mParam);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Touching outside does not close the dialog; the close button dismisses it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		TextView mVersionView = view
				.findViewById(R.id.pop_version_textview);
		mVersionView.setText("版本：" + getVersionName());

		ImageView pop_close_button = view
				.findViewById(R.id.pop_close_button);// 取消按钮
		pop_close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The disclaimer stays visible only when the package name matches; a failed lookup returns
		// "" and hides it.
		if (!"cn.com.qualatec.angrybirdspop.egame".equals(getMyPackageName())) {
			// 将消息隐藏
			TextView pop_disclaimer_textview = view
					.findViewById(R.id.pop_disclaimer_textview);// 免责条款
			pop_disclaimer_textview.setVisibility(View.GONE);
		}

	}

	/**
	 * 显示Dialog
	 */
	public void showConfirmDialog(final String strGold, final String strMoney) {
		final View view = getLayoutInflater().inflate(R.layout.pop_confirm, null);// 提示框
		final Dialog dialog = new Dialog(m_Activity, R.style.AsyncTaskDialog);
		ViewGroup.LayoutParams mParam = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(view, mParam);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// The dialog can't be closed by an outside touch, so the user normally picks cancel or
		// pay.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		TextView mgold = view.findViewById(R.id.pop_gold);
		mgold.setText(strGold);

		TextView mmoney = view.findViewById(R.id.pop_money);
		mmoney.setText(strMoney);

		Button mcancel = view.findViewById(R.id.pop_cancel_btn);
		mcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reports -1 through the same hand-off as a failed payment.
				payinfo = -1;
				isPayResult = true;
				dialog.dismiss();
			}
		});

		Button mpay = view.findViewById(R.id.pop_pay_btn);
		mpay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paying uses the g_identifier stored when HelloJava ran.
				payInfo();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns "1.0" if the package lookup throws.
	 */
	private String getVersionName() {
		// 获取packagemanager的实例
		String version = "1.0";
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	/**
	 * Returns "" if the package lookup throws, which showMyDialog treats as a non-matching
	 * package.
	 */
	private String getMyPackageName() {
		// 获取packagemanager的实例
		String packagename = "";
		try {
			PackageManager packageManager = getPackageManager();
			// getPackageName()是当前应用的包名
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			packagename = packInfo.packageName;
		} catch (Exception e) {
		}
		return packagename;
	}

	public static int qihuLogininfo = 0;
	public static boolean isQihuLoginResult = false;

	public void getQihuLoginJava() {

	}

	/**
	 * 判断是否360版本
	 */
	public void isQihu() {
		
		// Always reports state 0 to native code.
		native_isQihuNative(0);
	}

	public void QihuLogin() {
		
	}

}
