package com.example.jniexample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;

import carrier.billing.CarrierBilling;
import cn.com.qualatec.angrybirdspop.egame.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.example.jniexample", shadows = ShadowMain.class)
public class MainTest {
	private Main main;

	@Before
	public void startLikeTheGame() throws Exception {
		Main.payinfo = 0;
		Main.isPayResult = false;
		Main.g_identifier = "";
		Field splash = Main.class.getDeclaredField("isSplashDisplayed");
		splash.setAccessible(true);
		splash.setBoolean(null, false);
		CarrierBilling.setPaid(false);
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	private ViewGroup content() {
		return (ViewGroup) main.findViewById(android.R.id.content);
	}

	private String log(String tag) {
		StringBuilder all = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			all.append(item.msg).append('\n');
		}
		return all.toString();
	}

	@Test
	public void startInitialisesPaySdkAndAnalyticsAndShowsSplash() {
		assertTrue(log("CarrierBilling").startsWith("init\n"));
		assertTrue(log("FlurryAgent").contains("setVersionName cn.com.qualatec.angrybirdspop.egame_1.0.0\n"));
		ImageView splash = (ImageView) content().getChildAt(0);
		assertTrue(splash.isShown());
		assertEquals(ImageView.ScaleType.FIT_XY, splash.getScaleType());
		assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
	}
}
