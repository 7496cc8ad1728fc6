package com.tools.netgel.wifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ConnectException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SettingsTest extends AppHarness
{
	@Test
	public void languageSwitchesPagesAndScreen() throws Exception
	{
		get("/settings?language=it");
		assertTrue(get("/about").contains("Versione 1.0"));
		assertEquals("Chiedi la password", ((Switch) app.get().findViewById(R.id.password_switch)).getText().toString());
		get("/settings?language=en");
		assertTrue(get("/device").contains(" free of "));
		assertEquals("Ask for the password", ((Switch) app.get().findViewById(R.id.password_switch)).getText().toString());
	}

	@Test
	public void themeColoursThePages() throws Exception
	{
		get("/settings?theme=1");
		assertTrue(get("/about").contains("background:#121212"));
		get("/settings?theme=0");
		assertTrue(get("/about").contains("background:#fff"));
	}

	@Test
	public void portMovesTheServer() throws Exception
	{
		get("/settings?port=8091");
		assertEquals("http://127.0.0.1:8091", ((TextView) app.get().findViewById(R.id.url)).getText().toString());
		assertTrue(get("/about").contains("Version"));

		AppSettings.serverUrl = "http://127.0.0.1:8080";
		assertThrows(ConnectException.class, () -> connection("/about").getResponseCode());
	}

	@Test
	public void httpsServesTlsWithTheShippedCertificate() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(app.get().getResources().openRawResource(R.raw.keystore), "wifile".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		get("/settings?https=1");
		assertEquals("https://127.0.0.1:8080", ((TextView) app.get().findViewById(R.id.url)).getText().toString());
		assertTrue(get("/about").contains("Version"));
		get("/settings?https=0");
		assertTrue(get("/about").contains("Version") && AppSettings.serverUrl.startsWith("http:"));
	}

	@Test
	public void settingsSurviveARestart() throws Exception
	{
		get("/settings?language=it&theme=1&port=8091");
		app.destroy();
		app = Robolectric.buildActivity(MainActivity.class).setup();
		String page = get("/about");

		assertEquals("http://127.0.0.1:8091", AppSettings.serverUrl);
		assertTrue(page.contains("Versione") && page.contains("#121212"));
	}
}
