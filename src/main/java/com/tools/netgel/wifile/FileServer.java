/*
 * Serves a browser-based file manager for device storage over HTTP. `serve` first refreshes the
 * SD-card root and the stored settings, then routes the request. GET requests are routed by URI
 * and query parameters to listing, download, create, copy, move, delete, rename and settings
 * pages. POST and PUT requests handle uploads in two steps. Internal storage is changed through
 * `java.io.File`. The SD card is reached through the persisted tree URI as `DocumentFile` objects,
 * found by walking from `documentRoot` through the path segments that follow
 * `AppSettings.rootPath`. Downloads are streamed through a pipe fed by `PipeWriterThread`, and
 * folders are zipped on the fly.
 */
package com.tools.netgel.wifile;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.tools.netgel.wifile.http.HttpHandler;
import com.tools.netgel.wifile.http.HttpMethod;
import com.tools.netgel.wifile.http.HttpRequest;
import com.tools.netgel.wifile.http.HttpResponse;
import com.tools.netgel.wifile.http.HttpStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * `serve` is the only entry point. Every private helper below is reached from it, and it returns
 * null when no route matches.
 */
public class FileServer extends HttpHandler
{
	/**
	 * Used for the content resolver, for permission broadcasts to the activity and for rendering
	 * pages.
	 */
	private Context context;

    /**
     * Holds the "remote-addr" header values that have sent the right password. An address is added
     * by a GET carrying the matching password and removed by /logout. The set lives only as long
     * as this handler.
     */
    private Set<String> allowedAddresses = new HashSet<>();

	/**
	 * Static, so every client and request shares it. /uploadStart/ sets it to the target folder of
	 * a directory upload, or to empty for other uploads, and /upload/ prefixes it onto each file's
	 * path.
	 */
	private static String uploadRoot = "";
	/**
	 * After each `serve` call this holds the last persisted URI permission the resolver lists. If
	 * none are listed, the previous value is kept.
	 */
	private Uri treeUri = null;
	/**
	 * Rebuilt from `treeUri` on every request. It is the starting point of every SD-card walk, so
	 * a request that reaches an SD helper before any tree permission exists fails when the walk
	 * runs.
	 */
	private static DocumentFile documentRoot;
	/**
	 * Suffix for renamed duplicates in `copyFile`. It grows by one for each taken name and goes
	 * back to 1 once a file is created. For example, with report.txt and report (1).txt taken, the
	 * copy lands in report (2).txt.
	 */
	private int duplicateCounter = 1;
	
	FileServer(Context context, int port)
	{
		super(port);
		this.context = context;
	}

	/**
	 * Creates an empty SD-card document at the path of `filename` and returns it, or null on any
	 * exception. Only the folders before the last segment are walked with `findFile`. For example,
	 * with rootPath /storage/CARD and path /storage/CARD/a/b/c.txt, the folder list is ["", "a",
	 * "b", "c.txt"]. The walk visits a and b, then creates c.txt in b. A missing folder makes
	 * `findFile` return null, and the next call throws into the catch.
	 */
	private DocumentFile getDocumentFile(File filename)
	{
		DocumentFile documentFile;

		try
		{
			// `String.split` takes a regular expression, so rootPath is read as regex syntax.
			// `paths[1]` exists only when the path actually contains rootPath; otherwise the index
			// throws and null is returned.
			String[] paths = filename.getPath().split(AppSettings.rootPath);
			String[] folders = paths[1].split("/");
            int f = 1;
			DocumentFile localDocumentRoot = FileServer.documentRoot;
			for(String folder : folders)
			{
				// `f` counts segments from 1, so `f != folders.length` leaves out the last
				// segment, which is the file name itself. The single `&` evaluates both sides,
				// which is harmless here.
				if(!folder.equals("") & f != folders.length)
				{
				    localDocumentRoot = localDocumentRoot.findFile(folder);
                }

				f++;
			}

			documentFile = localDocumentRoot.createFile("*/*", filename.getName());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			documentFile = null;
		}

		return documentFile;
	}

    /**
     * The producer side of a download pipe. It runs on its own thread because the response reads
     * the connected `PipedInputStream` on the server thread. A reader and writer on one thread
     * would block for good once the pipe's buffer filled.
     */
    private class PipeWriterThread extends Thread {

        PipedOutputStream outputPipe;
		File sourceFile;

        PipeWriterThread(File sourceFile, PipedOutputStream outputPipe) {
            this.outputPipe = outputPipe;
			this.sourceFile = sourceFile;
        }

