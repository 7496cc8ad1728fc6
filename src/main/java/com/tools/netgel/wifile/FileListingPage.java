/*
 * Renders the browser file manager for one directory and answers the folder picker's JSON request.
 * The page has a sortable table of folders and files, buttons wired to an embedded script, and a
 * div whose data attributes carry labels and both storage roots. The script sends each file job
 * back to the current path as a query. It reloads the page on "OK!" and alerts on
 * "SDCardPermissions". Uploads are multipart POSTs to /uploadStart/ and then /upload/.
 */
package com.tools.netgel.wifile;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

class FileListingPage extends Page
{
	/**
	 * go() sends a job; sel() turns the checked boxes into repeated parameters; ch() and ls() run
	 * the copy or move picker through json queries; up() posts uploadStart, then each intermediate
	 * folder in sorted order so parents come first, then each file. For Trip/Day 1/photo.jpg only
	 * "Trip/Day 1" is added, because the top folder goes with uploadStart. Q and S are defined by
	 * the page before this script runs.
	 */
	private static final String SCRIPT = "var P=location.pathname,c=document.getElementById('c'),D=c.dataset,OP;"
		+ "function e(s){return encodeURIComponent(s)}"
		+ "function go(a){return fetch(P+Q+a).then(r=>r.text()).then(t=>t=='OK!'?location.reload():t=='SDCardPermissions'&&alert(D.m))}"
		+ "function sel(k){return[...document.querySelectorAll('[name=i]:checked')].map(i=>'&'+k+'='+e(i.value)).join('')}"
		+ "function nf(b){var n=prompt(b.textContent);n&&go('&newfoldername='+e(n)+'&fromsdcard='+S)}"
		+ "function rn(b){var i=document.querySelector('[name=i]:checked'),n=i&&prompt(b.textContent,i.value),k=i&&i.dataset.d?'folder':'file';"
		+ "n&&go('&old'+k+'name='+e(i.value)+'&new'+k+'name='+e(n)+'&fromsdcard='+S)}"
		+ "function b(t,f){var x=document.createElement('button');x.textContent=t;x.onclick=f;c.append(x,' ')}"
		+ "function ch(o){OP=o;c.innerHTML='';b(D.in,()=>ls('internal',D.i,false));D.r&&b(D.sd,()=>ls('external',D.r,true))}"
		+ "function ls(j,p,sd){fetch(P+Q+'&json='+e(j)).then(r=>r.json()).then(o=>{c.innerHTML='';c.append(p,' ');"
		+ "b(D.c,()=>go(sel('itemsto'+OP)+'&targetlocation='+e(p)+'&tosdcard='+sd+'&fromsdcard='+S));"
		+ "o.Message.split('/').forEach(n=>n&&b(n,()=>ls(p+'/'+n,p+'/'+n,sd)))})}"
		+ "function post(u,o){var f=new FormData();for(var k in o)f.append(k,o[k]);return fetch(u+Q,{method:'POST',body:f}).then(r=>r.text())}"
		+ "async function up(i){var fs=[...i.files],R=P.endsWith('/')?P:P+'/',d=fs.length&&fs[0].webkitRelativePath,t,ds=new Set();if(!fs.length)return;"
		+ "await post('/uploadStart/',{uploadIsDirectory:!!d,uploadFilename:d?d.split('/')[0]:fs[0].name,uploadFilepathRoot:R});"
		+ "fs.forEach(f=>{var p=f.webkitRelativePath.split('/');for(var n=2;n<p.length;n++)ds.add(p.slice(0,n).join('/'))});"
		+ "for(var x of[...ds].sort()){var p=x.split('/'),n=p.pop();t=await post('/upload/',{uploadIsDirectory:true,uploadFilename:n,uploadFilepathRoot:R,uploadFilepath:R+p.join('/')+'/'})}"
		+ "for(var f of fs){var p=f.webkitRelativePath.split('/');p.pop();"
		+ "t=await post('/upload/',{uploadFile:f,uploadFilename:f.name,uploadIsDirectory:false,uploadFilepathRoot:R,uploadFilepath:d?R+p.join('/')+'/':R})}"
		+ "t=='SDCardPermissions'?alert(D.m):location.reload()}";

