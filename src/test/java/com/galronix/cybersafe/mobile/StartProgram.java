package com.galronix.cybersafe.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetro.eds.stubs.gdrive.DriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program the way Android does: the application, then the manifest's launcher (or
 * the activity, action, data and extras named by the system properties start.activity,
 * start.action, start.data and start.extras ("key=value,key=value")). With start.drive.folder
 * set, the Drive replacement server runs on that folder first. Prints what the screen shows and
 * writes target/screen.png. It checks nothing: run it with `mvn -q -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
	@Test
	public void start() throws Exception
	{
		String driveFolder = System.getProperty("start.drive.folder");
		DriveServer drive = null;
		if(driveFolder != null)
		{
			drive = DriveServer.start(new File(driveFolder), 0);
			System.setProperty("eds.gdrive.root_url", drive.getRootUrl());
		}
		try
		{
			Activity a = Robolectric.buildActivity(getActivityClass(), makeIntent()).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Activity: " + a.getClass().getName());
			System.out.println("Finishing: " + a.isFinishing());
			System.out.println("Screen texts:");
			View root = a.getWindow().getDecorView().getRootView();
			printTexts(root);
			writeScreenshot(root, new File("target/screen.png"));
		}
		finally
		{
			if(drive != null)
				drive.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> getActivityClass() throws ClassNotFoundException
	{
		String name = System.getProperty("start.activity");
		if(name == null)
		{
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> ri = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
			name = ri.get(0).activityInfo.name;
		}
		return (Class<? extends Activity>) Class.forName(name);
	}

	private static Intent makeIntent()
	{
		Intent i = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
		if(System.getProperty("start.action") == null)
			i.addCategory(Intent.CATEGORY_LAUNCHER);
		String data = System.getProperty("start.data");
		if(data != null)
			i.setData(Uri.parse(data));
		String extras = System.getProperty("start.extras");
		if(extras != null)
			for(String kv : extras.split(","))
			{
				String[] p = kv.split("=", 2);
				if(p.length == 2 && (p[1].equals("true") || p[1].equals("false")))
					i.putExtra(p[0], Boolean.parseBoolean(p[1]));
				else if(p.length == 2)
					i.putExtra(p[0], p[1]);
			}
		return i;
	}

	private static void printTexts(View v)
	{
		if(!v.isShown())
			return;
		if(v instanceof TextView)
		{
			CharSequence t = ((TextView) v).getText();
			if(t != null && t.length() > 0)
				System.out.println("  " + t);
		}
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void writeScreenshot(View root, File f) throws Exception
	{
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
		System.out.println("Screenshot: " + f.getAbsolutePath());
	}
}
