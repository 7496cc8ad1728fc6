/*
 * Starts the embedded file server and shows its address and the password controls. onCreate loads
 * the saved settings into AppSettings, finds the removable volume, and applies language and theme
 * before inflating the layout. It then registers a receiver for the app's own broadcasts and
 * starts the server. Port and HTTPS changes arrive as broadcasts that stop the server and build a
 * new one. A card permission request opens the system folder picker, and onActivityResult persists
 * the granted access.
 */
package com.tools.netgel.wifile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

public class MainActivity extends Activity
{
	/**
	 * Actions of the app's own broadcasts; the receiver for them is registered as not exported.
	 */
	public static final String ACTION_SETTINGS_LOADED = "com.tools.netgel.wifile.SETTINGS_LOADED";
	public static final String ACTION_PORT_CHANGED = "com.tools.netgel.wifile.PORT_CHANGED";
	public static final String ACTION_HTTPS_CHANGED = "com.tools.netgel.wifile.HTTPS_CHANGED";
	public static final String ACTION_REQUEST_SD_PERMISSION = "com.tools.netgel.wifile.REQUEST_SD_PERMISSION";

	/**
	 * Unlocks the bundled PKCS12 keystore and its key entries.
	 */
	private static final char[] KEYSTORE_PASSWORD = "wifile".toCharArray();

	private FileServer fileServer;

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any action other than the permission request and SETTINGS_LOADED means the port or
			// HTTPS setting changed. The old server is stopped before a new one binds with the new
			// values. Every action refreshes the labels.
			if(ACTION_REQUEST_SD_PERMISSION.equals(intent.getAction()))
			{
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
			}
			else if(!ACTION_SETTINGS_LOADED.equals(intent.getAction()))
			{
				fileServer.stop();
				startServer();
			}

			showSettings();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppSettings.store = new AppSettings.Store(this);
		AppSettings.port = AppSettings.store.getPort();
		AppSettings.https = AppSettings.store.isHttps();
		AppSettings.language = AppSettings.store.getLanguage();
		AppSettings.locale = AppSettings.toLocale(AppSettings.language);
		AppSettings.theme = AppSettings.store.getTheme();
		// Reset so that a removed card isn't kept; if several removable volumes qualify, the last
		// one wins.
		AppSettings.rootPath = null;

		for(StorageVolume volume : getSystemService(StorageManager.class).getStorageVolumes())
		{
			if(volume.isRemovable() && volume.getDirectory() != null)
			{
				AppSettings.rootPath = volume.getDirectory().getPath();
			}
		}

		// These must run before setContentView so that the inflated views pick up the locale and
		// theme.
		AppSettings.applyLanguage(AppSettings.language, this);
		AppSettings.applyTheme(AppSettings.theme, this);
		setContentView(R.layout.activity_main);

		EditText passwordText = findViewById(R.id.password);
		Switch passwordSwitch = findViewById(R.id.password_switch);
		passwordText.setText(AppSettings.store.getPassword());
		passwordSwitch.setChecked(AppSettings.store.getPasswordEnabled() == 1);
		// The typed password is saved together with the switch state each time the switch flips.
		passwordSwitch.setOnCheckedChangeListener((button, checked) ->
		{
			AppSettings.store.setPassword(passwordText.getText().toString());
			AppSettings.store.setPasswordEnabled(checked ? 1 : 0);
		});

		IntentFilter filter = new IntentFilter(ACTION_SETTINGS_LOADED);
		filter.addAction(ACTION_PORT_CHANGED);
		filter.addAction(ACTION_HTTPS_CHANGED);
		filter.addAction(ACTION_REQUEST_SD_PERMISSION);
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

		startServer();
	}

	private void startServer()
	{
		// Builds a new server each time, on the current port.
		fileServer = new FileServer(this, AppSettings.port);

		try
		{
			// With HTTPS, the socket factory has to be installed before start(). Any failure is
			// only logged, and the URL is still shown.
			if(AppSettings.https)
			{
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(getResources().openRawResource(R.raw.keystore), KEYSTORE_PASSWORD);
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
				fileServer.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keyManagerFactory), null);
			}

			fileServer.start();
		}
		catch(Exception e)
		{
			AppLogger.log("MainActivity.startServer", e.toString());
		}

		int ipAddress = getSystemService(WifiManager.class).getConnectionInfo().getIpAddress();
		AppSettings.serverUrl = (AppSettings.https ? "https://" : "http://") + Formatter.formatIpAddress(ipAddress) + ":" + AppSettings.port;
		showSettings();
	}

	private void showSettings()
	{
		((TextView) findViewById(R.id.url)).setText(AppSettings.serverUrl);
		((EditText) findViewById(R.id.password)).setHint(R.string.password);
		((Switch) findViewById(R.id.password_switch)).setText(R.string.password_on);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker grants nothing. A persisted grant keeps read and write access to the
		// chosen tree after restarts.
		if(resultCode == RESULT_OK && data != null)
		{
			getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Unregistering first means no late broadcast can restart the server after it stops.
		unregisterReceiver(receiver);
		fileServer.stop();
		super.onDestroy();
	}
}
