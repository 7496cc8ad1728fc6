/*
 * End-to-end checks of the running app through the harness's HTTP helpers. They cover the address
 * display, 404 for unknown paths, password login and logout, the root redirects, listing and
 * sorting, the SD permission flow, and the device and about pages.
 */
package com.tools.netgel.wifile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

public class AppTest extends AppHarness
{
	@Test
	public void startShowsTheAddressAndServes() throws Exception
	{
		// The expected address is loopback on the default port 8080.
		assertEquals("http://127.0.0.1:8080", ((TextView) app.get().findViewById(R.id.url)).getText().toString());
		assertEquals(404, connection("/nothing").getResponseCode());
	}

	@Test
	public void passwordAdmitsTheRightOneOnly() throws Exception
	{
		((EditText) app.get().findViewById(R.id.password)).setText("secret");
		((Switch) app.get().findViewById(R.id.password_switch)).performClick();
		String root = storage.getRoot().getPath();

		// While logged out, both the listing and an upload are answered with the password form,
		// and nothing is written.
		assertTrue(get(root + "/?internal=true").contains("type=password name=password"));
		assertTrue(post("/upload/?internal=true", file("a.txt", "a letter"), "uploadIsDirectory=false", "uploadFilename=new.txt", "uploadFilepathRoot=" + root + "/", "uploadFilepath=" + root + "/").contains("name=password"));
		assertFalse(new File(root, "new.txt").exists());
		// A wrong password returns PasswordWrong. A correct one redirects to internal storage,
		// after which the listing shows logout, and logging out brings the form back.
		assertEquals("PasswordWrong", get("/?password=wrong"));
		get("/?password=secret");
		assertEquals(AppSettings.serverUrl + "/?internal=true", get("/?password=secret"));
		assertTrue(get(root + "/?internal=true").contains("/logout"));
		assertTrue(get("/logout").contains("name=password"));
		assertTrue(get(root + "/?internal=true").contains("name=password"));
	}

	@Test
	public void rootRedirectsToInternalStorageOrTheCard() throws Exception
	{
		assertEquals("http://127.0.0.1:8080/?internal=true", get("/"));
		assertEquals(storage.getRoot().getPath() + "/?internal=true", get("/?internal=true"));
		assertEquals(card.getRoot().getPath() + "/?internal=false", get("/?internal=false"));
	}

	@Test
	public void listingShowsFoldersFilesAndTheParent() throws Exception
	{
		file("Music/song.mp3", "la la");
		String root = get(storage.getRoot().getPath() + "/?internal=true");
		String music = get(storage.getRoot().getPath() + "/Music?internal=true");

		// The root listing has no ".." link, while the listing of Music links ".." back to the
		// root path.
		assertTrue(root.contains(">Music/</a>") && !root.contains(">..</a>"));
		assertTrue(root.contains("?internal=false\">SD card"));
		// "5 B" is the formatted size of the five-byte song.
		assertTrue(music.contains("itemstodownload=/song.mp3\">song.mp3</a>") && music.contains("5 B"));
		assertTrue(music.contains("href=\"" + storage.getRoot().getPath() + "?internal=true\">..</a>"));
	}

	@Test
	public void sortOrdersTheRows() throws Exception
	{
		file("b.txt", "bb").setLastModified(1000000);
		file("a.txt", "aaa").setLastModified(3000000);
		file("c.txt", "c").setLastModified(2000000);
		// a, b and c are 3, 2 and 1 bytes and were modified at 3000000, 1000000 and 2000000, so
		// sizeasc gives cba and dateasc gives bca.
		String[][] orders = {{"nameasc", "abc"}, {"namedesc", "cba"}, {"sizeasc", "cba"}, {"sizedesc", "abc"}, {"dateasc", "bca"}, {"datedesc", "acb"}};

		for(String[] order : orders)
		{
			String page = get(storage.getRoot().getPath() + "/?internal=true&itemssorted=" + order[0]);
			// Reduces the page to the one-letter names in row order: the first replace keeps only
			// the letter of each checkbox value, and the second cuts everything from the next '>'
			// onward.
			String rows = page.replaceAll("(?s).*?value=\"(.)\\.txt\"", "$1").replaceFirst("(?s)>.*", "");
			assertEquals(order[0], order[1], rows);
		}
	}

	@Test
	public void sdJobAsksForTheCardThenWorks() throws Exception
	{
		String card = this.card.getRoot().getPath() + "/?internal=false&fromsdcard=true&newfoldername=";

		// Before the picker is answered, a card job is refused and creates nothing; after
		// Launcher.answerPicker the same kind of job succeeds.
		assertEquals("SDCardPermissions", get(card + "First"));
		Launcher.answerPicker(app.get());
		assertEquals("OK!", get(card + "Second"));
		assertTrue(new File(this.card.getRoot(), "Second").isDirectory() && !new File(this.card.getRoot(), "First").exists());
	}

	@Test
	public void devicePageShowsModelAndSpace() throws Exception
	{
		String page = get("/device");
		assertTrue(page.contains(Build.MODEL) && page.contains(Build.VERSION.RELEASE) && page.contains(" free of "));
		// The SD card row shows because the harness mounts a card.
		assertTrue(page.contains("SD card"));
	}

	@Test
	public void aboutPageShowsTheVersion() throws Exception
	{
		assertTrue(get("/about").contains("Version 1.0"));
	}

	@Test
	public void everyRequestRefreshesTheAddressOnScreen() throws Exception
	{
		TextView url = app.get().findViewById(R.id.url);
		url.setText("");
		get("/about");
		assertEquals("http://127.0.0.1:8080", url.getText().toString());
	}
}
