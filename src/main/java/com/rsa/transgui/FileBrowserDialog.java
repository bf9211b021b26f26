/*
 * Wraps an OpenDialogLayout in an AlertDialog, titled for choosing a folder when saveDlg is set
 * and a torrent file otherwise. The layout reports to two internal callbacks, which forward events
 * to listeners set by the caller and dismiss the dialog on a confirm. show must have run before
 * any confirm arrives, since it is what sets dialog.
 */
package com.rsa.transgui;

import android.app.AlertDialog;
import android.content.Context;

public final class FileBrowserDialog
{

	private AlertDialog.Builder builder = null;
	private AlertDialog dialog;
	private OpenDialogLayout layout = null;
	private InputCallback selectListener = null;
	private FileChooserListener2 openListener = null;
	private FileChooserListener pathListener = null;

	private InputCallback confirmListener = new InputCallback()
	{
		@Override
		public void onSelected(String path, String name)
		{
			if (selectListener != null)
			{
				// The callback's own arguments are ignored; the current choice is read back from
				// the layout.
				selectListener.onSelected(layout.getSelectedPath(), layout.getSelectedName());
			}
			dialog.dismiss();
		}
	};

	private FileChooserListener pathCallback = new FileChooserListener()
	{
		@Override
		public void onPathConfirmed(String result)
		{
			// A null result or missing listener still dismisses the dialog, just without notifying
			// anyone.
			if (result != null && pathListener != null)
			{
				pathListener.onPathConfirmed(result);
			}
			dialog.dismiss();
		}

		@Override
		public void onPathChanged(String cwd)
		{
			// Directory changes are only forwarded; the dialog stays open.
			if (pathListener != null)
			{
				pathListener.onPathChanged(cwd);
			}
		}
	};

	public FileBrowserDialog(Context context, boolean openDir, boolean saveDlg)
	{
		layout = new OpenDialogLayout(context, openDir, saveDlg);
		layout.setSelectListener(confirmListener);
		layout.setPathListener(pathCallback);
		builder = AppUtils.dialogBuilder(context);
		if (saveDlg)
			builder.setTitle(context.getResources().getString(R.string.select_folder));
		else
			builder.setTitle(context.getResources().getString(R.string.select_torrent_file));
		builder.setView(layout);
	}

	public void show()
	{
		dialog = builder.show();
	}

	public void setSelectListener(InputCallback l)
	{
		selectListener = l;
	}

	public void setPathListener(FileChooserListener l)
	{
		pathListener = l;
	}
}