        @Override
        public void run()
        {
            try
            {
            	// A folder is sent as a zip archive built while streaming. A file is sent as its
            	// raw bytes.
            	if(sourceFile.isDirectory())
				{
					streamDirectoryZip(sourceFile, this.outputPipe);
				}
				else
				{
					writeFileToStream(sourceFile, this.outputPipe);
				}

				// Closing the pipe is what lets the reader see end-of-stream. If an exception is
				// thrown first, this close is skipped.
				this.outputPipe.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies the file into the pipe in chunks of up to 1 MiB. It flushes after each chunk so that
     * a reader waiting on the pipe is woken as soon as data is there.
     */
    private void writeFileToStream(File sourceFile, PipedOutputStream outputPipe) throws IOException
	{
        BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(sourceFile));

        byte byteArray[] = new byte[1024*1024];
        int bytesRead;
        try
        {
            while ((bytesRead = buffer.read(byteArray)) != -1)
            {
                outputPipe.write(byteArray, 0, bytesRead);
                outputPipe.flush();
            }
        }
        finally
        {
            buffer.close();
        }
    }

    /**
     * Writes a folder and all its subfolders into `zip`. The zip writes into
     * `byteArrayOutputStream`, and that buffer is copied into the pipe and emptied after every
     * chunk. This keeps memory near one chunk rather than the whole archive. Entry names keep the
     * folder chain: zipping Photos with a subfolder 2020 gives entries "Photos/", "Photos/2020/"
     * and "Photos/2020/a.jpg".
     */
    private void zipDirectory(File sourceFile, String folder, ZipOutputStream zip, PipedOutputStream outputPipe, ByteArrayOutputStream byteArrayOutputStream) throws IOException
    {
        // The trailing slash marks the entry as a directory, which also keeps empty folders in the
        // archive.
        zip.putNextEntry(new ZipEntry(folder + "/"));

		File[] files = sourceFile.listFiles();
		// `listFiles` returns null for an unreadable folder, which then adds only its directory
		// entry.
		if(files != null)
		{
			for(File value : files)
			{
				if(!value.isDirectory())
				{
					zip.putNextEntry(new ZipEntry(folder + "/" + value.getName()));
					BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(value));

					// A new 32 MiB buffer is allocated for each file, so memory use grows with
					// this constant rather than with file size.
					final int bufferSize = 1024 * 1024 * 32;
					byte byteArray[] = new byte[bufferSize];
					int bytesRead;
					try
					{
						while ((bytesRead = buffer.read(byteArray)) != -1)
						{
							zip.write(byteArray, 0, bytesRead);

							// Sends whatever compressed bytes and entry headers have built up
							// since the last drain. An empty file never enters this loop, so its
							// header waits in the buffer until the next drain or the final one in
							// `streamDirectoryZip`.
							outputPipe.write(byteArrayOutputStream.toByteArray());
							outputPipe.flush();

							byteArrayOutputStream.reset();
						}
					}
					finally
					{
						buffer.close();
					}

					zip.closeEntry();
				}
				else
				{
					zipDirectory(value, folder + "/" + value.getName(), zip, outputPipe, byteArrayOutputStream);
				}
			}
		}
    }

	/**
	 * Copies a local file into a new SD-card document. The missing parent is created first, the
	 * document is created with `getDocumentFile`, and its output stream is opened through the
	 * content resolver and fed 8 KiB at a time. It returns true whenever it finishes; problems
	 * reach the caller as exceptions. For example, a null document makes `getUri` throw.
	 */
	private boolean copyToDocument(File sourceFile, File destFile) throws IOException
	{
		// The check uses the `File` view of the path. `createDocumentFolder` creates only the last
		// missing level, so any grandparents must already exist on the card.
		if(!destFile.getParentFile().exists())
		{
			createDocumentFolder(destFile.getParentFile());
		}

		DocumentFile documentFile = getDocumentFile(destFile);

		// `out` is opened before the try block, so the finally block still closes it if the source
		// file cannot be opened.
		OutputStream out = context.getContentResolver().openOutputStream(documentFile.getUri());

		InputStream in = null;
		try
		{
			in = new FileInputStream(sourceFile);
			int len;
			byte[] buf = new byte[8192];
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}

			out.flush();
		}
		finally
		{
			if (in != null)
			{
				in.close();
			}
			out.close();
		}

        return true;
	}

	/**
	 * Copies a local file and never overwrites. If `destFile` exists, it builds "base (n).ext"
	 * from `destName` and calls itself until a free name is found. `destName` is passed on
	 * unchanged, so the base stays "report" rather than growing to "report (1) (1)".
	 */
	private boolean copyFile(File sourceFile, File destFile, String destName) throws IOException
	{
		boolean copyStatus = true;

		// The result of `mkdirs` is overwritten by `createNewFile` when the destination is new, so
		// only the later step decides the return value.
		if(!destFile.getParentFile().exists())
			copyStatus = destFile.getParentFile().mkdirs();

		if(!destFile.exists())
		{
            try
            {
                // A failure to create the file is only printed, and the channel copy below still
                // runs.
                copyStatus = destFile.createNewFile();
				duplicateCounter = 1;
            }
            catch (Exception e)
            {
				e.printStackTrace();
            }

            FileChannel source = null;
			FileChannel destination = null;

			try
			{
				source = new FileInputStream(sourceFile).getChannel();
				destination = new FileOutputStream(destFile).getChannel();
				// One `transferFrom` call asks for the whole source length, starting at offset 0
				// of the destination.
				destination.transferFrom(source, 0, source.size());
			}
			finally
			{
				if (source != null)
				{
					source.close();
				}
				if (destination != null)
				{
					destination.close();
				}
			}
        }
        else
		{
			// Strips the last extension: "photo.tar.gz" gives "photo.tar" and extension "gz". A
			// name with no dot, such as "notes", keeps its name and gets "notes (1)".
			String tempName = destName.replaceFirst("[.][^.]+$", "");

			int i = destName.lastIndexOf('.');
			String extension = "";
			if (i > 0)
			{
				extension = destName.substring(i+1);
			}

			File file = new File(destFile.getParent(), tempName + " (" + duplicateCounter + ")" + (extension.isEmpty() ? "" : "." + extension));

			duplicateCounter++;

	        copyStatus = copyFile(sourceFile, file, destName);
		}

        return copyStatus;
    }

    /**
     * Deletes a local item, or an SD item through `deleteDocument`. Local folders are emptied
     * first, children before parents, because `File.delete` fails on a non-empty folder. The
     * returned status is only that of the top item; failures of children are not counted.
     */
    private boolean deleteFile(File sourceFile, boolean fromSDCard)
	{
		boolean deleteStatus = false;

		if(!fromSDCard)
		{
			if (sourceFile.isDirectory())
			{
				File[] files = sourceFile.listFiles();
				if (files != null)
				{
					for (File value : files)
					{
						deleteFile(value, fromSDCard);
					}
				}
			}
		}
		else
		{
			deleteStatus = deleteDocument(sourceFile);
		}

        if(!fromSDCard)
		{
			deleteStatus = sourceFile.delete();
		}

		return deleteStatus;
    }

