/*
 * Takes the place of Main's two native methods in tests, recording each value they receive in call
 * order, so MainTest can check what reached the game's native side and how often.
 */
package com.example.jniexample;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The game's C++ side: records what Main's native_* methods hand to it. */
@Implements(Main.class)
public class ShadowMain extends ShadowActivity {
	public final List<Integer> payResults = new ArrayList<Integer>();
	public final List<Integer> qihuStates = new ArrayList<Integer>();

	@Implementation
	public void native_payNative(int payResult) {
		payResults.add(payResult);
	}

	@Implementation
	public void native_isQihuNative(int state) {
		qihuStates.add(state);
	}
}
