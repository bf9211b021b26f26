/*
 * Shows the Transmission session settings as a table. onStart and the Refresh menu item send a
 * session-get request through AppUtils.rpcClient on a background task, with a progress dialog
 * shown while it runs. The reply builds one row per entry in ArgumentsResp.fields, skipping
 * entries whose ftype high nibble is 0x20. Editable rows take clicks, and every row offers a
 * context menu with a description, plus a change item when editable. Both change paths only open
 * an action dialog.
 */
package com.rsa.transgui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.rsa.transgui.model.ArgumentsResp;
import com.rsa.transgui.model.Request;
import com.rsa.transgui.model.Response;

public class TransmissionOptionsActivity extends Activity implements View.OnClickListener
{
	/**
	 * Static, so it is shared across instances and reassigned on each onCreate.
	 */
	private static Resources resources;
	private int rowColor;
	private ProgressDialog progressDialog;
	private AppUtils uiHelper;

	// Request tags
	private final int tagReload = 9;
	private final int tagLoad = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppUtils.setup(this);
		super.onCreate(savedInstanceState);
		resources = getResources();
		uiHelper = new AppUtils(this, resources);
		setContentView(R.layout.transmission_options);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		requestSession(true);
	}

	private void requestSession(boolean showProgress)
	{
		showProgress(showProgress);
		Request r = new Request();
		r.method = "session-get";
		r.tag = tagLoad;
		Request[] params =
			{ r };
		new SessionLoadTask().execute(params);
	}

	private static boolean isEditable(int column)
	{
		// A column is editable when its ftype high nibble is zero, so 0x05 is editable and 0x15 is
		// not.
		return (ArgumentsResp.ftype[column] & 0xf0) == 0;
	}

	public final void showProgress(boolean show)
	{
		if (show)
		{
			// Only one dialog exists at a time. Hiding clears the field so the next show creates a
			// new dialog.
			if (progressDialog == null)
			{
				progressDialog = ProgressDialog.show(this, null, resources.getString(R.string.updating));
			}
		}
		else
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	public void onClick(View view)
	{
		// Every editable row opens the same dialog, whichever row was clicked.
		uiHelper.showActionDialog(R.string.change_option);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 1 is the one matched in onOptionsItemSelected.
		menu.add(0, 1, 0, resources.getString(R.string.refresh)).setIcon(resources.getDrawable(R.drawable.ic_menu_refresh));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 1:
			requestSession(true);
			break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The view id is treated as the column index and passed as the menu group id, so
		// onContextItemSelected can recover the field.
		int id = view.getId();
		menu.add(id, 1, 0, resources.getString(R.string.show_description));
		if (isEditable(id))
		{
			menu.add(id, 2, 0, resources.getString(R.string.change));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int column = item.getGroupId();
		switch (item.getItemId())
		{
		case 1:
			String[] descriptions = resources.getStringArray(R.array.desc_session_arg);
			// The description and source note are joined with HTML line breaks for the details
			// dialog.
			String info = descriptions[column] + "<BR><BR>" + resources.getString(R.string.information_source);
			uiHelper.showDetails(ArgumentsResp.fields[column], info, false);
			break;
		case 2:
			uiHelper.showActionDialog(R.string.change_option);
			break;
		}
		return true;
	}

	private final class SessionLoadTask extends AsyncTask<Object, Void, Response>
	{
		@Override
		protected final Response doInBackground(Object... params)
		{
			// The cast holds because execute receives the Request[] itself as the varargs array.
			Request request = ((Request[]) params)[0];
			return AppUtils.rpcClient.call(request);
		}

		@Override
		protected final void onPostExecute(Response response)
		{
			if (response != null)
			{
				// A result other than "success" is shown as the error text and stops processing of
				// the reply.
				if (!response.result.contentEquals("success"))
				{
					uiHelper.showError(response.result);
					showProgress(false);
					return;
				}
				switch ((int) response.tag)
				{
				case tagLoad:
					TableLayout table = (TableLayout) findViewById(R.id.tTransOptions);
					uiHelper.fillTable(table, resources.getStringArray(R.array.hOptions), null, null, null, false);
					rowColor = AppUtils.baseRowColor();
					// Rows alternate between two shades because XOR with 0x202020 toggles the
					// colour on each added row.
					for (int column = 0; column < ArgumentsResp.fields.length; column++)
					{
						if ((ArgumentsResp.ftype[column] & 0xf0) != 32)
						{
							boolean editable = isEditable(column);
							TableRow row = uiHelper.newRow(column, rowColor);
							rowColor ^= 0x202020;
							if (editable)
							{
								row.setOnClickListener(TransmissionOptionsActivity.this);
							}
							row.setOnCreateContextMenuListener(TransmissionOptionsActivity.this);

							uiHelper.addField(ArgumentsResp.fields[column], editable);
							// Each row gets the field name, then its value as formatted by
							// arguments.toString for that column.
							uiHelper.addField(response.arguments.toString(column), editable);
							table.addView(row);
						}
					}
					showProgress(false);
					break;
				case tagReload:
					// The reload branch refreshes the layout and fetches again without a progress
					// dialog.
					uiHelper.refreshLayout();
					requestSession(false);
					break;
				}
			}
			else
			{
				// A null response means a transport or parse failure, and lastError holds the
				// reason.
				uiHelper.showError(AppUtils.rpcClient.lastError);
				showProgress(false);
			}
		}
	}
}
