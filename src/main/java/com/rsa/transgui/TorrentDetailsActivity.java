/*
 * Shows one torrent, chosen by the torrentID intent extra, in four tabs: general fields, trackers,
 * peers and files. onStart restores the tab and the set of visible general fields from
 * preferences, then either schedules refreshRunnable for periodic reloads or runs one refresh;
 * onStop cancels both and saves the tab and the field flags back. Each refresh runs a FetchTask
 * that sends a torrent-get request and, in onPostExecute, rebuilds all four tables and the piece
 * view. File priority changes from the context menu go through the same task with another tag, and
 * a quiet refresh follows.
 */
package com.rsa.transgui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.rsa.transgui.model.ArgumentsReq;
import com.rsa.transgui.model.File;
import com.rsa.transgui.model.FileStat;
import com.rsa.transgui.model.Peer;
import com.rsa.transgui.model.Request;
import com.rsa.transgui.model.Response;
import com.rsa.transgui.model.Torrent;
import com.rsa.transgui.model.TrackerStat;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class TorrentDetailsActivity extends TabActivity
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Request tags: FetchTask copies the first parameter into the request tag, and onPostExecute
	 * switches on the tag echoed in the response to pick the handler.
	 */
	final private int requestGetTag = 2;
	final private int requestSetTag = 8;

	/**
	 * One flag per entry of Torrent.fields, telling whether that field gets a row on the general
	 * tab; static, so the choice is shared by every instance, and stored as two 64-bit masks.
	 */
	private static boolean detailFlags[] =  new boolean[Torrent.fields.length];

	private static Resources resources;

	private String[] t1Headers;
	private String[] t2Headers;
	private String[] t3Headers;
	private String[] t4Headers;

	private TableLayout generalTable;
	private TableLayout trackersTable;
	private TableLayout peersTable;
	private TableLayout filesTable;

	private FetchTask fetchTask;
	private AppUtils helper;

	TabHost tabHost;
	private int rowColor;
	private int torrentId;

	private int refreshInterval;
	private boolean refreshing;

	private ProgressDialog progressDialog;
	private Handler handler = new Handler();

	/**
	 * Tag of the visible tab, kept by the tab change listener; it is the tab index as text, which
	 * onStop parses and the menus compare against.
	 */
	private String currentTab = "0";
	/**
	 * Names of ticked files, so the ticks survive the files table being rebuilt on each refresh.
	 */
	private HashSet<String> checkedFiles = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.setup(this);
		super.onCreate(savedInstanceState);

		resources = getResources();

		helper = new AppUtils(this, resources);
		t1Headers = resources.getStringArray(R.array.t1Header);
		t2Headers = resources.getStringArray(R.array.t2Header);
		t3Headers = resources.getStringArray(R.array.t3Header);
		t4Headers = resources.getStringArray(R.array.t4Header);

		setContentView(R.layout.torrent_details);
		tabHost = getTabHost();

		tabHost.addTab(tabHost.newTabSpec("0")
			.setIndicator(resources.getString(R.string.general),
				getResources().getDrawable(R.drawable.ico_tab_info))
				.setContent(R.id.tab1));
		tabHost.addTab(tabHost.newTabSpec("1")
			.setIndicator(resources.getString(R.string.trackers),
				getResources().getDrawable(R.drawable.ico_tab_trackers))
				.setContent(R.id.tab2));
		tabHost.addTab(tabHost.newTabSpec("2")
			.setIndicator(resources.getString(R.string.peers),
				getResources().getDrawable(R.drawable.ico_tab_peers))
				.setContent(R.id.tab3));
		tabHost.addTab(tabHost.newTabSpec("3")
			.setIndicator(resources.getString(R.string.files),
				getResources().getDrawable(R.drawable.ico_tab_files))
				.setContent(R.id.tab4));
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				currentTab = tabId;
			}
		});

		generalTable = (TableLayout) findViewById(R.id.tab1t);
		trackersTable = (TableLayout) findViewById(R.id.tab2t);
		peersTable = (TableLayout) findViewById(R.id.tab3t);
		filesTable = (TableLayout) findViewById(R.id.tab4t);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences preferences;

		preferences = getSharedPreferences(resources.getString(R.string.prefs_file), 0);
		tabHost.setCurrentTab(preferences.getInt("currentTab", 0));

		long lo, hi;
		// Flags 0 to 63 come from the bits of the first mask; the default -1 has every bit set, so
		// with nothing stored every field is shown.
		lo = preferences.getLong("detailsFields1", -1);
		for (int i = 0; i < 64; i++) {
			detailFlags[i] = ((lo >> i) & 1) != 0;
		}

		hi = preferences.getLong("detailsFields2", -1);
		// Flags from 64 up use the second mask at bit i - 64; e.g. flag 66 is bit 2.
		for (int i = 64; i < detailFlags.length; i++) {
			detailFlags[i] = ((hi >> (i-64)) & 1) != 0;
		}

		Intent intent = getIntent();
		torrentId = intent.getIntExtra("torrentID", 0);

		SharedPreferences prefs = AppUtils.defaultPrefs;
		// With auto refresh on, a refreshPeriod of "60" gives 60000 ms between runs and the first
		// run fires after 100 ms; a value that does not parse skips the return and falls back to
		// one refresh.
		if (prefs.getBoolean("useAutoRefresh", false)) {
			String value = prefs.getString("refreshPeriod", "");
			try {
				refreshInterval = Integer.parseInt(value) * 1000;
				// Removing any pending run first keeps a repeated onStart from starting a second
				// refresh chain.
				handler.removeCallbacks(refreshRunnable);
				handler.postDelayed(refreshRunnable, 100);
				return;
			} catch (NumberFormatException e) {
			}
		}

		handler.removeCallbacks(refreshRunnable);
		refresh(true);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops the periodic chain and any running fetch before the activity goes away, then drops
		// the dialog.
		handler.removeCallbacks(refreshRunnable);

		if (fetchTask != null)
			fetchTask.cancel(true);
		showProgress(false);

		SharedPreferences.Editor editor;
		editor = getSharedPreferences(resources.getString(R.string.prefs_file), 0).edit();

		try {
			// currentTab is "0" to "3" from the tab specs; a value that does not parse leaves the
			// stored tab unchanged.
			editor.putInt("currentTab", Integer.parseInt(currentTab));
		} catch (NumberFormatException e) {
		}

		long lo, hi;
		lo = 0;
		// Packs the flags into the same two masks read in onStart; with every flag false both
		// masks are 0, not the -1 default.
		for (int i = 0; i < 64; i++) {
			if (detailFlags[i])
				lo |= 1l << i;
		}
		editor.putLong("detailsFields1", lo);

		hi = 0;
		for (int i = 64; i < detailFlags.length; i++) {
			if (detailFlags[i])
				hi |= 1l << (i-64);
		}
		editor.putLong("detailsFields2", hi);
		editor.commit();
	}

	/**
	 * Starts a torrent-get for this torrent and keeps the task so onStop can cancel it; false
	 * skips the dialog, as later periodic runs and the reload after a priority change do.
	 */
	private void refresh(boolean showProgress) {
		showProgress(showProgress);

		Integer[] ids = {torrentId};
		Integer[] params = {requestGetTag};

		fetchTask = new FetchTask();
		fetchTask.execute(params, ids);
	}

	/**
	 * Keeps at most one dialog: show is ignored while one is open, and hide clears the field so
	 * the next show creates a new one.
	 */
	public final void showProgress(boolean show) {
		if (show) {
			if (progressDialog == null)
				progressDialog = ProgressDialog.show(this, null,
						resources.getString(R.string.updating));
		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/*
	 * Long click dialog menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The menu group id carries the row's view id, which onContextItemSelected reads back: a
		// field index for general rows, a file id for file rows.
		int id = view.getId();
		ViewParent parent = view.getParent();

		if (parent == generalTable) {
			contextMenu.add(id, 1, 0, resources.getString(R.string.show_description));
			contextMenu.add(id, 3, 0, resources.getString(R.string.hide));
		}

		/*
		 * Rename and priority items for file rows
		 */
		if (parent == filesTable && id >= 0) {
			// Rename is offered only when Torrent.rpc_version is at least 15.
			if (Torrent.rpc_version >= 15) {
				contextMenu.add(id, 35, 0, R.string.rename);
			}
			contextMenu.add(id, 32, 0, resources.getString(R.string.priority_high));
			contextMenu.add(id, 31, 0, resources.getString(R.string.priority_normal));
			contextMenu.add(id, 30, 0, resources.getString(R.string.priority_low));
			contextMenu.add(id, 33, 0, resources.getString(R.string.priority_skip));
		}
	}

	/*
	 * Menu item selected by long tap
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group id is the row id set up in onCreateContextMenu: a field index for items 1 and 3, a
		// file id for the priority items.
		int fieldId = item.getGroupId();
		switch (item.getItemId()) {
		case 1:
			String[] descriptions = resources.getStringArray(R.array.desc_torrent_field);

			// An empty description entry is replaced by a fallback text before the source note is
			// appended.
			if (descriptions[fieldId].length() == 0)
				descriptions[fieldId] = resources.getString(R.string.no_information); 

			String text = descriptions[fieldId] + "<BR><BR>" + resources.getString(R.string.information_source);
			helper.showDetails(Torrent.fields[fieldId], text, false);
			break;

		case 3:
			// Hiding a field clears its flag and reloads, so the general table is rebuilt without
			// that row.
			detailFlags[fieldId] = false;
			refresh(true);
			break;

		case 33:
		case 32:
		case 31:
		case 30:
			int priority = item.getItemId() - 31;	// high => 1, normal => 0, low => -1, skip => 2

			// With no file ticked the request covers only the long-pressed file; otherwise every
			// ticked file, counted by a first call with null and filled by a second.
			int count = AppUtils.checkedIds(filesTable, null);
			Integer[] ids;
			if (count == 0) {
				ids = new Integer[1];
				ids[0] = fieldId;
			} else {
				ids = new Integer[count];
				AppUtils.checkedIds(filesTable, ids);
			}
			// Parameter layout read by FetchTask: tag, torrent id, priority code; ids holds the
			// file indices.
			Integer[] params = {requestSetTag, torrentId, priority};

			FetchTask fetchTask = new FetchTask();
			fetchTask.execute(params, ids);
			break;

			case 35:
				helper.showActionDialog(R.string.rename);
				break;
			default:
				break;
		}
		return true;
	}

	/*
	 * Options menu handlers
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, 5, 0, R.string.add_tracker);
		item.setIcon(android.R.drawable.ic_menu_add);


		item = menu.add(Menu.FIRST + 1, 4, 0, R.string.setup_fields);
		item.setIcon(R.drawable.ic_menu_clear_playlist);

		SubMenu subMenu = menu.addSubMenu(Menu.FIRST, 0, 0, R.string.select);
		subMenu.setIcon(R.drawable.ic_menu_mark);
		item = subMenu.add(Menu.NONE, 2, 0, resources.getString(R.string.select_all));
		item = subMenu.add(Menu.NONE, 3, 0, resources.getString(R.string.select_none));

		item = menu.add(Menu.NONE, 1, 0, R.string.refresh);
		item.setIcon(R.drawable.ic_menu_refresh);

		// The select submenu group is enabled only on the trackers or files tab, and the field
		// setup item only on the general tab.
		menu.setGroupEnabled(Menu.FIRST, currentTab.contentEquals("1") || currentTab.contentEquals("3"));
		menu.setGroupEnabled(Menu.FIRST + 1, currentTab.contentEquals("0"));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Evaluated again before each display since the tab may have changed; here the select
		// group is enabled on the files tab only.
		menu.setGroupEnabled(Menu.FIRST, currentTab.contentEquals("3"));
		menu.setGroupEnabled(Menu.FIRST + 1, currentTab.contentEquals("0"));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		TableLayout table;

		// Select all and select none act on the trackers table when its tab is shown, and on the
		// files table for any other tab.
		if (currentTab.contentEquals("1"))
			table = trackersTable;
		else
			table = filesTable;

		switch (item.getItemId()) {
		case 5:
			helper.showActionDialog(R.string.add_tracker);
			break;

		case 4:
			showDialog(100);
			break;
		case 2:
			helper.setAllChecked(table, true);
			break;

		case 3:
			helper.setAllChecked(table, false);
			break;

		case 1:
			refresh(true);
			break;

		default:
			break;
		}
		return true;
	}

	/*
	 * Fill peers table
	 */
	private void populatePeers(Torrent torrent) {
		// Rebuilds the table with its headers; rows alternate color by XOR-ing 0x20 into each RGB
		// channel, so every second row returns to the base color.
		helper.fillTable(peersTable, t3Headers, null, this, null, false);
		rowColor = AppUtils.baseRowColor();

		for (Peer peer : torrent.peers) {
			TableRow row;
			row = helper.newRow(-1, rowColor);
			rowColor ^= 0x00202020;

			helper.addText(peer.address);
			helper.addText(Long.toString(peer.port));
			helper.addText(peer.clientName);
			helper.addText(peer.flagStr);
			helper.addProgress(peer.progress);

			// Zero rates show as a blank cell instead of a speed.
			if (peer.rateToPeer > 0)
				helper.addText(Response.Speed2Str(peer.rateToPeer));
			else
				helper.addText(" ");
			if (peer.rateToClient > 0)
				helper.addText(Response.Speed2Str(peer.rateToClient));
			else
				helper.addText(" ");
			peersTable.addView(row);
		}
	}

	/*
	 * Fill files table
	 */
	private void populateFiles(Torrent torrent) {
		// The check box column sits left or right by the selectionOnLeft setting; this activity is
		// also passed as check listener, whose onCheckedChanged sets every row.
		boolean checkBoxOnLeft = AppUtils.defaultPrefs.getBoolean("selectionOnLeft", false);

		helper.fillTable(filesTable, t4Headers, null, this, this, checkBoxOnLeft);
		rowColor = AppUtils.baseRowColor();

		CheckBox checkBox = null;

		for (File file : torrent.files) {
			TableRow row;
			// Row id is the file index assigned in onPostExecute, which the context menu and
			// priority requests use.
			row = helper.newRow((int) file.id, rowColor);
			rowColor ^= 0x00202020;

			row.setOnCreateContextMenuListener(this);
			/*
			 * Add checkbox on the left or right. User choice
			 */
			if (checkBoxOnLeft)
				checkBox = helper.addCheckBox();

			helper.addText(file.name);
			helper.addText(Response.FileSize2Str(file.length));
			helper.addText(Response.FileSize2Str(file.bytesCompleted));
			helper.addProgress((double)file.bytesCompleted/ file.length);
			helper.addPriority(file.wanted, (int) file.priority);

			if (!checkBoxOnLeft)
				checkBox = helper.addCheckBox();

			// Ticks are keyed by file name, which is also stored as the check box tag.
			final String fileName = file.name;
			checkBox.setTag(fileName);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton checkBox,
						boolean state) {
					if (state)
						checkedFiles.add(fileName);
					else
						checkedFiles.remove(fileName);
				}
			});

			// Restores a tick from the previous build; the listener is already attached, so it
			// adds the same name again, which the set ignores.
			if (checkedFiles.contains(fileName))
				checkBox.setChecked(true);
			filesTable.addView(row);
		}
	}

	/*
	 * Dialog for choosing the displayed torrent fields
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		AlertDialog.Builder builder;
		builder = AppUtils.dialogBuilder(this); 

		switch (id) {
		case 100:
			builder.setTitle(resources.getString(R.string.setup_fields));
			// Ticks edit detailFlags directly, so choices take effect on the next refresh; the
			// cancel listener below triggers that refresh.
			builder.setMultiChoiceItems(Torrent.fields, detailFlags,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							detailFlags[which] = isChecked;
						}
					});

			// Positive and negative buttons serve as select none and select all; each sets every
			// flag, reloads and removes the dialog so it is built anew with current flags next
			// time.
			builder.setPositiveButton(R.string.select_none, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					for (int i = 0; i < Torrent.fields.length; i++)
						detailFlags[i] = false;
					refresh(true);
					removeDialog(id);
				}
			});
			builder.setNegativeButton(R.string.select_all, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					for (int i = 0; i < Torrent.fields.length; i++)
						detailFlags[i] = true;
					refresh(true);
					removeDialog(id);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					refresh(true);
				}
			});
		}
		return builder.create();
	}

	/*
	 * Handling events for this activity
	 */


	/*
	 * Select all files / unselect all files. Handling check box state change
	 */
	public void onCheckedChanged(CompoundButton checkbox, boolean state) {
		// Sets every row of the files table to the new state.
		helper.setAllChecked(filesTable, state);
	}


	/*
	 * Click on row or column header display tool tip
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {
		// General rows are clicked themselves, so their parent is the table; in other tables the
		// clicked view is a cell, so its grandparent is compared.
		ViewParent row = view.getParent();
		ViewParent parent = row.getParent();

		if (row == generalTable) {
			helper.showActionDialog(R.string.change_torrent_property);
		} else
		if (parent == trackersTable) {								// Trackers fields
			helper.showActionDialog(R.string.sort_field);
		} else
		if (parent == peersTable) {								// Peers fields
			helper.showActionDialog(R.string.sort_field);
		} else
		if (parent == filesTable) {								// Files fields
			helper.showActionDialog(R.string.sort_field);
		}
	}

	/*
	 * Fetch data from server
	 *
	 */
	private final class FetchTask extends AsyncTask<Integer[], Void, Object> {

		@Override
		protected Object doInBackground(Integer[]... arrays) {
			// arrays[0] holds the tag and request parameters, arrays[1] the ids; the tag is echoed
			// back in the response for onPostExecute.
			Request req = new Request();
			req.tag = arrays[0][0];
			switch(arrays[0][0]) {
			case requestGetTag:															// torrent-get
				req.method = "torrent-get";
				req.arguments = new ArgumentsReq();
				req.arguments.ids = new ArrayList<Long>();

				for (int i=0; i < arrays[1].length; i++)
					req.arguments.ids.add(Long.valueOf(arrays[1][i]));

				req.arguments.fields = new ArrayList<String>();
				// Requests every field in Torrent.fields except the four indices listed, which are
				// skipped.
				for (int i=0; i < Torrent.fields.length; i++) {
					switch (i) {
					case 64:
					case 65:
					case 56:
					case 42:
						break;
					default:
						String param = Torrent.fields[i];
						req.arguments.fields.add(param);
						break;
					}
				}
				break;
			case requestSetTag:															// file priority change
				// For a priority change the one torrent id goes in ids and the file indices go in
				// the list chosen by the priority code.
				req.method = Request.getMethod(7);
				req.arguments = new ArgumentsReq();
				req.arguments.ids = new ArrayList<Long>();
				/*
				 * torrent id
				 */
				req.arguments.ids.add(Long.valueOf(arrays[0][1]));

				ArrayList<Long> files = new ArrayList<Long>();
				/*
				 * Fill list of files to priority change "pri"
				 */
				for (int i=0; i < arrays[1].length; i++) {
					files.add(Long.valueOf(arrays[1][i]));
				}

				/*
				 * arrays[0][2] => pri
				 */
				switch (arrays[0][2]) {
				// Codes -1, 0 and 1 set low, normal or high priority and also mark the files
				// wanted; code 2 only marks them unwanted.
				case -1:
					req.arguments.priority_low = files;
					req.arguments.files_wanted = files;
					break;

				case 0:
					req.arguments.priority_normal = files;
					req.arguments.files_wanted = files;
					break;

				case 1:
					req.arguments.priority_high = files;
					req.arguments.files_wanted = files;
					break;

				case 2:
					req.arguments.files_unwanted = files;
					break;
				}
			}
			// Runs on the background thread; a null result makes onPostExecute show
			// rpcClient.lastError.
			return AppUtils.rpcClient.call(req);
		}

		protected void onPostExecute(Object r) {
			Response response = (Response) r;

			if (response != null) {
				// Either "success" or "No error" counts as success; any other result text is shown
				// as the error.
				if (!response.result.contentEquals("success") && 
						!response.result.contentEquals("No error")) {
					helper.showError(response.result); 
					showProgress(false);
				} else
					switch ((int) response.tag) {
					case requestGetTag:
						// Only the first returned torrent is used; an empty list just hides the
						// dialog.
						Iterator<Torrent> iterator = response.arguments.torrents.iterator();
						if (iterator.hasNext()) {
							Torrent torrent = iterator.next();
							try {
								setTitle(resources.getString(R.string.torrent_details) +": " + torrent.name);
								PieceView pieceView = (PieceView) findViewById(R.id.piecev);
								pieceView.pieceCount = torrent.pieceCount;
								// The piece map arrives Base64-encoded; while the torrent is being
								// checked the piece view shows recheck progress instead of percent
								// done.
								pieceView.pieceBytes = Base64.decode(torrent.pieces, Base64.DEFAULT);

								if (torrent.isChecking())
									pieceView.progress = torrent.recheckProgress;
								else
									pieceView.progress = torrent.percentDone;
								pieceView.invalidate();


								helper.fillTable(generalTable, t1Headers, null, null, null, false);
								rowColor = AppUtils.baseRowColor();

								for (int i = 0; i < Torrent.fields.length; i++) {
									// A field gets a row only if its flag is set and the high
									// nibble of its type is not 32; a high nibble of 0 makes the
									// row clickable, e.g. type 0x21 is hidden and 0x05 is
									// clickable.
									if (detailFlags[i] && (Torrent.ftype[i] & 0xf0) != 32) {
										boolean clickable;

										clickable = (Torrent.ftype[i] & 0xf0) == 0;

										TableRow row = helper.newRow(i, rowColor);
										rowColor ^= 0x00202020;

										if (clickable)
											row.setOnClickListener(TorrentDetailsActivity.this);
										row.setOnCreateContextMenuListener(TorrentDetailsActivity.this);

										helper.addField(Torrent.fields[i], clickable);
										helper.addField(torrent.toString(i), clickable);
										generalTable.addView(row);
									}
								}

								List<File> tFiles = torrent.files;
								List<FileStat> tFilesStat = torrent.fileStats;

								/*
								 * Merge torrent files and torrent files stats
								 */
								int i = 0;
								// Copies priority and wanted from fileStats by position and sets
								// each file's id to its index, so both lists must be equally long
								// and in the same order; these ids become the row ids used for
								// priority requests.
								for(File f : tFiles) {
									f.id = i;
									f.priority = tFilesStat.get(i).priority;
									f.wanted = tFilesStat.get(i).wanted;
									i++;
								}
								populateFiles(torrent);
								populatePeers(torrent);

								helper.fillTable(trackersTable, t2Headers, null, TorrentDetailsActivity.this, null, false);
								rowColor = AppUtils.baseRowColor();

								for (TrackerStat tracker : torrent.trackerStats) {
									TableRow row;
									row = helper.newRow(-1, rowColor);
									rowColor ^= 0x00202020;

									helper.addText(tracker.announce);
									helper.addText(tracker.lastAnnounceResult);

									if (tracker.nextAnnounceTime > 0) {
										// Remaining time is the announce time minus now in epoch
										// seconds; e.g. an announce due 90 s from now shows a
										// 90-second duration.
										long seconds = tracker.nextAnnounceTime - (new Date().getTime() / 1000);
										helper.addText(Response.Duration2Str(seconds));
									}
									else
										helper.addText("-");
									helper.addText(Response.Natural2Str(tracker.seederCount));

									trackersTable.addView(row);
								}
							} catch (NullPointerException e) {
								// A missing part of the response stops filling the tables and
								// reports the error.
								helper.showError(AppUtils.describeError(e));
							}
						}
						showProgress(false);
						break;

					case requestSetTag:
						// After a priority change the ticks are cleared and the torrent is
						// reloaded without the dialog.
						helper.clearCheckedFiles();
						refresh(false);
						break;
					}
			} else {
				helper.showError(AppUtils.rpcClient.lastError);
				showProgress(false);
			}
		}
	}

	/**
	 * Each run reloads and reposts itself after refreshInterval ms; only the first run shows the
	 * dialog, since refreshing stays true afterwards.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			refresh(!refreshing);
			refreshing = true;
			handler.postDelayed(refreshRunnable, refreshInterval);
		}};
}
