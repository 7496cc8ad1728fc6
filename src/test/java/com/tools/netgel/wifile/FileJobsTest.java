/*
 * Runs every file job twice, once on internal storage and once on the SD card, using the same
 * queries and multipart posts as the listing page's script. Before each test a refused card job is
 * sent and the picker is answered, so that card jobs can succeed. root is the storage under test
 * and other is the opposite one, which serves as the target of copies and moves.
 */
package com.tools.netgel.wifile;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Each file job as the listing page sends it, on internal storage and on the SD card. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FileJobsTest extends AppHarness
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "sd card: {0}")
	public static List<Object[]> storages()
	{
		return Arrays.asList(new Object[]{false}, new Object[]{true});
	}

	private final boolean sd;
	private File root;
	private File other;

	public FileJobsTest(boolean sd)
	{
		this.sd = sd;
	}

	@Before
	public void grantTheCard() throws Exception
	{
		root = sd ? card.getRoot() : storage.getRoot();
		other = sd ? storage.getRoot() : card.getRoot();
		get(card.getRoot().getPath() + "/?internal=false&fromsdcard=true&newfoldername=x");
		Launcher.answerPicker(app.get());
	}

	private File file(String path) throws Exception
	{
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		// Each file holds its own relative path as content, so a copy can be traced to its source.
		Files.write(file.toPath(), path.getBytes(UTF_8));
		return file;
	}

	private String job(String query) throws Exception
	{
		// Jobs are sent to root itself: internal is the opposite of sd, and fromsdcard says which
		// storage holds the items.
		return get(root.getPath() + "/?internal=" + !sd + "&fromsdcard=" + sd + "&" + query);
	}

	private String upload(File file, String name, String folder) throws Exception
	{
		// A null file means a folder upload; folder is relative to root and is either empty or
		// ends with '/'.
		return post("/upload/?internal=" + !sd, file, "uploadIsDirectory=" + (file == null), "uploadFilename=" + name, "uploadFilepathRoot=" + root + "/", "uploadFilepath=" + root + "/" + folder);
	}

	@Test
	public void jsonNamesTheSubfolders() throws Exception
	{
		// Quotes and a backslash in a folder name test the escaping. Message lists subfolders in
		// sorted order, so Music comes before "say".
		file("say \"hi\" \\ now/a.txt");
		file("Music/b.txt");
		String json = job("json=" + (sd ? "external" : "internal"));

		assertEquals("Music/say \"hi\" \\ now", new JSONObject(json).getString("Message"));
		// A folder that holds only files yields an empty Message.
		assertEquals("", new JSONObject(job("json=" + Uri.encode(root + "/Music"))).getString("Message"));
	}

	@Test
	public void createsAFolder() throws Exception
	{
		// The %20 has to arrive as a space in the folder's name.
		assertEquals("OK!", job("newfoldername=New%20dir"));
		assertTrue(new File(root, "New dir").isDirectory());
		assertTrue(job("").contains(">New dir/</a>"));
	}

	@Test
	public void renamesAFileAndAFolder() throws Exception
	{
		file("Music/a.txt");
		file("b.txt");
		// Each job answers OK! by itself, so two successful jobs concatenate to OK!OK!.
		assertEquals("OK!OK!", job("oldfilename=b.txt&newfilename=c.txt") + job("oldfoldername=Music&newfoldername=Songs"));
		assertEquals("[Songs, c.txt]", Arrays.toString(root.list()));
		assertTrue(new File(root, "Songs/a.txt").exists());
	}

	@Test
	public void deletesSeveralItems() throws Exception
	{
		file("Music/a.txt");
		file("b.txt");
		file("c.txt");
		assertEquals("OK!", job("itemstodelete=Music&itemstodelete=b.txt"));
		assertEquals("[c.txt]", Arrays.toString(root.list()));
	}

	@Test
	public void copiesItemsAndNumbersAClash() throws Exception
	{
		file("Music/Live/a.txt");
		file("b.txt");
		// The first copy goes to the other storage. The second copies b.txt into its own folder
		// and must produce b (1).txt instead of overwriting.
		assertEquals("OK!", job("itemstocopy=Music&itemstocopy=b.txt&tosdcard=" + !sd + "&targetlocation=" + other));
		assertEquals("OK!", job("itemstocopy=b.txt&tosdcard=" + sd + "&targetlocation=" + root));
		assertEquals("Music/Live/a.txt", new String(Files.readAllBytes(new File(other, "Music/Live/a.txt").toPath()), UTF_8));
		assertEquals("b.txt", new String(Files.readAllBytes(new File(root, "b (1).txt").toPath()), UTF_8));
		assertTrue(new File(other, "b.txt").exists() && new File(root, "Music/Live/a.txt").exists());
		// The list names a missing item: on the card the job answers SDCardPermissions and on
		// internal storage OK!, yet in both cases b.txt still reaches Music.
		assertEquals(sd ? "SDCardPermissions" : "OK!", job("itemstocopy=gone.txt&itemstocopy=b.txt&tosdcard=" + sd + "&targetlocation=" + root + "/Music"));
		assertTrue(new File(root, "Music/b.txt").exists());
	}

	@Test
	public void movesItems() throws Exception
	{
		file("Music/a.txt");
		file("b.txt");
		assertEquals("OK!", job("itemstomove=Music&itemstomove=b.txt&tosdcard=" + !sd + "&targetlocation=" + other));
		assertTrue(new File(other, "Music/a.txt").exists() && new File(other, "b.txt").exists());
		assertFalse(new File(root, "Music").exists() || new File(root, "b.txt").exists());
		file("c.txt");
		Files.write(new File(other, "note.txt").toPath(), new byte[]{1});
		// Moving onto a path that is an existing file must leave the source where it was.
		job("itemstomove=c.txt&tosdcard=" + !sd + "&targetlocation=" + other + "/note.txt");
		assertTrue(new File(root, "c.txt").exists());
	}

	@Test
	public void uploadsFilesAndAFolderTree() throws Exception
	{
		File photo = storage.newFile("photo.jpg");
		Files.write(photo.toPath(), new byte[]{0, 1, 2, (byte) 255});

		// The identical folder upload runs twice; the second run must land in Trip (1) even though
		// every field still says Trip.
		for(String top : new String[]{"Trip", "Trip (1)"})
		{
			post("/uploadStart/?internal=" + !sd, null, "uploadIsDirectory=true", "uploadFilename=Trip", "uploadFilepathRoot=" + root + "/");
			assertEquals("OK!OK!OK!", upload(null, "Day 1", "Trip/") + upload(null, "Empty", "Trip/Day 1/") + upload(photo, "photo.jpg", "Trip/Day 1/"));
			assertArrayEquals(new byte[]{0, 1, 2, (byte) 255}, Files.readAllBytes(new File(root, top + "/Day 1/photo.jpg").toPath()));
			assertTrue(new File(root, top + "/Day 1/Empty").isDirectory());
		}

		post("/uploadStart/?internal=" + !sd, null, "uploadIsDirectory=false", "uploadFilename=photo.jpg", "uploadFilepathRoot=" + root + "/");
		// After one uploadStart, the same file is posted twice, and the second copy must become
		// photo (1).jpg.
		assertEquals("OK!OK!", upload(photo, "photo.jpg", "") + upload(photo, "photo.jpg", ""));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(root, "photo (1).jpg").toPath()));

		// An upload root whose own name looks numbered, My (1), must still receive Trip/Day 1
		// unchanged.
		File mine = new File(root, "My (1)");
		mine.mkdir();
		post("/uploadStart/?internal=" + !sd, null, "uploadIsDirectory=true", "uploadFilename=Trip", "uploadFilepathRoot=" + mine + "/");
		assertEquals("OK!", post("/upload/?internal=" + !sd, null, "uploadIsDirectory=true", "uploadFilename=Day 1", "uploadFilepathRoot=" + mine + "/", "uploadFilepath=" + mine + "/Trip/"));
		assertTrue(new File(mine, "Trip/Day 1").isDirectory());
	}

	@Test
	public void downloadsAFileAndAFolderAsZip() throws Exception
	{
		file("Photos/a.jpg");
		file("Photos/Trip/b.jpg");
		// A folder downloads as a zip whose entry names keep the folder as prefix, including
		// nested folders.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(root.getPath() + "/?internal=" + !sd + "&itemstodownload=/Photos")));
		StringBuilder entries = new StringBuilder();

		for(ZipEntry entry; (entry = zip.getNextEntry()) != null; )
		{
			entries.append(entry.getName()).append('=').append(new String(zip.readAllBytes(), UTF_8)).append(';');
		}

		// A file downloads as its raw bytes; the name is taken relative to the folder path in the
		// URL.
		assertEquals("Photos/a.jpg", new String(bytes(root.getPath() + "/Photos?internal=" + !sd + "&itemstodownload=/a.jpg"), UTF_8));
		assertTrue(entries.toString(), entries.toString().contains("Photos/a.jpg=Photos/a.jpg;") && entries.toString().contains("Photos/Trip/b.jpg=Photos/Trip/b.jpg;"));
	}
}
