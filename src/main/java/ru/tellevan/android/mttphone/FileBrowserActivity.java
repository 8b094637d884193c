/*
 * Browses non-empty files under external storage, starting at the directory the intent's extras
 * name. refreshFiles lists the current directory through the optional extension filter, drops
 * zero-length entries and sorts with FileComparator. The list adapter reads the resulting files
 * array. Tapping a file opens it with ACTION_VIEW and the given MIME type, and tapping a directory
 * descends into it. The confirm dialog shows the name of the item at currentItem, or the name
 * restored from saved state when no files are listed.
 */
package ru.tellevan.android.mttphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileBrowserActivity extends MTTListActivity
{
	static final int DIALOG_CONFIRM = 3;
	FileListAdapter adapter;
	String mimeType;
	int currentItem;
	File[] files;
	FilenameFilter filter;
	Boolean reverseOrder;
	Comparator comparator;
	String savedFileName;
	String savedFile;
	File currentDir;
	LayoutInflater inflater;

	/**
	 * Values of 1000 and up are divided by 1024, or by 1024000, and rounded to two decimals. For
	 * example, 1500 gives 1500/1024 = 1.4648, which rounds to "1.46 kB", and 999 gives "999.0 B".
	 */
	public static String formatSize(long size)
	{
		String sep;
		float value;

		if (size < 1000L)
		{
			sep = "B";
			value = size;
		}
		else
		{
			if (size < 1000000L)
			{
				sep = "kB";
				value = size / 1024.0F;
			}
			else
			{
				sep = "mB";
				value = size / 1024000.0F;
			}
		}

		int scale = Math.round(100.0F * value);

		return (scale / 100.0F + " " + sep);
	}

	final void refreshFiles()
	{
		// files stays null when the directory is missing or is not a directory.
		files = listFilesFiltered(currentDir, filter);
		// A directory with no non-empty entries also leaves files null.
		files = nonEmptyFiles(files);

		if (files != null)
		{
			// Sorting is skipped when there is nothing to list.
			Arrays.sort(files, comparator);
		}
	}

	private void changeDirectory(String subdirectory)
	{
		currentDir = new File(subdirectory);
		refreshFiles();
		// The adapter is told to redraw after files has been replaced.
		adapter.notifyDataSetChanged();
	}

	private static File[] listFilesFiltered
		(File directory, FilenameFilter filter)
	{
		File[] files = null;

		if ((directory.exists()) &&
			(directory.isDirectory()))
		{
			// With a null filter, when no extension was given, every entry is listed.
			files = directory.listFiles(filter);
		}

		return files;
	}

	private static File[] nonEmptyFiles(File[] files)
	{
		File[] result = null;

		if (files != null)
		{
			int count = files.length;

			List nonEmptyFiles = new ArrayList();

			for (int i = 0; i < count; i++)
			{
				long l = ((File) files[i]).length();

				// Only entries whose length() is positive are kept.
				if (l > 0L)
				{
					nonEmptyFiles.add(files[i]);
				}
			}

			// Returns null instead of an empty array when nothing is left.
			if (nonEmptyFiles.size() > 0)
			{
				result = new File[nonEmptyFiles.size()];

				nonEmptyFiles.toArray(result);
			}
		}

		return result;
	}

	private Dialog createConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.confirmQuestion).setCancelable(false)
			.setPositiveButton(R.string.yes, new PositiveListener(this))
			.setNegativeButton(R.string.no, new NegativeListener(this));

		AlertDialog alert = builder.create();

		return alert;
	}

	protected final void openEntry(int position)
	{
		// position indexes the files array that the adapter last showed.
		if (files[position].isFile())
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(files[position]), mimeType);
			startActivity(intent);
		}
		else
		{
			// The path is built from the current directory and the entry name, then listed again.
			String subdir = currentDir.toString() +
				"/" + files[position].getName();
			currentDir = new File(subdir);
			refreshFiles();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHeaderText(getString(R.string.directories));

		inflater = (LayoutInflater) getSystemService
			("layout_inflater");

		String startPath = Environment.getExternalStorageDirectory().toString();

		Bundle bundleExtras = getIntent().getExtras();

		// The extra is appended with no separator, so a catalog_path of "/x" gives the storage
		// directory followed by "/x".
		currentDir = new File(startPath +
			bundleExtras.getString("catalog_path"));
		mimeType = bundleExtras.
			getString("mime_type");
		String extension = bundleExtras.
			getString("filter_extension");

		if (extension != null)
		{
			filter = new ExtensionFilter(this, extension);
		}
		// A missing extra reads as false.
		reverseOrder = bundleExtras.getBoolean("reverse_files_order");
		ListView listView = getListView();
		listView.setBackgroundDrawable(ResourceUtils.getListBackground(this));
		listView.setOnItemClickListener(new FileClickListener(this));
		listView.setOnItemLongClickListener(new FileLongClickListener(this));

		// FileComparator gets this activity; refreshFiles needs it before it can sort.
		comparator = new FileComparator(this);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog = null;
		switch (dialogId)
		{
		case DIALOG_CONFIRM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.confirmQuestion).setCancelable(false)
				.setPositiveButton(R.string.yes, new PositiveListener(this))
				.setNegativeButton(R.string.no, new NegativeListener(this));
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuHelper().addItem(2131689835);
		getMenuHelper().addItem(2131689840);
		getMenuHelper().addItem(2131689841);
		getMenuHelper().addItem(2131689836);
		getMenuHelper().addItem(2131689839);
		getMenuHelper().build();
		return true;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		switch (dialogId)
		{
		case DIALOG_CONFIRM:
			// When files is null, the name restored from instance state is used instead.
			if (files != null)
			{
				((AlertDialog) dialog).setMessage(String.format(getString
					(R.string.confirmQuestion), files[this.currentItem].getName()));
			}
			else
			{
				((AlertDialog) dialog).setMessage(String.format(getString
					(R.string.confirmQuestion), this.savedFileName));
			}
			break;
		}
		// The base class still prepares the dialog after the message is set.
		super.onPrepareDialog(dialogId, dialog);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		savedFile = savedInstanceState.getString("file");
		savedFileName = savedInstanceState.getString("file_name");
		currentItem = savedInstanceState.getInt("current_item");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		refreshFiles();
		// The adapter is created only here, so directory changes that call notifyDataSetChanged
		// depend on onResume having run first.
		adapter = new FileListAdapter(this);
		setListAdapter(adapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The state is saved only when currentItem points inside the current list.
		if ((files != null) &&
			(currentItem < files.length))
		{
			outState.putString("file", files[currentItem].toString());
			outState.putString("file_name", files[currentItem].getName());
			outState.putInt("current_item", currentItem);
		}
	}
}