	/**
	 * Joins the sorted names of the immediate subfolders with '/'. Quotes, backslashes and control
	 * characters are escaped so the result can sit inside a JSON string. For example, Music and
	 * say "hi" give Music/say \"hi\". Returns an empty string when there are no subfolders or the
	 * directory can't be listed.
	 */
	String list(File directory)
	{
		StringBuilder json = new StringBuilder();
		File[] folders = directory.listFiles(File::isDirectory);

		if(folders != null)
		{
			Arrays.sort(folders);

			for(File folder : folders)
			{
				json.append(json.length() > 0 ? "/" : "");

				for(char c : folder.getName().toCharArray())
				{
					json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
			}
		}

		return json.toString();
	}

	/**
	 * sortBy is a column name plus asc or desc, such as sizedesc. showInternalFile chooses which
	 * root counts as the top and is repeated in the query of every link.
	 */
	String list(String path, Context context, Boolean showInternalFile, String sortBy)
	{
		File directory = new File(path);
		String query = "?internal=" + showInternalFile;
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AppSettings.locale);
		StringBuilder rows = new StringBuilder("<tr>");

		String[] columns = {"name", "size", "date"};
		int[] labels = {R.string.name, R.string.size, R.string.date};

		for(int i = 0; i < columns.length; i++)
		{
			// Only the column currently sorted ascending links to desc. With nameasc, the headers
			// link to namedesc, sizeasc and dateasc.
			String sort = columns[i] + (sortBy.equals(columns[i] + "asc") ? "desc" : "asc");
			rows.append("<th>").append(link(query + "&itemssorted=" + sort, context.getString(labels[i]))).append("</th>");
		}

		rows.append("</tr>");

		// The selected root gets no ".." row; elsewhere ".." points to the parent path, with '/'
		// left unencoded.
		if(!directory.equals(new File(showInternalFile ? AppSettings.internalPath : AppSettings.rootPath)))
		{
			rows.append(row("", link(Uri.encode(directory.getParent(), "/") + query, ".."), "", ""));
		}

		// The name key compares lower-cased names, so case doesn't affect the order.
		Comparator<File> order = sortBy.startsWith("size") ? Comparator.comparingLong(File::length)
			: sortBy.startsWith("date") ? Comparator.comparingLong(File::lastModified) : Comparator.comparing(file -> file.getName().toLowerCase());
		File[] files = directory.listFiles();
		// A directory that can't be listed shows as empty.
		files = files != null ? files : new File[0];
		// Folders always come first because false sorts before true, and desc reverses only the
		// key within each group. For files modified at 1000, 3000 and 2000, datedesc gives 3000,
		// 2000, 1000.
		Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(sortBy.endsWith("desc") ? order.reversed() : order));

		for(File file : files)
		{
			String name = escape(file.getName());
			// The link is relative to the current path; a folder offers the same link a second
			// time, labelled zip.
			String download = query + "&itemstodownload=/" + Uri.encode(file.getName());
			// data-d marks folders, so the rename button sends oldfoldername rather than
			// oldfilename.
			rows.append(row("<input type=checkbox name=i value=\"" + name + (file.isDirectory() ? "\" data-d=1>" : "\">"),
				file.isDirectory() ? link(Uri.encode(file.getPath(), "/") + query, name + "/") + link(download, "zip") : link(download, name),
				file.isDirectory() ? "" : Formatter.formatFileSize(context, file.length()), dateFormat.format(new Date(file.lastModified()))));
		}

		// Q is appended to every script request, and S becomes fromsdcard, which is true when
		// browsing the card. data-r is written only when a card is mounted.
		return html(context, true, "<h3>" + escape(path) + "</h3><p><button onclick=nf(this)>" + context.getString(R.string.new_folder)
			+ "</button> <button onclick=rn(this)>" + context.getString(R.string.rename) + "</button> <button onclick=go(sel('itemstodelete')+'&amp;fromsdcard='+S)>"
			+ context.getString(R.string.delete) + "</button> <button onclick=ch('copy')>" + context.getString(R.string.copy) + "</button> <button onclick=ch('move')>"
			+ context.getString(R.string.move) + "</button> " + context.getString(R.string.upload) + " <input type=file multiple onchange=up(this)> "
			+ context.getString(R.string.upload_folder) + " <input type=file webkitdirectory onchange=up(this)></p><div id=c data-m=\"" + escape(context.getString(R.string.sd_permissions))
			+ "\" data-c=\"" + escape(context.getString(R.string.choose)) + "\" data-in=\"" + escape(context.getString(R.string.internal)) + "\" data-sd=\""
			+ escape(context.getString(R.string.sd_card)) + "\" data-i=\"" + escape(AppSettings.internalPath) + (AppSettings.rootPath != null ? "\" data-r=\"" + escape(AppSettings.rootPath) : "")
			+ "\"></div><table>" + rows + "</table><script>var Q='" + query + "',S=" + !showInternalFile + ";" + SCRIPT + "</script>");
	}
}
