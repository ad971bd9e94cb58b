/*
 * Forwards three calls to methods of the running Main activity, which it reaches by casting the
 * activity stored statically in LoaderActivity. Each method logs before and after the call.
 */
import android.util.Log;

import com.example.jniexample.Main;
import com.ideaworks3d.marmalade.LoaderActivity;

public class SampleJava  {
	public void s3eSplashScreenHide()
	{	
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>1!!!");
		// Throws ClassCastException if the current activity is not a Main. The call runs on
		// whatever thread invokes this method.
		final Main mainActivity = (Main)LoaderActivity.m_Activity;
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>2!!!");
		mainActivity.destroySplashScreen();
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>3!!!");		
	}
	public void s3eShellOutApp()
	{
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>1!!!");
		final Main mainActivity = (Main)LoaderActivity.m_Activity;
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>2!!!");
		mainActivity.s3eShellOutApp();
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>3!!!");
	}
	
	public void showAboutDialog()
	{
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>1!!!");
		final Main mainActivity = (Main)LoaderActivity.m_Activity;
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>2!!!");
		mainActivity.showAboutDialog();
		Log.i("SampleJava","s3eSplashScreenHide---java===txh====>3!!!");
	}
}
