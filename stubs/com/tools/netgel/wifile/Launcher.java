/*
 * Stands in for the phone that runs the app: starts MainActivity under Robolectric with the phone's
 * storage at -Dstorage, the Wi-Fi address 127.0.0.1 and, with -Dsd, a removable SD card at that
 * folder (served by SdCardProvider), then keeps the main looper turning for -Dseconds (default one
 * hour) and answers the folder-access picker with the card's tree, as the owner would. With
 * -Dpassword, the owner types it on the phone screen and turns the password on.
 */
package com.tools.netgel.wifile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	static void setUpPhone(File storage, File sdCard)
	{
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);

		if(sdCard != null)
		{
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(sdCard.getName(), sdCard, "SD card",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setFsUuid(sdCard.getName()).build());
			SdCardProvider.register(sdCard);
		}
	}

	static void answerPicker(Activity activity)
	{
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();

		if(request != null)
		{
			shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(SdCardProvider.treeUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		}
	}

	@Test
	public void run() throws Exception
	{
		String sd = System.getProperty("sd");
		setUpPhone(new File(System.getProperty("storage")), sd != null ? new File(sd) : null);
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		String password = System.getProperty("password");

		if(password != null)
		{
			((EditText) activity.findViewById(R.id.password)).setText(password);
			((Switch) activity.findViewById(R.id.password_switch)).setChecked(true);
		}

		System.out.println("Serving at " + AppSettings.serverUrl + "/");

		for(long end = System.currentTimeMillis() + Long.getLong("seconds", 3600) * 1000; System.currentTimeMillis() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			answerPicker(activity);
		}
	}
}
