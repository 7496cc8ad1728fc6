/*
 * Robolectric harness that starts MainActivity over two temporary folders, one standing as
 * internal storage and one as the SD card. Tests then reach the running server over real HTTP at
 * AppSettings.serverUrl. After each response the main looper is idled, so work the app posts to
 * the main thread runs before the test checks anything. The activity is destroyed after every
 * test, which also stops its server.
 */
package com.tools.netgel.wifile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness
{
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	ActivityController<MainActivity> app;

	@Before
	public void startApp()
	{
		// The phone has to be set up with both roots before the activity is built, because
		// onCreate reads the storage volumes.
		Launcher.setUpPhone(storage.getRoot(), card.getRoot());
		app = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stopApp()
	{
		app.destroy();
	}

	/**
	 * Writes UTF-8 text under internal storage and creates any missing parent folders.
	 */
	File file(String path, String text) throws IOException
	{
		File file = new File(storage.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
		return file;
	}

	byte[] bytes(String path) throws IOException
	{
		return bytes(connection(path));
	}

	String get(String path) throws IOException
	{
		HttpURLConnection connection = connection(path);
		String body = new String(bytes(connection), UTF_8);
		// Redirects aren't followed, so a Location header is returned instead of the body, letting
		// tests compare the target URL.
		return connection.getHeaderField("Location") != null ? connection.getHeaderField("Location") : body;
	}

	/** A multipart POST as the listing page's script sends it; fields are name=value. */
	String post(String path, File upload, String... fields) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();

		for(String field : fields)
		{
			// Each field is split at its first '=': uploadFilepath=/a=b gives the name
			// uploadFilepath and the value /a=b.
			body.write(("--b\r\nContent-Disposition: form-data; name=\"" + field.replaceFirst("=.*", "") + "\"\r\n\r\n" + field.replaceFirst("^[^=]*=", "") + "\r\n").getBytes(UTF_8));
		}

		if(upload != null)
		{
			// The file part is always named uploadFile and typed image/jpeg, whatever the file
			// holds.
			body.write(("--b\r\nContent-Disposition: form-data; name=\"uploadFile\"; filename=\"" + upload.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(UTF_8));
			body.write(Files.readAllBytes(upload.toPath()));
			body.write("\r\n".getBytes(UTF_8));
		}

		body.write("--b--\r\n".getBytes(UTF_8));
		HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.serverUrl + path).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		connection.getOutputStream().write(body.toByteArray());
		return new String(bytes(connection), UTF_8);
	}

	HttpURLConnection connection(String path) throws IOException
	{
		// Only spaces are percent-encoded, so callers must encode any other special characters
		// themselves.
		HttpURLConnection connection = (HttpURLConnection) new URL(AppSettings.serverUrl + path.replace(" ", "%20")).openConnection();
		connection.setInstanceFollowRedirects(false);
		return connection;
	}

	private byte[] bytes(HttpURLConnection connection) throws IOException
	{
		// For 4xx and 5xx responses the error stream is read instead, so their bodies can still be
		// compared.
		try(InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream())
		{
			return in.readAllBytes();
		}
		finally
		{
			// Runs even when reading fails, so pending main-thread work never carries over to the
			// next request.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
