/*
 * Lists the saved connections from HostStore and edits one in a dialog built in code. Tapping
 * position p opens showEditDialog(p). A position at or past getHostCount() is a new connection,
 * which gets default values and no Delete button. A valid Save writes all eight fields through
 * saveHost and rebuilds the list. When started with the addHost extra, the activity opens the
 * new-connection dialog at once and finishes after the first successful save.
 */
package com.rsa.transgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public class HostListActivity extends Activity
{
	/**
	 * labels and inputTypes run parallel to fields[0] to fields[5]: name, host, port, user,
	 * password, timeout. fields[6] and fields[7] hold the two check boxes as "true" or "false".
	 */
	private static final int[] labels = { R.string.conn_name, R.string.conn_host, R.string.conn_port,
		R.string.conn_user, R.string.conn_password, R.string.conn_timeout };
	private static final int[] inputTypes = { InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT,
		InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_TEXT,
		InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_CLASS_NUMBER };

	private HostStore hostStore;
	private ListView listView;
	private AppUtils uiHelper;
	private boolean addHost;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.setup(this);
		uiHelper = new AppUtils(this, getResources());
		hostStore = new HostStore(AppUtils.appPrefs, AppUtils.defaultPrefs);
		// Runs before the first refreshList, so the list is built after any migration.
		hostStore.migrateLegacyHost();
		listView = new ListView(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showEditDialog(position);
			}
		});
		setContentView(listView);
		refreshList();
		addHost = getIntent().getBooleanExtra("addHost", false);
		if (addHost)
			showEditDialog(hostStore.getHostCount());
	}

	private void refreshList()
	{
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			hostStore.getHostNames(getString(R.string.new_connection))));
	}

	private void showEditDialog(final int index)
	{
		final boolean isNew = index >= hostStore.getHostCount();
		final String[] fields = hostStore.getHostFields(index);
		if (isNew)
		{
			// New connections start with port 9091 and timeout 20 filled in; the other fields keep
			// what getHostFields returned.
			fields[2] = "9091";
			fields[5] = "20";
		}
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		final EditText[] edits = new EditText[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			TextView label = new TextView(this);
			label.setText(labels[i]);
			l.addView(label);
			edits[i] = new EditText(this);
			edits[i].setHint(labels[i]);
			edits[i].setInputType(inputTypes[i]);
			edits[i].setSingleLine(true);
			edits[i].setText(fields[i]);
			l.addView(edits[i]);
		}
		final CheckBox https = new CheckBox(this);
		https.setText(R.string.conn_https);
		// Boolean.parseBoolean gives false for null or any text other than "true" in any letter
		// case.
		https.setChecked(Boolean.parseBoolean(fields[6]));
		l.addView(https);
		final CheckBox acceptCerts = new CheckBox(this);
		acceptCerts.setText(R.string.conn_accept_certs);
		acceptCerts.setChecked(Boolean.parseBoolean(fields[7]));
		l.addView(acceptCerts);
		ScrollView sv = new ScrollView(this);
		sv.addView(l);

		AlertDialog.Builder builder = AppUtils.dialogBuilder(this);
		builder.setView(sv);
		// The Save listener is set after show() so that a refused save keeps the dialog open.
		builder.setPositiveButton(R.string.save, null);
		if (!isNew)
		{
			// Delete needs nothing more: the default button handling closes the dialog after
			// removeHost runs.
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					hostStore.removeHost(index);
					refreshList();
				}
			});
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton returns the button only once the dialog is shown, and a View listener set on
		// it replaces the handling that would close the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String name = edits[0].getText().toString().trim();
				int other = hostStore.indexOfHost(name);
				if (name.length() == 0)
				{
					uiHelper.showError(getString(R.string.empty_name));
					return;
				}
				// A match at the host's own index is allowed, so a connection can keep its name;
				// for example, editing host 2 named nas finds index 2 and goes on.
				if (other >= 0 && other != index)
				{
					uiHelper.showError(getString(R.string.name_used));
					return;
				}
				for (int i = 0; i < edits.length; i++)
					fields[i] = edits[i].getText().toString().trim();
				// The password is kept as typed.
				fields[4] = edits[4].getText().toString();
				fields[6] = Boolean.toString(https.isChecked());
				fields[7] = Boolean.toString(acceptCerts.isChecked());
				hostStore.saveHost(index, fields);
				dialog.dismiss();
				refreshList();
				// Only a successful save finishes an addHost launch; Cancel leaves the list open.
				if (addHost)
					finish();
			}
		});
	}
}