	/**
	 * Copies one file or folder into `destPath`, locally or onto the SD card. Folders are created
	 * first (with a numbered name if taken) and then filled by calling this method for each child;
	 * files go to `copyFile` or `copyToDocument`. Results are combined with AND, and any exception
	 * gives false. A non-null `destName` replaces the source name at this level only.
	 */
	private boolean copyItem(String sourcePath, String destPath, String destName, boolean fromSDCard)
	{
		boolean copyStatus = true;

		try
	    {
			File sourceFile = new File(sourcePath);
	    	String baseFilename = sourceFile.getName();
			if(destName != null) baseFilename = destName;

	    	File destFile = new File(destPath, baseFilename);

        	if(sourceFile.isDirectory())
        	{
        		boolean fileExists = destFile.exists();
        		if(!fileExists)
        		{
        			if(!fromSDCard)
        			{
        				copyStatus = destFile.mkdirs();
        			}
        			else
        			{
        				copyStatus = createDocumentFolder(destFile);
        			}
        		}
        		else
                {
                    // One pass over the parent's listing: whenever the current candidate appears,
                    // the next numbered one is tried. With the listing ["Docs", "Docs (1)"], the
                    // candidate goes from Docs to Docs (1) to Docs (2). Names that came earlier in
                    // the listing are not checked again, so the result depends on the order
                    // `list()` returns.
                    String files[] = destFile.getParentFile().list();
                    String tempName = baseFilename;

                    int i = 1;
                    for (String name : files)
                    {
                        if (name.equals(tempName))
                        {
                            tempName = baseFilename + " (" + i + ")";
                            i++;
                        }
                    }

                    destFile = new File(destPath, tempName);

					if(!fromSDCard)
					{
						copyStatus = destFile.mkdirs();
					}
					else
					{
						copyStatus = createDocumentFolder(destFile);
					}
                }

                // A null listing throws inside the loop below, and the catch reports it as false.
                String[] filenameList = sourceFile.list();

				for (String filename : filenameList)
					copyStatus &= copyItem(new File(sourceFile, filename).getPath(), destFile.getPath(), null, fromSDCard);
			}
		    else
		    {
                if(!fromSDCard)
				{
					copyStatus = copyFile(sourceFile, destFile, destFile.getName());
				}
                else
				{
					copyStatus = copyToDocument(sourceFile, destFile);
				}
			}
        }
	    catch(Exception ex)
	    {
			ex.printStackTrace();
			copyStatus = false;
	    }

		return copyStatus;
	}

	/**
	 * Creates one folder named `folder` inside the request path. Only "%20" is decoded; other
	 * percent escapes stay as they are. Locally `mkdir` makes a single level, so the parent must
	 * exist.
	 */
	private boolean createFolder(String userSpecifiedPath,  String folder, boolean isExternalSDCard)
	{
		userSpecifiedPath = userSpecifiedPath.replace("%20", " ");
		folder = folder.replace("%20", " ");

		String sourceFilename = userSpecifiedPath + "/" + folder;

        boolean result = false;
		File file = new File(sourceFilename);

		if(!isExternalSDCard)
		{
			result = file.mkdir();
		}
		else
		{
			if(hasWritePermission())
			{
				AppLogger.log("HttpServer.createFolder", "SD Permission OK for folder");

				result = createDocumentFolder(file);
			}
			else
			{
				AppLogger.log("HttpServer.createFolder", "No SD Permission for folder");

				// The broadcast asks the activity to request SD access. The false result makes
				// `serve` answer "SDCardPermissions", so the browser can tell the user.
				Intent local = new Intent(MainActivity.ACTION_REQUEST_SD_PERMISSION);
				context.sendBroadcast(local);

				result = false;
			}
		}

		return result;
	}

	/**
	 * Used by /upload/ for entries that carry no file data. When `isFolder` is false nothing is
	 * created and true is returned. An existing folder gets the same numbered-name scan as
	 * `copyItem`. On the SD card, `ensureDocumentPath` creates every missing level, like `mkdirs`.
	 */
	private boolean createDirectory(String locationPath, String createDir, boolean isFolder, boolean isExternalSDCard)
	{

		File newFileCreate = null;

		boolean result = false;

		try
		{
			if(isFolder)
			{
				newFileCreate = new File(locationPath, createDir);
				if(!newFileCreate.exists())
				{
					if(!isExternalSDCard)
					{
						result = newFileCreate.mkdirs();
					}
					else
					{
						result = ensureDocumentPath(newFileCreate);
					}
				}
				else
				{
                    String files[] = newFileCreate.getParentFile().list();
                    String tempName = createDir;

                    int i = 1;
                    for (String name : files)
                    {
                        if (name.equals(tempName))
                        {
                            tempName = createDir + " (" + i + ")";
                            i++;
                        }
                    }

                    newFileCreate = new File(locationPath, tempName);
					if(!isExternalSDCard)
					{
						result = newFileCreate.mkdirs();
					}
					else
					{
						result = ensureDocumentPath(newFileCreate);
					}
                }
			}
		    else
			{
				result = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	    return result;
	}

	/**
	 * Copies each listed item from the request folder into the target. Write permission is checked
	 * once before any copy, and nothing is copied without it. The result is true only if every
	 * `copyItem` call succeeded.
	 */
	private boolean copyItems(String userSpecifiedPath, List<String> userSpecifiedMoveItem, String userSpecifiedLocation, boolean isExternalSDCard)
	{
		boolean successFlag = true;

		userSpecifiedPath = userSpecifiedPath.replace("%20", " ");
		userSpecifiedLocation = userSpecifiedLocation.replace("%20", " ");

		if(isExternalSDCard)
		{
			if(hasWritePermission())
			{
				AppLogger.log("HttpServer.copyItems", "SD Permission OK for file");
			}
			else
			{
				AppLogger.log("HttpServer.copyItems", "No SD Permission for file");

				Intent local = new Intent(MainActivity.ACTION_REQUEST_SD_PERMISSION);
				context.sendBroadcast(local);

				return false;
			}
		}

        for(String temp : userSpecifiedMoveItem)
		{
			temp = temp.replace("%20", " ");

            successFlag &= copyItem(userSpecifiedPath + "/" + temp, userSpecifiedLocation, null, isExternalSDCard);
		}

		return successFlag;
	}

	/**
	 * Each item is copied with `toSDCard` and deleted from its source with `fromSDCard`, so a move
	 * can cross between internal storage and the card. The source is deleted only after its copy
	 * succeeded, so a failed copy leaves it in place. The result is false if any copy or delete
	 * failed.
	 */
	private boolean moveItems(String userSpecifiedPath, List<String> userSpecifiedMoveItem, String userSpecifiedLocation, boolean fromSDCard, boolean toSDCard)
	{
		boolean copySuccess = true;
		boolean deleteSuccess = true;

		userSpecifiedPath = userSpecifiedPath.replace("%20", " ");
		userSpecifiedLocation = userSpecifiedLocation.replace("%20", " ");

		for(String temp : userSpecifiedMoveItem)
		{
			temp = temp.replace("%20", " ");

            boolean copyFlag = copyItem(userSpecifiedPath + "/" + temp, userSpecifiedLocation, null, toSDCard);
			copySuccess &= copyFlag;
			if(copyFlag)
			{
				deleteSuccess &= deleteFile(new File(userSpecifiedPath + "/" + temp), fromSDCard);
			}
		}

        return (copySuccess & deleteSuccess);
    }

	/**
	 * Deletes each listed item in the request folder. On the SD card the permission check comes
	 * first and can abort before anything is deleted.
	 */
	private boolean deleteItems(String userSpecifiedFilePath, List<String> userSpecifiedDeleteItem, boolean isExternalSDCard)
	{
		boolean successFlag = false;


        userSpecifiedFilePath = userSpecifiedFilePath.replace("%20", " ");

        if(isExternalSDCard)
		{
			if(hasWritePermission())
			{
				AppLogger.log("HttpServer.deleteItem", "SD Permission OK to delete");
           	}
        	else
        	{
	        	AppLogger.log("HttpServer.deleteItem", "No SD Permission to delete");

				Intent local = new Intent(MainActivity.ACTION_REQUEST_SD_PERMISSION);
				context.sendBroadcast(local);

				return false;
			}
	   	}

		successFlag = true;
        for(String temp : userSpecifiedDeleteItem)
		{
			temp = temp.replace("%20", " ");

	       	successFlag &= deleteFile(new File(userSpecifiedFilePath + "/" + temp), isExternalSDCard);
		}

		return successFlag;
	}

	/**
	 * Streams a whole folder as a zip archive. Deflater level 0 stores the data without
	 * compression, keeping CPU cost low. `zipDirectory` drains the buffer as it goes. Closing the
	 * zip then writes the central directory into the buffer, and the final write sends that tail.
	 */
	private void streamDirectoryZip(File sourceFolder, PipedOutputStream outputPipe) throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
		zipOutputStream.setLevel(Deflater.NO_COMPRESSION);

		String folderName = sourceFolder.getName();
		zipDirectory(sourceFolder, folderName, zipOutputStream, outputPipe, byteArrayOutputStream);

		zipOutputStream.close();
		outputPipe.write(byteArrayOutputStream.toByteArray());
		outputPipe.flush();

		byteArrayOutputStream.reset();
	}

	/**
	 * Creates the last path segment as an SD-card folder inside its parent. The parents are walked
	 * the same way as in `getDocumentFile`. It returns true unconditionally; a missing parent
	 * throws instead, because the walk lands on null.
	 */
	private boolean createDocumentFolder(File documentFile)
	{
		String[] paths = documentFile.getPath().split(AppSettings.rootPath);
		String[] folders = paths[1].split("/");
		int f = 1;
		DocumentFile localDocumentRoot = FileServer.documentRoot;
		for(String folder : folders)
		{
			if(!folder.equals("") & f != folders.length)
			{
				localDocumentRoot = localDocumentRoot.findFile(folder);
			}

			f++;
		}

		localDocumentRoot.createDirectory(documentFile.getName());

		return true;
	}

	/**
	 * Unlike `createDocumentFolder`, this walk goes through every segment, so it ends on the item
	 * itself. Only the new name is passed to `renameTo`, so the item stays in its folder. Its
	 * return value is ignored, and true is always returned.
	 */
	private boolean renameDocument(File oldFile, File newFile)
	{
		String[] paths = oldFile.getPath().split(AppSettings.rootPath);
		String[] folders = paths[1].split("/");
		DocumentFile localDocumentRoot = FileServer.documentRoot;
		for(String folder : folders)
		{
			if(!folder.equals(""))
			{
				localDocumentRoot = localDocumentRoot.findFile(folder);
			}
		}

		localDocumentRoot.renameTo(newFile.getName());

		return true;
	}

	/**
	 * Renames within one folder. Locally the result of `File.renameTo` is returned. On the card,
	 * true comes back whenever write permission exists and the walk does not throw.
	 */
	private boolean renameItem(String folderPath, String oldName, String newName, boolean fromSDCard)
	{
		boolean successFlag = false;

		File oldFile = new File(folderPath, oldName);
		File newFile = new File(folderPath, newName);

		if(!fromSDCard)
		{
			successFlag = oldFile.renameTo(newFile);
		}
		else
		{
			if(hasWritePermission())
			{
				successFlag = renameDocument(oldFile, newFile);
			}
			else
			{
				Intent local = new Intent(MainActivity.ACTION_REQUEST_SD_PERMISSION);
				context.sendBroadcast(local);

				successFlag = false;
			}
		}

		return successFlag;
	}

	/**
	 * Walks every segment to the item itself and deletes it. The result of `DocumentFile.delete`
	 * is ignored.
	 */
	private boolean deleteDocument(File documentFile)
	{
		String[] paths = documentFile.getPath().split(AppSettings.rootPath);
		String[] folders = paths[1].split("/");
		DocumentFile localDocumentRoot = FileServer.documentRoot;
		for(String folder : folders)
		{
			if(!folder.equals(""))
			{
				localDocumentRoot = localDocumentRoot.findFile(folder);
			}
		}

		localDocumentRoot.delete();

		return true;
	}

	/**
	 * Creates the missing SD-card folders for `toFile`, then writes the file. It locks on the
	 * class because `documentRoot` is static and parallel uploads could try to create the same
	 * folder at once. Here `f` counts from 0, so `folders.length - 1` leaves out the file name. An
	 * empty source name (an empty temporary path) creates an empty document; otherwise
	 * `copyToDocument` copies the data.
	 */
	private boolean createDocumentFile(File fromFile, File toFile)
	{
		boolean success;

		try
		{
			synchronized(FileServer.class)
			{
				DocumentFile localDocumentRoot = FileServer.documentRoot;
				String[] paths = toFile.getPath().split(AppSettings.rootPath);
				String[] folders = paths[1].split("/");
				int f = 0;
				for(String folder : folders)
				{
					if(!folder.equals("") & f != folders.length - 1)
					{
						DocumentFile documentFile = localDocumentRoot.findFile(folder);
						if(documentFile == null)
						{
							documentFile = localDocumentRoot.createDirectory(folder);
						}

						// After a create, `findFile` looks the folder up again, so the walk moves
						// into the folder that now exists.
						localDocumentRoot = localDocumentRoot.findFile(folder);
					}

					f++;
				}

				if(fromFile.getName().isEmpty())
				{
					localDocumentRoot.createFile("*/*", toFile.getName());
				}
				else
				{
					copyToDocument(fromFile, toFile);
				}

				success = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Places an uploaded temporary file at `saveFilepath/saveFilename`. An empty `temporaryFile`
	 * means the upload had no content: locally an empty file is created, which fails if the name
	 * exists. Otherwise `copyFile` copies it without overwriting. On the card `createDocumentFile`
	 * handles both cases. Any exception gives false.
	 */
	private boolean uploadFile(String temporaryFile, String saveFilepath, String saveFilename, boolean sdCard)
	{
		boolean success;

		try
		{
			File fromFile = new File(temporaryFile);
			File toFile = new File(saveFilepath, saveFilename);

			if(sdCard)
			{
				success = createDocumentFile(fromFile, toFile);
			}
			else
			{
				if(temporaryFile.isEmpty())
				{
					success = toFile.createNewFile();
				}
				else
				{
					success = copyFile(fromFile, toFile, toFile.getName());
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Like `mkdirs` for the SD card: every segment of the path, the last one included, is found or
	 * created under `documentRoot`, holding the same class lock as `createDocumentFile`.
	 */
	private boolean ensureDocumentPath(File documentFile)
	{
		boolean success;

		try
		{
			synchronized(FileServer.class)
			{
				DocumentFile localDocumentRoot = FileServer.documentRoot;
				String[] paths = documentFile.getPath().split(AppSettings.rootPath);
				String[] folders = paths[1].split("/");
				for(String folder : folders)
				{
					if(!folder.equals(""))
					{
						DocumentFile newDocumentFile = localDocumentRoot.findFile(folder);
						if(newDocumentFile == null)
						{
							newDocumentFile = localDocumentRoot.createDirectory(folder);
						}

						localDocumentRoot = localDocumentRoot.findFile(folder);
					}
				}

				success = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * True if some persisted tree grant with write access covers exactly the root of
	 * `AppSettings.rootPath`. The root keeps only the segments after the first two:
	 * "/storage/CARD" splits to ["", "storage", "CARD"] and becomes "/CARD". A grant whose last
	 * URI segment is "CARD:" becomes "/CARD/", which matches. A grant for a subfolder such as
	 * "CARD:Music" does not match.
	 */
	private boolean hasWritePermission()
	{
		boolean sdCardPermissions = false;

		if(AppSettings.rootPath != null)
		{
			for (UriPermission u : context.getContentResolver().getPersistedUriPermissions())
			{
				String uriFilepath = "/" + u.getUri().getLastPathSegment().replace(":", "/");

				String[] rootPathSplit = AppSettings.rootPath.split("/");
				int r = 0;
				String rootPath = "";
				for (String rootPathPart : rootPathSplit)
				{
					if (r > 1)
					{
						rootPath = rootPath + "/" + rootPathPart;
					}

					r++;
				}

				if (uriFilepath.equals(rootPath + "/"))
				{
					if (u.isWritePermission())
					{
						sdCardPermissions = true;
					}
				}
			}
		}

		return sdCardPermissions;
	}

	/**
	 * `documentRoot` and the internal path are refreshed on every request before routing, so
	 * changes to grants or settings take effect without a restart.
	 */
	@Override
	public HttpResponse serve(HttpRequest httpRequest)
    {
	   	HttpMethod httpMethod = httpRequest.getMethod();
   		String httpFilename = httpRequest.getUri();

		for (UriPermission u : context.getContentResolver().getPersistedUriPermissions())
		{
			treeUri = u.getUri();
		}

		if(treeUri != null)
		{
			FileServer.documentRoot = DocumentFile.fromTreeUri(context, treeUri);
		}

		// Falls back to the external storage directory when no internal path has been stored.
		AppSettings.internalPath = AppSettings.store.getInternalPath();

		if(AppSettings.internalPath == null)
		{
			AppSettings.internalPath = Environment.getExternalStorageDirectory().getPath();
		}

		if(HttpMethod.GET.equals(httpMethod))
		{
			// GET reloads every stored setting into `AppSettings` and tells the activity they are
			// loaded.
			AppSettings.https = AppSettings.store.isHttps();
			AppSettings.port = AppSettings.store.getPort();
			AppSettings.language = AppSettings.store.getLanguage();
			AppSettings.locale = AppSettings.toLocale(AppSettings.language);
			AppSettings.theme = AppSettings.store.getTheme();

			AppSettings.passwordEnabled = AppSettings.store.getPasswordEnabled();
			AppSettings.password = AppSettings.store.getPassword();

			Intent local = new Intent(MainActivity.ACTION_SETTINGS_LOADED);
			context.sendBroadcast(local);

			// A password parameter is checked whether or not protection is on. A match remembers
			// the caller's address; a mismatch ends the request with "PasswordWrong".
			List<String> password = httpRequest.getParameters().get("password");

            if(password != null)
            {
                if(password.get(0).equals(AppSettings.password))
                {
                    allowedAddresses.add(httpRequest.getHeaders().get("remote-addr"));
                }
                else
                {
                    return HttpResponse.html("PasswordWrong");
                }
            }

            if(AppSettings.passwordEnabled == 1)
            {
                if(!allowedAddresses.contains(httpRequest.getHeaders().get("remote-addr")))
                {
                    PasswordPage passwordPage = new PasswordPage();
                    return HttpResponse.html(passwordPage.render(context));
                }
            }

			List<String> internal = httpRequest.getParameters().get("internal");

			// The root URI only redirects. The default target is the server URL. internal=false
			// points at the SD-card root; internal=true points at the stored internal path when
			// one is set.
			if(httpFilename.equals("/"))
			{
                AppLogger.log("HttpServer.serve", "/");

				String url = AppSettings.serverUrl + "/?internal=true";

				AppLogger.log("HttpServer.serve", "/redirect URL " + url);

				if(internal != null)
				{
					if(!Boolean.valueOf(internal.get(0)))
					{
						if(AppSettings.rootPath != null)
						{
							url = AppSettings.rootPath + "/?internal=false";
						}
						else
						{
							url = "/?internal=false";
						}

						AppLogger.log("HttpServer.serve", "/redirect URL " + url);
					}
					else
					{
						if(AppSettings.internalPath != null && !AppSettings.internalPath.isEmpty())
						{
							url = AppSettings.internalPath + "/?internal=true";
						}
					}
				}

				return HttpResponse.redirect(url);
			}

			// A present internal parameter marks an action or listing request. The branches are
			// tested in order, and the first whose parameters are all present wins. That is why a
			// new folder name without an old one means create, while both together mean rename.
			if(internal != null)
			{
				List<String> fromSDCard = httpRequest.getParameters().get("fromsdcard");
				List<String> toSDCard = httpRequest.getParameters().get("tosdcard");

				List<String> oldFolderName = httpRequest.getParameters().get("oldfoldername");
				List<String> newFolderName = httpRequest.getParameters().get("newfoldername");
				List<String> oldFileName = httpRequest.getParameters().get("oldfilename");
				List<String> newFileName = httpRequest.getParameters().get("newfilename");

				List<String> targetLocation = httpRequest.getParameters().get("targetlocation");
				List<String> itemsToDelete = httpRequest.getParameters().get("itemstodelete");
				List<String> itemsToCopy = httpRequest.getParameters().get("itemstocopy");
				List<String> itemsToMove = httpRequest.getParameters().get("itemstomove");
				List<String> itemsToDownload = httpRequest.getParameters().get("itemstodownload");
				List<String> itemsSorted = httpRequest.getParameters().get("itemssorted");
				List<String> json = httpRequest.getParameters().get("json");

				if(oldFolderName == null && newFolderName != null && fromSDCard != null)
				{
					AppLogger.log("HttpServer.serve", "create new folder");

					boolean success = createFolder(httpFilename, newFolderName.get(0), Boolean.valueOf(fromSDCard.get(0)));

					// Only SD-card actions report failure, as "SDCardPermissions". Internal
					// actions answer "OK!" whatever the helper returned. The same pattern repeats
					// in the branches below.
					if(Boolean.valueOf(fromSDCard.get(0)))
					{
						if (success)
						{
							return HttpResponse.html("OK!");
						}
						else
						{
							return HttpResponse.html("SDCardPermissions");
						}
					}

					return HttpResponse.html("OK!");
				}
				else if(itemsToCopy != null && targetLocation != null && toSDCard != null)
				{
					AppLogger.log("HttpServer.serve", "copy items");

					boolean success = copyItems(httpFilename, itemsToCopy, targetLocation.get(0), Boolean.valueOf(toSDCard.get(0)));

					if(Boolean.valueOf(toSDCard.get(0)))
					{
						if (success)
						{
							return HttpResponse.html("OK!");
						}
						else
						{
							return HttpResponse.html("SDCardPermissions");
						}
					}

					return HttpResponse.html("OK!");
				}
				else if(itemsToMove != null && targetLocation != null && fromSDCard != null && toSDCard != null)
				{
					AppLogger.log("HttpServer.serve", "move items");

					boolean success = moveItems(httpFilename, itemsToMove, targetLocation.get(0), Boolean.valueOf(fromSDCard.get(0)), Boolean.valueOf(toSDCard.get(0)));

					if(Boolean.valueOf(toSDCard.get(0)))
					{
						if (success)
						{
							return HttpResponse.html("OK!");
						}
						else
						{
							return HttpResponse.html("SDCardPermissions");
						}
					}

					return HttpResponse.html("OK!");
				}
				else if(itemsToDelete != null && fromSDCard != null)
				{
					AppLogger.log("HttpServer.serve", "delete items");

					boolean success = deleteItems(httpFilename, itemsToDelete, Boolean.valueOf(fromSDCard.get(0)));

					if(Boolean.valueOf(fromSDCard.get(0)))
					{
						if (success)
						{
							return HttpResponse.html("OK!");
						}
						else
						{
							return HttpResponse.html("SDCardPermissions");
						}
					}

					return HttpResponse.html("OK!");
				}
				else if(oldFolderName != null && newFolderName != null && fromSDCard != null)
				{
					AppLogger.log("HttpServer.serve", "rename folder");

					boolean success = renameItem(httpFilename, oldFolderName.get(0), newFolderName.get(0), Boolean.valueOf(fromSDCard.get(0)));

					if(Boolean.valueOf(fromSDCard.get(0)))
					{
						if (success)
						{
							return HttpResponse.html("OK!");
						}
						else
						{
							return HttpResponse.html("SDCardPermissions");
						}
					}

					return HttpResponse.html("OK!");
				}
				else if(oldFileName != null && newFileName != null && fromSDCard != null)
				{
					AppLogger.log("HttpServer.serve", "rename file");

					boolean success = renameItem(httpFilename, oldFileName.get(0), newFileName.get(0), Boolean.valueOf(fromSDCard.get(0)));

					if(Boolean.valueOf(fromSDCard.get(0)))
					{
						if (success)
						{
							return HttpResponse.html("OK!");
						}
						else
						{
							return HttpResponse.html("SDCardPermissions");
						}
					}

					return HttpResponse.html("OK!");
				}
				else if(itemsToDownload != null)
				{
					// The URI and the item name are joined with no separator, so the URI must end
					// in "/". A folder's download name gets ".zip" added.
					File downloadFile = new File(httpFilename + itemsToDownload.get(0));
					String zip = "";
					if(downloadFile.isDirectory())
					{
						zip = ".zip";
					}

					PipedOutputStream outputPipe;
					try
					{
						outputPipe = new PipedOutputStream();
						// The pipe is connected before the writer thread starts, and the response
						// reads from its input end. If the pipe cannot be set up, the exception is
						// printed and the request falls through to the page checks below.
						PipedInputStream pipedInputStream = new PipedInputStream(outputPipe);
						PipeWriterThread pipeWriterThread = new PipeWriterThread(downloadFile, outputPipe);
						pipeWriterThread.start();
						return HttpResponse.download(HttpStatus.OK, "unknown/unknown", pipedInputStream, downloadFile.getName() + zip);
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					if(json != null)
					{
						FileListingPage fileListingPage = new FileListingPage();

						String info = null;
						// "internal" and "external" list the stored roots. Any other value is
						// taken as a path and listed directly.
						if(Objects.equals(json.get(0), "internal"))
						{
							String path = AppSettings.serverUrl;

							if(AppSettings.internalPath != null && !AppSettings.internalPath.isEmpty())
							{
								path = AppSettings.internalPath;
							}

							File directoryFile = new File(path);
							info = fileListingPage.list(directoryFile);
						}
						else if(Objects.equals(json.get(0), "external"))
						{
							info = fileListingPage.list(new File(AppSettings.rootPath));
						}
						else if(!Objects.equals(json.get(0), "internal") && !Objects.equals(json.get(0), "external"))
						{
							File directoryFile = new File(json.get(0));
							info = fileListingPage.list(directoryFile);
						}

						return HttpResponse.html("{\"Message\":\"" + info + "\"}");
					}
					else
					{
						FileListingPage fileListingPage = new FileListingPage();
                        Boolean showInternalFile;
						String sortBy;

						if(Boolean.valueOf(internal.get(0)))
						{
							// A URI that does not contain the internal path is replaced by that
							// path, so internal listings start there.
							if(!httpFilename.contains(AppSettings.internalPath))
							{
								httpFilename = AppSettings.internalPath;
							}

							AppLogger.log("HttpServer.serve", "internal");

                            showInternalFile = true;
                            if(itemsSorted != null)
                            {
                                sortBy = itemsSorted.get(0);
                            }
                            else
                            {
                                // "nameasc" is the default sort when the request gives none.
                                sortBy = "nameasc";
                            }
						}
						else
						{
							AppLogger.log("HttpServer.serve", "sd card");

							showInternalFile = false;
                            if(itemsSorted != null)
                            {
                                sortBy = itemsSorted.get(0);
                            }
                            else
                            {
                                sortBy = "nameasc";
                            }
						}

						return HttpResponse.html(fileListingPage.list(httpFilename, context, showInternalFile, sortBy));
					}
				}
			}

			if(httpFilename.equals("/device"))
			{
				DevicePage devicePage = new DevicePage();
				return HttpResponse.html(devicePage.render(context));
			}
			else if(httpFilename.equals("/settings"))
			{
				List<String> language = httpRequest.getParameters().get("language");
				List<String> theme = httpRequest.getParameters().get("theme");
				List<String> port = httpRequest.getParameters().get("port");
				List<String> https = httpRequest.getParameters().get("https");

				// Each setting is saved to the store, copied into `AppSettings` and applied. Port
				// and https changes are broadcast so the activity can react.
				if(language != null)
				{
					AppSettings.store.setLanguage(language.get(0));
					AppSettings.language = language.get(0);
					AppSettings.locale = AppSettings.toLocale(AppSettings.language);

					AppSettings.applyLanguage(AppSettings.language, this.context);
				}

				if(theme != null)
				{
					AppSettings.store.setTheme(Integer.valueOf(theme.get(0)));
					AppSettings.theme = Integer.valueOf(theme.get(0));

					AppSettings.applyTheme(AppSettings.theme, this.context);
				}

				if(port != null)
				{
					AppSettings.store.setPort(Integer.valueOf(port.get(0)));
					AppSettings.port = AppSettings.store.getPort();

					local = new Intent(MainActivity.ACTION_PORT_CHANGED);
					context.sendBroadcast(local);
				}

				if(https != null)
				{
					AppSettings.store.setHttps(Integer.valueOf(https.get(0)));
					AppSettings.https = AppSettings.store.isHttps();

					local = new Intent(MainActivity.ACTION_HTTPS_CHANGED);
					context.sendBroadcast(local);
				}

				SettingsPage settingsPage = new SettingsPage();
				String s = settingsPage.render(context);
				// A plain page is returned when nothing or only https changed; otherwise the page
				// tells the browser to refresh.
				if(language == null && theme == null && port == null)
				{
					return HttpResponse.html(s);
				}

				return HttpResponse.htmlRefresh(s, httpFilename);
			}
			else if(httpFilename.equals("/about"))
			{
				AboutPage aboutPage = new AboutPage();
				return HttpResponse.html(aboutPage.render(context));
			}
            else if(httpFilename.equals("/logout"))
            {
                // Forgets the caller's address, so the next protected request shows the password
                // page again.
                allowedAddresses.remove(httpRequest.getHeaders().get("remote-addr"));
                PasswordPage passwordPage = new PasswordPage();
                return HttpResponse.html(passwordPage.render(context));
            }
		}
		else if(HttpMethod.PUT.equals(httpMethod) || HttpMethod.POST.equals(httpMethod))
		{
			if(httpFilename.equals("/uploadStart/"))
            {
			    // `parseBody` fills this map with the upload's parts. Parse errors are only
			    // printed, and the request goes on.
			    HashMap<String, String> files = new HashMap<>();

                List<String> internal = httpRequest.getParameters().get("internal");

                try
                {
                    httpRequest.parseBody(files);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }

                // The password check reads the store directly rather than `AppSettings`, because
                // POST skips the settings reload done for GET.
                if(AppSettings.store.getPasswordEnabled() == 1 && !allowedAddresses.contains(httpRequest.getHeaders().get("remote-addr")))
                {
                    PasswordPage passwordPage = new PasswordPage();
                    return HttpResponse.html(passwordPage.render(context));
                }

                if(internal != null)
				{
					boolean isDirectory = Boolean.valueOf(httpRequest.getParms().get("uploadIsDirectory"));
					String uploadFilename = httpRequest.getParms().get("uploadFilename");
					String uploadRootPath = httpRequest.getParms().get("uploadFilepathRoot");
					uploadRootPath = uploadRootPath.replace("%20", " ");

					// Cleared first so that a non-directory upload does not inherit the folder of
					// an earlier one.
					uploadRoot = "";

					File file = new File(uploadRootPath, uploadFilename);

					if(isDirectory)
					{
						if(file.exists())
						{
							String names[] = file.getParentFile().list();
							String tempName = uploadFilename;

							int i = 1;
							for (String name : names)
							{
								if (name.equals(tempName))
								{
									tempName = uploadFilename + " (" + i + ")";
									i++;
								}
							}

							uploadFilename = tempName;
						}

						// The root path and folder name are joined with no separator, so the
						// client's root path must end in "/". For example, "/sdcard/Download/" and
						// "Photos (1)" give "/sdcard/Download/Photos (1)".
						uploadRoot = uploadRootPath + uploadFilename;
					}

					return HttpResponse.html("OK!");
				}
            }
			else if(httpFilename.equals("/upload/"))
			{
				Map<String, String> files = new HashMap<>();

				List<String> internal = httpRequest.getParameters().get("internal");

				try
				{
					httpRequest.parseBody(files);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				if(AppSettings.store.getPasswordEnabled() == 1 && !allowedAddresses.contains(httpRequest.getHeaders().get("remote-addr")))
				{
					PasswordPage passwordPage = new PasswordPage();
					return HttpResponse.html(passwordPage.render(context));
				}

				if(internal != null)
				{
					String temporaryFile = files.get("uploadFile");
					boolean isDirectory = Boolean.valueOf(httpRequest.getParms().get("uploadIsDirectory"));
					String uploadFilename = httpRequest.getParms().get("uploadFilename");
					String uploadFilepath = httpRequest.getParms().get("uploadFilepath");
					String uploadFilepathRoot = httpRequest.getParms().get("uploadFilepathRoot");

					boolean success;

					uploadFilepath = uploadFilepath.replace("%20", " ");
					uploadFilepathRoot = uploadFilepathRoot.replace("%20", " ");

					// Turns the client path into one under `uploadRoot`. With root
					// "/sdcard/Download/", path "/sdcard/Download/Photos/2020" and uploadRoot
					// "/sdcard/Download/Photos (1)", the split gives "Photos/2020". The substring
					// from the first "/" gives "/2020", so the file lands in
					// "/sdcard/Download/Photos (1)/2020". When the path does not split, it is only
					// prefixed.
					String[] split = uploadFilepath.split(Pattern.quote(uploadFilepathRoot));

					if(split.length > 1)
					{
						uploadFilepath = split[1].substring(split[1].indexOf("/"));
					}

					uploadFilepath = uploadRoot + uploadFilepath;

					// No "uploadFile" part means the entry has no data, so it is handled as a
					// folder. The internal flag is inverted because the helpers take an SD-card
					// flag.
					if(temporaryFile != null)
					{
						//upload file.
						success = uploadFile(temporaryFile, uploadFilepath, uploadFilename, !Boolean.valueOf(internal.get(0)));

						if(!Boolean.valueOf(internal.get(0)))
						{
							if(success)
							{
								return HttpResponse.html("OK!");
							}
							else
							{
								return HttpResponse.html("SDCardPermissions");
							}
						}
					}
					else
					{
						//create directory.
						success = createDirectory(uploadFilepath, uploadFilename, isDirectory, !Boolean.valueOf(internal.get(0)));

						if(!Boolean.valueOf(internal.get(0)))
						{
							if(success)
							{
								return HttpResponse.html("OK!");
							}
							else
							{
								return HttpResponse.html("SDCardPermissions");
							}
						}
					}

					return HttpResponse.html("OK!");
				}
			}
		}

        // Reached for unknown URIs and methods, for uploads without an internal parameter, and for
        // downloads whose pipe could not be set up.
        return null;
    }
}
