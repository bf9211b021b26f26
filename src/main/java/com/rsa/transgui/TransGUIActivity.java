/*
 * Main screen of a Transmission remote client: it shows a table of torrents fetched over RPC from
 * the active host, lets the user filter, select and act on them, and walks them through adding a
 * torrent. Each server call is an RpcTask whose background step builds a Request from a task code
 * and whose UI step reacts to the Response, often by starting the next task, so a full refresh
 * runs session-get, then free-space when supported, then torrent-get and session-stats in turn.
 * State shared between steps, such as the add source, chosen files and filter settings, lives in
 * fields. Filter and column settings are saved in onStop and restored in onStart.
 */
package com.rsa.transgui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rsa.transgui.appwidget.DownloadInfoConfigure;
import com.rsa.transgui.appwidget.DownloadInfoWidget;
import com.rsa.transgui.appwidget.DownloadInfoWidgetLarge;
import com.rsa.transgui.model.ArgumentsReq;
import com.rsa.transgui.model.Request;
import com.rsa.transgui.model.Response;
import com.rsa.transgui.model.Torrent;
import com.rsa.transgui.model.TrackerStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Acts as click, context-menu and checkbox listener for the views it builds itself, so onClick and
 * onCreateContextMenu tell rows, buttons and headers apart by view id and type.
 */
public class TransGUIActivity extends Activity
implements View.OnClickListener, View.OnCreateContextMenuListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Static so helpers reached without the activity can load strings; reassigned on each
	 * onCreate.
	 */
	static Resources resources;
	/**
	 * Last successful torrent-get reply; the remove and verify confirmations look up a torrent
	 * name in it, and a host switch resets it to null.
	 */
	Response lastResponse;
	/**
	 * Maximum shown name length from the nameLimit setting; 0, also used when the setting is empty
	 * or not a number, means no truncation.
	 */
	private int nameLimit;
	private boolean cutFromHead;
	private String filterTorrentName = ""; // Torrent name filter
	/**
	 * Index into filterLabels of the active filter; 0 shows all, 9 matches filterTorrentName, 10
	 * filterTorrentId, 11 filterTrackerName, and the others test torrent state as in showTorrents.
	 */
	private int filterMode = 0;
	/**
	 * Index of the connection in HostStore; clamped in onStart to the host count and saved under
	 * activeHost when changed in the host dialog.
	 */
	int activeHost;
	private int filterTorrentId;
	/**
	 * Holds the RPC URL plus version the user silenced in checkRpcVersion; persisted as hostRPC.
	 */
	private String hostRpcUrl;
	private String filterTrackerName = "";
	/**
	 * Position in the sorted tracker list last picked in dialog 6, used to preselect it.
	 */
	private int trackerFilterMode;
	private boolean altSpeedOn;
	/**
	 * False until the refresh timer's first tick, so that tick runs a full session-get and later
	 * ticks only torrent-get.
	 */
	private boolean refreshPending;
	/**
	 * Auto refresh period in milliseconds, the refreshPeriod setting in seconds times 1000.
	 */
	private int refreshPeriodMs;
	private boolean contextMenuOpen;
	private Handler uiHandler = new Handler();
	// Column fields ID (indexes into Torrent.fields).
	private static final int columnFieldIds[] = {55, 31, 58, 38, 37, 36, 44, 45, 15, 63, 10, 60, 1, 8, 0, 2, 53, 22};
	/**
	 * Static, so the chosen columns outlive activity re-creation within the process; bit i of the
	 * saved longFields mask maps to entry i.
	 */
	private static boolean[] visibleColumns = new boolean[columnFieldIds.length]; // Visible Columns.
	/**
	 * Labels for the column dialog, each the RPC field name followed by its header in parentheses.
	 */
	private static String[] columnLabels = new String[columnFieldIds.length];
	/**
	 * Torrent count per tracker host, rebuilt by countTrackers on each showTorrents and used for
	 * the tracker dialog labels.
	 */
	private Hashtable<String, Integer> trackerCounts = new Hashtable<String, Integer>();
	private String filterLabels[]; // Filter strings.
	/**
	 * Same labels with current counts and filter values appended; the filter dialog holds this
	 * array, so updating it in place changes what the dialog shows.
	 */
	private String filterLabelsWithCount[];
	/**
	 * Indexed like filterLabels; counted over every torrent the last torrent-get returned, not
	 * only the shown ones.
	 */
	private int torrentCounts[]; // Torrent count for filter.
	/**
	 * True when onCreate had no saved state, so an opening link is only acted on in a fresh
	 * instance.
	 */
	private boolean firstStart;
	/**
	 * Keeps the opening link from being offered again when onStart runs more than once.
	 */
	private boolean intentHandled;
	private String[] headers;  // Column header strings.
	/**
	 * Reloaded from preferences on every onStart.
	 */
	HostStore hostStore;
	private TableLayout torrentTable;
	/**
	 * In-memory set of download directories confirmed during this activity's life, offered as
	 * autocomplete suggestions; a HashSet keeps no order.
	 */
	HashSet<String> recentDownloadDirs = new HashSet<String>();
	// RPC data. -----------------------------------------------------------.
	private final int modeFirst = 0;
	private final int modeSecond = 1;
	private final int modeThird = 2;
	private String fileContent; // Base64 encoded contents of a .torrent file.
	private int addSource; // Source of fileContent: 0 - local file, 1 - remote link, 2 - content URI.
	/**
	 * Used by readFileContent when addSource is 2 to open the stream through the content resolver.
	 */
	private Uri dataUri; // Data URI, for checking if opened from file.
	/**
	 * Despite the name, true asks the server to start the torrent: the add request sends paused as
	 * its negation.
	 */
	boolean addPaused;
	boolean startTorrent; // Start torrent when add.
	boolean useDefaultDir; // Use dafault dir.
	String downloadDir; // Download directory for add torrent.
	/**
	 * When true, torrent-add is followed by fetching the file list and showing the file selection
	 * dialog.
	 */
	boolean selectFiles;

	// Torrent details data -----------------------------------------------.
	private HashSet<Long> checkedTorrentIds = new HashSet<Long>();
	/**
	 * Static torrent id shared by the context menu, confirmation dialogs and the follow-up tasks
	 * after an add; set from the menu item group id or from the torrent_added reply.
	 */
	static int selectedTorrentId;
	/**
	 * Indexes of files ticked in the selection dialog, as returned by getCheckItemIds.
	 */
	long[] selectedFileIndexes;
	/**
	 * Names and sizes of the just added torrent's files, same order and length, filled from the
	 * taskTorrentFiles reply.
	 */
	String[] fileNames;
	long[] fileSizes;

	/////////////////////////// Tasks /////////////////////////////
	private final int taskSessionGet = 0;
	/**
	 * Task codes travel as the request tag and come back in response.tag, which onPostExecute
	 * switches on; they must stay compile-time constants to serve as case labels.
	 */
	private final int taskSessionStats = 1;
	private final int taskTorrentGet = 2;
	private final int taskTorrentAction = 3;
	private final int taskAddTorrent = 4;
	private final int taskAltSpeedOn = 6;
	private final int taskAltSpeedOff = 7;
	private final int taskPortTest = 9;
	private final int taskFreeSpace = 10;
	private final int taskTorrentFiles = 11;
	private final int taskSetUnwanted = 12;
	private final int taskStartAdded = 13; // Start the added torrent.
	private final int taskRemoveAdded = 14; // Remove the added torrent, keeping its data.

	// Methods ---------------------------------------------------------.

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Assigned first so the label and dialog code below, and the AppUtils helper, can use
		// them.
		resources = getResources();
		uiHelper = new AppUtils(this, resources);
		AppUtils.setup(this);
	   super.onCreate(savedInstanceState);
		// Get filter list strings.

		filterLabels = resources.getStringArray(R.array.hFilter);
		// Counts and count labels are sized from the filter string array, which must hold at least
		// 12 entries since showTorrents writes indexes 0 through 11.
		torrentCounts = new int[filterLabels.length];
		filterLabelsWithCount = new String[filterLabels.length];
		// Column headers; must have at least as many entries as columnFieldIds, as the label loop
		// reads headers[i] for each.
		headers = resources.getStringArray(R.array.useHeader);

		setContentView (R.layout.main); 

		// Set buttons.
		findViewById(R.id.bHost).setOnClickListener(this);
		findViewById(R.id.bRefresh).setOnClickListener(this);
		// Needs the layout set, since it finds the filter button, registers this activity as its
		// click listener and sets its text.
		updateFilterLabels();
		setBusy(false);
		setAltSpeedButton(false);

		findViewById(R.id.bAltSpeed).setOnClickListener(this);

		torrentTable = (TableLayout)findViewById(R.id.tTorrents);

		// Build labels for visible columns selection.
		for (int i = 0; i < columnFieldIds.length; i++)
			columnLabels[i] = Torrent.fields[columnFieldIds[i]] + " (" + headers[i] + ")";

		firstStart = (savedInstanceState == null);

		configLoader = new ConfigLoader(this, resources);
	} // onCreate.

	private ConfigLoader configLoader;

	/**
	 * Runs on each start and again directly after a host switch: it reloads the host and
	 * preferences, may show the add dialog for an opening link, and starts either the refresh
	 * timer or one full refresh.
	 */
	protected void onStart ()
	{
		super.onStart();

		// The install time is kept in seconds; when none is saved the current time is used and
		// onStop stores it.
		AppUtils.installDate = AppUtils.appPrefs.getLong("appInstallDate", 0);
		if (AppUtils.installDate == 0)
			AppUtils.installDate = new Date().getTime() / 1000; // Seconds since 1970.
		AppUtils.currentActivity = this;

		// Get file with connection settings.
		hostStore = new HostStore(AppUtils.appPrefs, AppUtils.defaultPrefs);
		activeHost = AppUtils.appPrefs.getInt("activeHost", 0);

		// Use the connection passed when invoked from widget.
		int hostId = getIntent().getIntExtra("hostID", -1);
		// A widget launch names the host; the extra is removed after a manual host switch so it
		// cannot override the choice.
		if (hostId >= 0)
			activeHost = hostId;

		// If there are no connections, go to add.
		int hostCount = hostStore.getHostCount();
		// With no connections the host list opens in add mode and nothing else here runs, so no
		// request is made.
		if (hostCount == 0)
		{
			Intent i = new Intent(this, HostListActivity.class);
			i.putExtra("addHost", true);
			startActivity(i);
		} 
		else 
		{
			// Clamp to the last connection.
			if (activeHost >= hostCount)
				activeHost = hostCount - 1;

			// Show current connection tuple.
            if (AppUtils.rpcClient == null)
		        AppUtils.rpcClient = new RpcClient(ConfigLoader.getSignatureHash(this));
			// The client is created once per process and reused; fillConnection points it at the
			// active host and returns the host's details, the first being the name shown in the
			// title.
			String hostInfo[] = hostStore.fillConnection(activeHost, AppUtils.rpcClient);

			// Add connection name to app name.
			setTitle(resources.getString(R.string.app_name_trial) + " - " + hostInfo[0]); 

			// Get system settings.
			try
			{
				// An empty or non-numeric setting falls to the catch and gives 0.
				nameLimit = Integer.parseInt(AppUtils.defaultPrefs.getString("nameLimit", ""));
			} catch (NumberFormatException e)
			{
				nameLimit = 0;
			}
			cutFromHead = AppUtils.defaultPrefs.getBoolean("cutFromHead", false);

			// Restore last filter.
			filterTorrentName = AppUtils.appPrefs.getString("fTorrentName", "");
			filterMode = AppUtils.appPrefs.getInt("torFilter", 0);
			filterTorrentId = AppUtils.appPrefs.getInt("torFilterID", 0);
			hostRpcUrl = AppUtils.appPrefs.getString("hostRPC", "");
			filterTrackerName = AppUtils.appPrefs.getString("fTrackerName", "");
			trackerFilterMode = AppUtils.appPrefs.getInt("trackerFilter", 0);

			try {
				AppUtils.packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Width in density-independent pixels, e.g. 1080 px at density 3.0 gives 360, which
			// selects mask 0xFF: the first eight columns.
			int width = (int) (metrics.widthPixels/metrics.density);
			int maskPreset;
			// Default column mask by screen width: bit i turns on column i, so 0xF shows the first
			// four columns.
			if (width <= 320)
				maskPreset = 0xF;
			else if (width <= 600)
				maskPreset = 0xFF;
			else if (width <= 1024)
				maskPreset = 0x93FF;
			else
				maskPreset = 0x9FFF;
			int ln = AppUtils.appPrefs.getInt("longFields", maskPreset);
			// A saved mask of 0, as when every column was unticked, falls back to the preset.
			if (ln == 0)
				ln = maskPreset;
			for (int i = 0; i < visibleColumns.length; i++)
				visibleColumns[i] = ((ln >> i) & 1) != 0;

			// If app is being invoked by OS in response to
			// downloading URI, pop up dialog. If started first time.
			if (!loaded)
			{
				// Runs once per activity instance, guarded by loaded.
				configLoader.checkLicense();
				loaded = true;
			}
			// Only a fresh instance acts on the opening link, and only once.
			if (firstStart && !intentHandled)
			{
				Intent intent = getIntent();
				Uri uri = intent.getData();
				if (uri != null)
				{
					dataUri = uri;
					String protocol = uri.getScheme();
					// file and content links are both read through the content resolver as type 2,
					// with the URI path only as the text shown; other schemes go on as a remote
					// link after AppUtils.toTorrentSource.
					if (protocol.equals("file") || protocol.equals("content"))
					{
						showAddTorrentDialog(uri.getPath(), 2);
					} else {
						showAddTorrentDialog(AppUtils.toTorrentSource(uri.toString()), 1);
					}
				}
				intentHandled = true;
			}

			// Set timer for refresh if needed.
			if (AppUtils.defaultPrefs.getBoolean("useAutoRefresh", false))
			{
				String refreshPeriod = AppUtils.defaultPrefs.getString("refreshPeriod", "");
				try
				{
					// The timer's first tick, 100 ms from now, does the full refresh; removing
					// pending callbacks first keeps a repeated onStart from running two timers.
					refreshPending = false;
					refreshPeriodMs = Integer.parseInt(refreshPeriod) * 1000;
					uiHandler.removeCallbacks(refreshRunnable);
					uiHandler.postDelayed(refreshRunnable, 100);
				} catch (NumberFormatException e)
				{
					// A non-numeric period leaves the timer off and does one full refresh.
					uiHandler.removeCallbacks(refreshRunnable);
					refresh(true);
				}
			} else
			{
				uiHandler.removeCallbacks(refreshRunnable);
				refresh(true);
			}

			AppUtils.rowScale = AppUtils.defaultPrefs.getBoolean("tableRowsExtraSize", false) ? 1.5f : 1;

			AppUtils.fontSize = 16;
			String fontSize = AppUtils.defaultPrefs.getString("tableFontSize", "120");
			try
			{
				// Percent of a base of 16: the default 120 gives 16 * 120 / 100 = 19 in integer
				// math; a non-numeric value leaves 16.
				AppUtils.fontSize = 16 * Integer.parseInt(fontSize) / 100;
			} catch (NumberFormatException e)
			{
			} catch (ArithmeticException e)
			{
			}

			DownloadInfoConfigure.prepare(this);
		} // If we have connections settings.
	} // onStart.

	@Override
	protected void onStop()
	{
		// Stops the timer and cancels the task held in rpcTask; tasks started by sendTorrentAction
		// are not held there.
		super.onStop();
		uiHandler.removeCallbacks(refreshRunnable);
		if (rpcTask != null)
		{
			rpcTask.cancel(true);
		}

		// Save filter.
		SharedPreferences.Editor editor = getSharedPreferences (resources.getString(R.string.prefs_file), 0).edit();
		editor.putString("fTorrentName", filterTorrentName);
		editor.putInt("torFilter", filterMode);
		editor.putInt("torFilterID", filterTorrentId);
		editor.putString("hostRPC", hostRpcUrl);
		editor.putLong("appInstallDate", AppUtils.installDate);
		editor.putString("fTrackerName", filterTrackerName);
		editor.putInt("trackerFilter", trackerFilterMode);

		// Packs visibleColumns into bits, e.g. columns 0, 1 and 3 shown give 0b1011 = 11.
		int ln = 0;
		for (int i = 0; i < visibleColumns.length; i++)
			if (visibleColumns[i])
				ln |= 1 << i;
		editor.putInt("longFields", ln);

		editor.commit();

		// Ask both widget kinds to update.
		Intent intent = new Intent(this, DownloadInfoWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, DownloadInfoWidget.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);

		intent = new Intent(this, DownloadInfoWidgetLarge.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, DownloadInfoWidgetLarge.class));
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
	}

	private void clearFilterCounts()
	{
		for (int i = 0; i < torrentCounts.length; i++)
		{
			torrentCounts[i] = 0;
		}
	}

	/**
	 * Update filter widget (view) labels to use new torrent summary.
	 */
	final void updateFilterLabels()
	{
		// Rebuilds every label from its base string; entries 9, 10 and 11 also show the current
		// name pattern, torrent id or tracker, and each ends with its count in parentheses.
		for (int i = 0; i < torrentCounts.length; i++)
		{
			filterLabelsWithCount[i] = filterLabels[i];
			if (i == 9) filterLabelsWithCount[i] += " '" + filterTorrentName + "'";
			if (i == 10) filterLabelsWithCount[i] += " " + Integer.toString(filterTorrentId);
			if (i == 11) filterLabelsWithCount[i] += " '" + filterTrackerName + "'";
			filterLabelsWithCount[i] += " (" + Long.toString(torrentCounts[i]) + ")";
		}
		// The button text shows the active filter's label with its count.
		View view = findViewById(R.id.bFilter);
		view.setOnClickListener(this);
		((TextView)view).setText(filterLabelsWithCount[filterMode]);
	} // UpdateFilterLabels.

	/**
	 * Holds only the latest task from sendRequest.
	 */
	private RpcTask rpcTask;
	/**
	 * Shows the busy spinner and starts one RpcTask; the chain of follow-up tasks in onPostExecute
	 * clears busy at its end.
	 */
	private void sendRequest (int taskID)
	{
		setBusy(true);
		Integer[] param0 = {taskID};
		rpcTask = new RpcTask();
		rpcTask.execute(param0);
	} // SendRequest(int request).

	/**
	 * Runs one RPC call off the UI thread. params[0] holds the task code, and for
	 * taskTorrentAction also the action and its argument; params[1] holds the torrent ids or null
	 * and is only read for taskTorrentAction, which sendTorrentAction always passes.
	 */
	private
	class RpcTask extends AsyncTask <Integer[], Void, Response>
	{    
		@Override
		protected Response doInBackground (Integer[] ... params)
		{
			// We are running in separate thread.
			Request request = new Request();
			// The task code is echoed back in response.tag so onPostExecute knows which reply it
			// has.
			request.tag = params[0][0];
			switch (params[0][0])
			{
			case taskSessionGet: // Get session parameters.
				request.method = "session-get";
				break;
			case taskSessionStats: // Get session statistics.
				request.method = "session-stats";
				break;
			case taskTorrentGet: // Get torrent list and use it.
				request.method = "torrent-get";
				request.arguments = new ArgumentsReq();
				request.arguments.fields = new ArrayList<String>();
				// These fields are always fetched because showTorrents needs them for counting and
				// filtering; visible column fields are added after them.
				request.arguments.fields.add("id");     
				request.arguments.fields.add("name");    
				request.arguments.fields.add("status");
				if (Torrent.isQueueSupported())
					request.arguments.fields.add("queuePosition");
				request.arguments.fields.add("error");
				request.arguments.fields.add("percentDone");
				request.arguments.fields.add("recheckProgress");
				request.arguments.fields.add("rateDownload");
				request.arguments.fields.add("rateUpload"); 
				request.arguments.fields.add("trackerStats");

				for (int i = 0; i < visibleColumns.length; i++)
				{
					if (visibleColumns[i])
						request.arguments.fields.add(Torrent.fields[columnFieldIds[i]]);
				}
				// With the id filter active only that torrent is requested, so all filter counts
				// then reflect that single torrent.
				if (filterMode == 10)
				{
					request.arguments.ids = new ArrayList<Long>();
					request.arguments.ids.add((long) filterTorrentId); // Get only this torrent.
				}
				break;
			case taskTorrentAction: // Send torrent action request.
				// The action number picks the RPC method through Request.getMethod; context menu
				// items 10 to 14 send 0 to 4, removal sends 6 and priority 7.
				request.method = Request.getMethod(params[0][1]);
				request.arguments = new ArgumentsReq();
				if (params[1] != null) // Link to list of torrent ID's to change.
				{
					request.arguments.ids = new ArrayList<Long>();
					for (int i = 0; i < params[1].length; i++)
						request.arguments.ids.add((long) params[1][i]);
				}
				// For removal, argument 1 (from dialog 4) deletes local data; for priority the
				// argument is -1, 0 or 1.
				if (params[0][1] == 6)
					request.arguments.delete_local_data = (params[0][2] == 1);
				else if (params[0][1] == 7)
					request.arguments.bandwidthPriority = (long) params[0][2];
				break;
			case taskAddTorrent: // Send torrent add request.
				request.method = "torrent-add";
				request.arguments = new ArgumentsReq();
				// addPaused is true when the torrent should run, so it is negated here.
				request.arguments.paused = !addPaused;
				// A remote link is sent as filename for the server to fetch; file contents go as
				// Base64 metainfo.
				if (addSource == 1)
					request.arguments.filename = fileContent;
				else
					request.arguments.metainfo = fileContent;
				// download_dir is only sent when the user chose a directory other than the server
				// default.
				if (!useDefaultDir && downloadDir != null)
					request.arguments.download_dir = downloadDir;
				break;
			case taskAltSpeedOn:
				request.method = "session-set";
				request.arguments = new ArgumentsReq();
				request.arguments.alt_speed_enabled = true;
				break;
			case taskAltSpeedOff:
				request.method = "session-set";
				request.arguments = new ArgumentsReq();
				request.arguments.alt_speed_enabled = false;
				break;
			case taskPortTest:
				request.method = "port-test";
				break;
			case taskFreeSpace:
				request.method = "free-space";
				request.arguments = new ArgumentsReq();
				// Asks for space at the server's default download directory learned from
				// session-get.
				request.arguments.path = Torrent.download_dir;
				break;
			case taskTorrentFiles:
				request.method = "torrent-get";
				request.arguments = new ArgumentsReq();
				request.arguments.ids = new ArrayList<Long>();
				request.arguments.ids.add((long) selectedTorrentId);
				request.arguments.fields = new ArrayList<String>();
				request.arguments.fields.add("files"); // Get only file list.
				break;
			case taskSetUnwanted:
				// Uses the same method as the priority action, with files_unwanted set to every
				// file index not ticked in the file dialog, e.g. four files with 0 and 2 ticked
				// give [1, 3].
				request.method = Request.getMethod(7);
				request.arguments = new ArgumentsReq();
				request.arguments.ids = new ArrayList<Long>();
				request.arguments.ids.add((long) selectedTorrentId);
				ArrayList<Long> selectedFiles = new ArrayList<Long>();
				ArrayList<Long> unwantedFiles = new ArrayList<Long>();
				for (int i = 0; i < selectedFileIndexes.length; i++)
					selectedFiles.add(selectedFileIndexes[i]);
				for (int i = 0; i < fileNames.length; i++)
					if (!selectedFiles.contains((long) i))
						unwantedFiles.add((long) i);
				request.arguments.files_unwanted = unwantedFiles;
				break;
			case taskStartAdded:
				// Starts the torrent that was added paused once the file choice is made.
				request.method = Request.getMethod(0);
				request.arguments = new ArgumentsReq();
				request.arguments.ids = new ArrayList<Long>();
				request.arguments.ids.add((long) selectedTorrentId);
				break;
			case taskRemoveAdded:
				// Removes the just added torrent when the file dialog is cancelled;
				// delete_local_data false keeps any files.
				request.method = Request.getMethod(6);
				request.arguments = new ArgumentsReq();
				request.arguments.ids = new ArrayList<Long>();
				request.arguments.ids.add((long) selectedTorrentId);
				request.arguments.delete_local_data = false;

				break;
			default:
			}
			// Runs on the worker thread; a null reply means the call failed, described by
			// rpcClient.lastError.
			return AppUtils.rpcClient.call(request);	  // Send request and get response..
		}

		/**
		 * On the UI thread, posts the handling to a new Handler and then acts on the reply's tag.
		 * Successful replies often start the next task, so busy state is only cleared at the end
		 * of a chain or on an error.
		 */
		@Override
		protected void onPostExecute (final Response response)
		{
			// We are running in UI thread. Use post(). More universal.
			new Handler().post(new Runnable()
			{
				public void run()
				{
			// Null means the call itself failed; the chain stops here.
			if (response == null)
			{
				uiHelper.showError(AppUtils.rpcClient.lastError);
				setBusy(false);
				return;
			}

			int tag = (int) response.tag; // Request tag == operation.
			// Operation with RPC.
			if (response.result.contentEquals("success") || response.result.contentEquals("No error"))
			{
				switch (tag)
				{
				case taskSessionGet: // Session info received. Refresh.
					setStatusText(R.id.sb0, resources.getString(R.string.v) + response.arguments.version);
					setStatusText(R.id.sb1, resources.getString(R.string.free) +
							Response.FileSize2Str(response.arguments.download_dir_free_space));

					setAltSpeedButton(response.arguments.alt_speed_enabled);

					Torrent.rpc_version = response.arguments.rpc_version;
					Torrent.download_dir = response.arguments.download_dir;
					// May show a warning dialog for untested versions; it does not stop the
					// refresh.
					checkRpcVersion(response.arguments.rpc_version);

					// If free-space request is supported.
					if (response.arguments.rpc_version >= 15)
						sendRequest(taskFreeSpace);
					else
						sendRequest(taskTorrentGet); // Get list of torrent.
					break;
				case taskSessionStats:
					// Host status received. Refresh.
					setStatusText(R.id.sb2, resources.getString(R.string.d) +
							Response.Speed2Str(response.arguments.downloadSpeed));
					setStatusText(R.id.sb3, resources.getString(R.string.u) +
							Response.Speed2Str(response.arguments.uploadSpeed));
					setBusy(false);
					break;

				case taskTorrentGet: // Data received, draw.
					// Stored for the confirmation dialogs, then drawn; session-stats follows and
					// ends the chain with setBusy(false).
					lastResponse = response;
					showTorrents(response);
					updateFilterLabels();
					sendRequest(taskSessionStats);
					break;
				case taskFreeSpace:
					// Disk space counted. Refresh.
					setStatusText(R.id.sb1, resources.getString(R.string.free) +
							Response.FileSize2Str(response.arguments.size_bytes));
					sendRequest(taskTorrentGet); // Get list of torrent.
					break;
				case taskPortTest: // Port test complete, show info.
					setBusy(false);
					uiHelper.showMessage(response.arguments.port_is_open ?
							resources.getString(R.string.incoming_port_tested_successfully) :
								resources.getString(R.string.incoming_port_is_closed));
					break;
				case taskAddTorrent: // Torrent added. Refresh.
					// A duplicate shows an error; only a newly added torrent goes on, to the file
					// list when selectFiles was ticked, otherwise straight to refreshing the
					// table.
					setBusy(false);
					if (response.arguments.torrent_duplicate != null)
						uiHelper.showError(resources.getString(R.string.duplicate_torrent));
					if (response.arguments.torrent_added != null)
					{
						if (selectFiles)
						{
							selectedTorrentId = (int) response.arguments.torrent_added.id;
							sendRequest(taskTorrentFiles); // Get torrent file list.
						} else
						{
							uiHelper.dismissProgress();
							sendRequest(taskTorrentGet);
						}
					}
					break;
				case taskAltSpeedOn:
					setAltSpeedButton(true);
					setBusy(false);
					uiHelper.dismissProgress();
					break;
				case taskAltSpeedOff:
					setAltSpeedButton(false);
					setBusy(false);
					uiHelper.dismissProgress();
					break;
				case taskTorrentFiles:
					setBusy(false);
					// Only the first torrent in the reply is used; the break leaves the loop after
					// its dialog is shown.
					for (Torrent torrent: response.arguments.torrents)
					{
						List<com.rsa.transgui.model.File> files = torrent.files;
						int k = 0;
						fileNames = new String[torrent.files.size()];
						fileSizes = new long[torrent.files.size()];
						boolean hidePath = AppUtils.defaultPrefs.getBoolean("hide_files_path_in_add_dialog", false);
						for (com.rsa.transgui.model.File file : files)
						{
							// lastIndexOf gives -1 for a name with no slash, so the whole name is
							// kept; 'dir/sub/a.mkv' becomes 'a.mkv'.
							if (hidePath)
								fileNames[k] = file.name.substring(file.name.lastIndexOf('/') + 1);
							else
								fileNames[k] = file.name;
							fileSizes[k++] = file.length;
						}
						showSelectFilesDialog();
						break;
					}
					break;

				case taskSetUnwanted:
					// After unwanted files are marked, the torrent is started if the user asked,
					// otherwise the table is refreshed.
					if (startTorrent)
						sendRequest(taskStartAdded);
					else
					{
						sendRequest(taskTorrentGet);
						uiHelper.dismissProgress();
					}
					break;
				case taskTorrentAction:
				// Both cases end by refreshing the table.
				case taskStartAdded:
					uiHelper.dismissProgress();
					sendRequest(taskTorrentGet);
					break;
				default:
					break;
				}// switch tag.
			} else
			{
				// An 'invalid or corrupt' reply suggests a browser instead of showing the raw
				// message.
				if (response.result.startsWith("invalid or corrupt"))
				{
					uiHelper.showDetails(resources.getString(R.string.suggest_browser_head), 
							resources.getString(R.string.suggest_browser), false);
				} else
				{
					// Free-space request failed: proceed without dialogue.
					if (response.tag == taskFreeSpace)
					{
						// A failed free-space still goes on to torrent-get; returning skips
						// setBusy(false) because the chain continues.
						sendRequest(taskTorrentGet);
						return;
					}
					uiHelper.showError(response.result);
				}
				setBusy(false);
			}
		}});
		}
	} // AsyncTask.

	// Do we use this torrent management tool?
	public final boolean checkRpcVersion (long verRPC)
	{
		// Are we using tested versions?
		final String currentRpcUrl = AppUtils.rpcClient.url.toString() + Long.toString(verRPC);
		// Only versions 14 and 15 pass without a warning.
		if (((verRPC < 14) || (verRPC > 15)) && (!hostRpcUrl.contentEquals(currentRpcUrl)))
		{
			String txt = resources.getString(R.string.rpc_version) +
					" (" + Long.toString(verRPC) + ") ";
			if (verRPC < 14)
				txt += resources.getString(R.string.rpc_is_older);
			else if (verRPC > 15)
				txt += resources.getString(R.string.rpc_is_recent);

			AlertDialog.Builder builder = AppUtils.dialogBuilder(this);
			final CheckBox checkBox = new CheckBox(this); 
			checkBox.setText(resources.getString(R.string.rpc_dont_alert) + " " + Long.toString(verRPC) + " " +
					resources.getString(R.string.rpc_this_host));
			builder.setView(checkBox);
			builder.setMessage(txt);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick (DialogInterface dialog, int which)
				{
					// The checkbox choice is kept in hostRpcUrl and saved by onStop.
					if (checkBox.isChecked())
						hostRpcUrl = currentRpcUrl;
					return;
				}
			});
			builder.show();
		}
		// Always true; the warning never blocks use.
		return true;

	} // CheckRpcVersion

	/**
	 * Reposts itself every refreshPeriodMs until onStop removes it; while a context menu is open a
	 * tick does nothing but the next is still scheduled.
	 */
	private Runnable refreshRunnable = new Runnable()
	{
		public void run()
		{
			if (!contextMenuOpen) {
				refresh(!refreshPending);
				refreshPending = true;
			}
			uiHandler.postDelayed(refreshRunnable, refreshPeriodMs);
		}
	};

	// Send request to Transmission. Refresh.
	private void refresh(boolean session)
	{
		// A session refresh runs session-get, free-space when supported, torrent-get and
		// session-stats; the short one starts at torrent-get.
		if (session)
			sendRequest(taskSessionGet);
		else
			sendRequest(taskTorrentGet);
	} // Refresh. Update torrent list.

	public final void showTorrents(Response response)
	{
		// Rebuilds the table header through fillTable, then for every torrent updates the filter
		// and tracker counts before deciding whether to show it, so counts cover hidden torrents
		// too.
		final List<Torrent> torrents = response.arguments.torrents;
		clearFilterCounts();
		trackerCounts.clear();
		boolean selectionOnLeft = AppUtils.defaultPrefs.getBoolean("selectionOnLeft", false);
		uiHelper.fillTable(torrentTable, headers, visibleColumns, this, this, selectionOnLeft).setOnCreateContextMenuListener(this);
		// Rows alternate by flipping 0x202020 on this base colour for each shown row.
		rowColorState = AppUtils.baseRowColor();

		for(Torrent torrent: torrents)
		{
			// Count indexes match the filter modes tested in the switch below.
			torrentCounts[0]++;
			if ((torrent.rateDownload > 0) || (torrent.rateUpload > 0))
				torrentCounts[1]++;
			else
				torrentCounts[2]++;
			if (torrent.percentDone >= 1)
				torrentCounts[3]++;
			else
				torrentCounts[4]++;
			if (torrent.isDownloading())
				torrentCounts[5]++;
			if (torrent.isStoped())
				torrentCounts[6]++;
			if (torrent.isChecking())
				torrentCounts[7]++;
			if (torrent.error != 0)
				torrentCounts[8]++;
			if (torrent.name.contains(filterTorrentName))
				torrentCounts[9]++;
			if (torrent.id == filterTorrentId)
				torrentCounts[10]++;
			// Also tallies the torrent under its tracker host; the returned announce URL is what
			// the tracker filter searches.
			String tracker = countTrackers(torrent);
			// filterTrackerName is a host from trackerCounts, so a torrent matches when its first
			// announce URL contains that host.
			if (tracker.contains(filterTrackerName))
				torrentCounts[11]++;

			boolean showThis = true;
			switch (filterMode)
			{
			case 1: // active.
				if ((torrent.rateDownload == 0) && (torrent.rateUpload == 0))
					showThis = false;
				break;
			case 2: // Idle.
				if ((torrent.rateDownload > 0) || (torrent.rateUpload > 0))
					showThis = false;
				break;
			case 3: // Completed.
				if (torrent.percentDone < 1)
					showThis = false;
				break;
			case 4: // Not completed.
				if (torrent.percentDone >= 1)
					showThis = false;
				break;
			case 5: // Downloading.
				if (!torrent.isDownloading())
					showThis = false;
				break;
			case 6: // Stopped.
				if (!torrent.isStoped())
					showThis = false;
				break;
			case 7: // Checking.
				if (!torrent.isChecking())
					showThis = false;
				break;
			case 8: // Error.
				if (torrent.error == 0)
					showThis = false;
				break;
			case 9: // Name.
				if (!torrent.name.contains(filterTorrentName))
					showThis = false;
				break;
			case 10: // Id.
				if (torrent.id != filterTorrentId)
					showThis = false;
				break;
			case 11: // Tracker.
				if (!tracker.contains(filterTrackerName))
					showThis = false;
			// Mode 11 reaches here with no further effect; any unknown mode shows every torrent.
			default:
				break;
			} // Switch.

			if (!showThis) continue;

			// The row's view id is the torrent id, which onClick and onCreateContextMenu read
			// back.
			TableRow row = uiHelper.newRow((int)torrent.id, rowColorState);
			rowColorState ^= 0x202020;
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);

			CheckBox c = null;
			// The checkbox goes first or last in the row by the selectionOnLeft setting.
			if (selectionOnLeft)
				c = uiHelper.addCheckBox();

			// Generate columns.
			for (int i = 0; i < visibleColumns.length; i++)
			{
				if (!visibleColumns[i]) continue;
				// Columns are chosen by their Torrent.fields index; the cases below get special
				// display, the rest use Torrent.toString.
				switch (columnFieldIds[i])
				{
				case 2: // Priority.
					uiHelper.addPriority(true, (int) torrent.bandwidthPriority);
					break;
				case 55: // Status.
					uiHelper.addStatusCell(torrent);
					break;
				case 38: // Percent done.
					if (torrent.isChecking())
						uiHelper.addProgress(torrent.recheckProgress); // Show recheck progress.
					else
						uiHelper.addProgress(torrent.percentDone);
					break;
				case 44: // Download rate.
					// Zero rates show a blank cell.
					if (torrent.rateDownload > 0)
						uiHelper.addText(torrent.toString(columnFieldIds[i]));
					else
						uiHelper.addText(" ");
					break;
				case 45: // Upload rate.
					if (torrent.rateUpload > 0)
						uiHelper.addText(torrent.toString(columnFieldIds[i]));
					else
						uiHelper.addText(" ");
					break;
				case 31: // Name.
					String name = torrent.name;
					// E.g. limit 10 on a 15-character name keeps its last 10 characters when
					// cutting from the head, otherwise its first 10.
					if ((nameLimit > 0) && (name.length() > nameLimit))
					{
						if (cutFromHead)
							name = name.substring(name.length() - nameLimit);
						else
							name = name.substring(0, nameLimit);
					}
					uiHelper.addText(name);
					break;
				default:
					uiHelper.addText(torrent.toString(columnFieldIds[i]));
					break;
				}
			} // Columns.

			if (!selectionOnLeft)
				c = uiHelper.addCheckBox();
			// The tag carries the torrent id as a Long for the listener.
			c.setTag(torrent.id);
			c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					if (checked)
						checkedTorrentIds.add((Long) button.getTag());
					else
						checkedTorrentIds.remove((Long) button.getTag());
				}
			});
			// checkedTorrentIds outlives table rebuilds, so boxes are re-ticked here; the listener
			// is already set, so this adds the id again, which the set ignores.
			if (checkedTorrentIds.contains(torrent.id))
				c.setChecked(true);

			torrentTable.addView(row);

		} // Over torrent list.
	} // ShowTorrents

	/**
	 * Keeps altSpeedOn in step with the icon so the button sends the opposite request next time.
	 */
	private void setAltSpeedButton (boolean on)
	{
		View button = findViewById(R.id.bAltSpeed);
		if (on)
			button.setBackgroundResource(R.drawable.ico_snail_on);
		else
			button.setBackgroundResource(R.drawable.ico_snail_light);

		altSpeedOn = on;
	}

	// Open activity with torrent details.
	private void openTorrentDetails (int position)
	{
		// Receives the row's view id, which is the torrent id, and passes it as torrentID.
		Intent i = new Intent(this, TorrentDetailsActivity.class);
		i.putExtra("torrentID", position);
		startActivity(i);
	}

	/**
	 * Send torrent-start, stop, remove request.
	 */
	private void sendTorrentAction (int action, int torrentId, int param)
	{
		Integer[] IDS = null;
		setBusy(true);

		// A negative torrentId, used by start all and stop all, sends no id list. Otherwise
		// checked rows win: with none ticked, a single id is computed from torrentId and a value
		// from ConfigLoader.getSignatureHash; with any ticked, all ticked ids are sent.
		if (torrentId >= 0)
		{
			int k = AppUtils.checkedIds(torrentTable, null);
			if (k == 0)
			{
				IDS = new Integer[1];
				IDS[0] = ConfigLoader.getSignatureHash(this)[1] + torrentId + 17;
			} else
			{
				IDS = new Integer[k];
				AppUtils.checkedIds(torrentTable, IDS);
			}
		}
		Integer[] param0 = {taskTorrentAction, action, param};
		// Started outside sendRequest, so this task is not held in rpcTask.
		new RpcTask().execute(param0, IDS);
	} // SendTorrentAction (action).

	private void setStatusText (int controlId, String aText)
	{
		TextView tv = (TextView) findViewById(controlId);
		// Text size is set on every write; a null text clears the slot, as the host switch does.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tv.setText(aText);
	} // SetStatusText (label, text).



	// Show filter by name Dialog.
	public final void showNameFilterDialog(String text)
	{
		// Starts with the current pattern; OK trims it and redraws with torrent-get. An empty
		// pattern matches every name, as contains with an empty string is always true.
		AlertDialog.Builder builder = AppUtils.dialogBuilder(this);
		final EditText input = new EditText(this);
		input.setText(filterTorrentName);
		builder.setMessage(text);
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface dialog, int whichButton)
			{
				filterTorrentName = input.getText().toString().trim();
				refresh(false);
			}
		});
		builder.show();
	} // ShowNameFilterDialog.


	/**
	 * Swaps the refresh button for the spinner, so refresh cannot be pressed while busy.
	 */
	private void setBusy (boolean busy)
	{
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		ImageButton b = (ImageButton) findViewById(R.id.bRefresh);
		if (busy)
		{
			b.setVisibility(View.GONE);
			pb.setVisibility(View.VISIBLE);
		} else
		{
			pb.setVisibility(View.GONE);
			b.setVisibility(View.VISIBLE);
		}
	}

	// Handle button and row clicks.
	public void onClick (View aView)
	{
		// Buttons are told apart by resource id; anything else is a table row, whose id is a
		// torrent id, or a LinearLayout, which opens the sort field dialog.
		switch (aView.getId())
		{
		case R.id.bHost:
			// Host selection dialog, built in onCreateDialog case 5.
			showDialog(5);
			break;
		case R.id.bAltSpeed:
			if (altSpeedOn)
				sendRequest(taskAltSpeedOff);
			else
				sendRequest(taskAltSpeedOn);
			break;
		case R.id.bFilter:
			showDialog(1);
			break;
		case R.id.bRefresh:
			refresh(true);
			break;
		default:
			if (aView instanceof TableRow)
			{
				openTorrentDetails(aView.getId());
			} else
			{
				if (aView instanceof LinearLayout)
				{
					uiHelper.showActionDialog(R.string.sort_field);
				}
			}
			break;
		}
	} // OnClick.

	AppUtils uiHelper;

	// Torrent row context menu.
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Rows carry torrent ids as view ids; the id is stored as each item's group id and read
		// back in onContextItemSelected.
		int torrentId = v.getId();

		// A negative id gets only the column setup item.
		if (torrentId >= 0)
		{
			SubMenu start = menu.addSubMenu(resources.getString(R.string.start));
			start.add(torrentId, 10, 0, resources.getString(R.string.start_queue));
			if (Torrent.isQueueSupported())
				start.add(torrentId, 11, 0, resources.getString(R.string.start_now));
			menu.add(torrentId, 12, 0, resources.getString(R.string.stop));

			SubMenu remove = menu.addSubMenu(resources.getString(R.string.remove));
			remove.add(torrentId, 20, 0, resources.getString(R.string.remove_torrent));
			remove.add(torrentId, 21, 0, resources.getString(R.string.remove_torrent_data));

			SubMenu priorityMenu = menu.addSubMenu(resources.getString(R.string.priority));
			priorityMenu.add(torrentId, 32, 0, resources.getString(R.string.priority_high));
			priorityMenu.add(torrentId, 31, 0, resources.getString(R.string.priority_normal));
			priorityMenu.add(torrentId, 30, 0, resources.getString(R.string.priority_low));

			if (Torrent.isQueueSupported())
			{
				SubMenu queueMenu = menu.addSubMenu(resources.getString(R.string.queue));
				queueMenu.add(torrentId, 40, 0, resources.getString(R.string.queue_move_top));
				queueMenu.add(torrentId, 41, 0, resources.getString(R.string.queue_move_up));
				queueMenu.add(torrentId, 42, 0, resources.getString(R.string.queue_move_down));
				queueMenu.add(torrentId, 43, 0, resources.getString(R.string.queue_move_buttom));
			}

			menu.add(torrentId, 14, 0, resources.getString(R.string.reanonce));
			menu.add(torrentId, 13, 0, resources.getString(R.string.verify));
			menu.add(torrentId, 15, 0, resources.getString(R.string.set_data_location));
			// Rename is offered for RPC version 15 and later, as read by session-get.
			if (Torrent.rpc_version >= 15)
				menu.add(torrentId, 35, 0, R.string.rename);

			// The filter and details items need one target, so they only appear when no rows are
			// ticked.
			if (AppUtils.checkedIds(torrentTable, null) == 0)
			{
				menu.add(torrentId, 3, 0, resources.getString(R.string.filter_this_torrent));
				menu.add(torrentId, 1, 0, resources.getString(R.string.torrent_details));
			}
		}
		menu.add( torrentId, 2, 0, resources.getString(R.string.setup_columns));

		// Cleared in onContextItemSelected and, when the menu is dismissed without a choice, in
		// onContextMenuClosed. While set, the refresh timer does nothing.
		contextMenuOpen = true;
	} // Torrent list context menu.

	// Context menu selected. take action on torrent.
	public boolean onContextItemSelected (MenuItem item)
	{
		// Group id carries the torrent id set in onCreateContextMenu.
		selectedTorrentId = item.getGroupId();

		switch (item.getItemId())
		{
		case 1: // View/edit details of torrent.
			openTorrentDetails(selectedTorrentId);
			break;
		case 2:
			showDialog(0);
			break;
		case 3: // Set Torrent ID filter.
			filterTorrentId = selectedTorrentId;
			filterMode = 10;
			refresh(false);
			break;
		case 10: // Start torrent.
		case 11: // Start now. 
		case 12: // Stop torrent.
		case 14: // Reannounce.
			// Item ids 10 to 14 map to actions 0 to 4, e.g. Stop (12) sends action 2.
			sendTorrentAction(item.getItemId() - 10, selectedTorrentId, 0);
			break;
		case 13: // Verify torrent contents.
			// Call confirmation dialog.
			showDialog(2);
			break;
		case 15: // Set data location.
			uiHelper.showActionDialog(R.string.set_data_location);
			break;
		case 20: // Remove torrent without contents.
			showDialog(3);
			break;
		case 21: // Remove torrent with contents.
			showDialog(4);
			break;

		case 30: // Priority.
		case 31:
		case 32:
			// Priority items 30, 31 and 32 give -1, 0 and 1, e.g. high (32) gives 32 - 31 = 1.
			sendTorrentAction(7, selectedTorrentId, item.getItemId() - 31);
			break;

		case 35: 
			uiHelper.showActionDialog(R.string.rename);
			break;

		case 40: uiHelper.showActionDialog(R.string.queue_move_top); break;
		case 41: uiHelper.showActionDialog(R.string.queue_move_up); break;
		case 42: uiHelper.showActionDialog(R.string.queue_move_down); break;
		case 43: uiHelper.showActionDialog(R.string.queue_move_buttom); break;

		default:
			break;
		} // Switch ID.
		// Cleared after any choice so the refresh timer works again.
		contextMenuOpen = false;
		return true;
	} // Context menu item selected.

	public void onContextMenuClosed (Menu menu)
	{
		contextMenuOpen = false;
	}

	// Options Menu. -------------------------------------------------------.
	// Called when the user clicks on the menu button on the phone.
	public boolean onCreateOptionsMenu (Menu aMenu)
	{
		// Item ids set here are what onOptionsItemSelected switches on.
		SubMenu addTorrent = aMenu.addSubMenu(resources.getString(R.string.add_torrent));
		addTorrent.setIcon(android.R.drawable.ic_menu_add);
		addTorrent.add(Menu.NONE, 9, Menu.NONE, resources.getString(R.string.add_local));
		addTorrent.add(Menu.NONE, 4, Menu.NONE, resources.getString(R.string.add_remote));

		MenuItem sessionInfo = aMenu.add(0, 10, 0, resources.getString(R.string.session_stat));
		sessionInfo.setIcon(resources.getDrawable(R.drawable.ic_menu_statistics));

		SubMenu settings = aMenu.addSubMenu(resources.getString(R.string.settings));
		settings.setIcon(android.R.drawable.ic_menu_preferences);
		settings.add(Menu.NONE, 13, Menu.NONE, resources.getString(R.string.sort_options));
		settings.add(Menu.NONE, 5, Menu.NONE, resources.getString(R.string.setup_columns));
		settings.add(Menu.NONE, 6, Menu.NONE, resources.getString(R.string.transmission_gui_settings));
		settings.add(Menu.NONE, 12, Menu.NONE, resources.getString(R.string.connection_settings));
		settings.add(Menu.NONE, 7, Menu.NONE, resources.getString(R.string.transmission_options));
		settings.add(Menu.NONE, 11, Menu.NONE, resources.getString(R.string.test_incoming_port));
		sessionInfo.setIcon(android.R.drawable.ic_menu_info_details);

		SubMenu select = aMenu.addSubMenu(resources.getString(R.string.select));
		select.setIcon(resources.getDrawable(R.drawable.ic_menu_mark));
		select.add(Menu.NONE, 2, Menu.NONE, resources.getString(R.string.select_all));
		select.add(Menu.NONE, 3, Menu.NONE, resources.getString(R.string.select_none));
		select.add(Menu.NONE, 14, Menu.NONE, resources.getString(R.string.start_all));
		select.add(Menu.NONE, 15, Menu.NONE, resources.getString(R.string.stop_all));

		aMenu.add(0, 1, 0, resources.getString(R.string.refresh));
        aMenu.add(0, 8, 0, resources.getString(R.string.about))
			.setIcon(resources.getDrawable(R.drawable.ic_menu_refresh));


		return super.onCreateOptionsMenu(aMenu);
	} // onCreateOptionsMenu.

	@Override
	public boolean onOptionsItemSelected (MenuItem aMenuItem)
	{
		// Call method/activity/dialog for menu item.
		int menuItemId = aMenuItem.getItemId();
		switch (menuItemId)
		{

		case 1: // Refresh torrents list.
			refresh(true);
			break;
		case 2: // Select all torrents.
			AppUtils.setAllChecked(torrentTable, true);
			break;
		case 3: // Select no torrents.
			AppUtils.setAllChecked(torrentTable, false);
			break;
		case 9: // add local torrent source.
		case 4: // add remote torrent source.
			// Local item 9 gives source 0, remote item 4 gives source 1, each with an empty
			// starting path.
			showAddTorrentDialog("", (menuItemId == 9) ? 0 : 1);
			break;
		case 5: // Visible columns.
			showDialog(0);
			break;
		case 6: // Show Settings activity.
			startActivity(new Intent(this, TransGUISettingsActivity.class));
			break;
		case 7: // Show Transmission options activity.
			startActivity(new Intent(this, TransmissionOptionsActivity.class));
			break;
		case 8: // About.
			// Builds HTML text with the app version and DeviceUuid.uuid(), read after a DeviceUuid
			// is constructed.
			String text = "Transmission GUI trial. Version " + AppUtils.packageInfo.versionName + "<BR><BR>";
			text += "Please read our <a href=\"http://apphost.example/policy.htm\">Privacy policy</a><BR><BR>";
			text += "Check Android market for application <a href=\"https://play.google.com/store/apps/details?id=" + this.getPackageName() + "\">updates</a><BR><BR>";
			new DeviceUuid(this);
	    	   text += "Please report your problems and suggestions to <a href=\"mailto:support@mail.example?subject=" + getPackageName()
	    		+ " v" + AppUtils.packageInfo.versionName + ", uuid=" + DeviceUuid.uuid() +
	    		"\">support@mail.example</a><BR>";
			// Show about text as HTML.
			uiHelper.showDetails(resources.getString(R.string.about), text, false);

			break;
		case 10: // Show session details.
			uiHelper.showActionDialog(R.string.session_stat);
			break;
		case 11: // Test incoming port.
			sendRequest(taskPortTest);
			break;
		case 12:
			startActivity(new Intent(this, HostListActivity.class));
			break;
		case 13:
			uiHelper.showActionDialog(R.string.sort_options);
			break;
		case 14: // Start all torrents.
			// torrentId -1 makes sendTorrentAction send no id list; action 0 is start and 2 is
			// stop, as for context items 10 and 12.
			sendTorrentAction(0, -1, 0);
			break;
		case 15: // Stop all torrents.
			sendTorrentAction(2, -1, 0);
			break;
		default:
			break;
		} // Switch transAction.
		return true;
	} // OnOptionMenuItemSelected.

	///////////////////////// Add torrent dialogue //////////////////////////

	// Read the torrent source into fileContent (Base64 for file contents).
	 
	private boolean readFileContent()
	{
		// For a path, fileContent is replaced by the file's Base64 text; a read error or empty
		// file shows a message and returns false.
		if (addSource == 0) // Torrent path.
		{
			File file = new File(fileContent);
			// File.length() is 0 for a missing file, and opening it then throws
			// FileNotFoundException.
			byte[] buffer = new byte[(int)file.length()];
			FileInputStream f = null;
			try
			{
				f = new FileInputStream(file);
				f.read(buffer);
				f.close();
				if (buffer.length == 0)
				{
					uiHelper.showError (resources.getString(R.string.empty_file));
					return false;
				}

				// NO_WRAP leaves line breaks out of the Base64 text.
				fileContent = Base64.encodeToString (buffer, Base64.NO_WRAP);
				return true;
			} catch (FileNotFoundException e)
			{
				uiHelper.showError (AppUtils.describeError(e));
			} catch (IOException e)
			{
				uiHelper.showError (AppUtils.describeError(e));
			}
		} else if (addSource == 2) // URI torrent.
		{
			InputStream in;
			// Reads from dataUri, not from fileContent, so for this source the text in the dialog
			// is only shown.
			try {
				in = getContentResolver().openInputStream(dataUri);
				// The content stream is read to its end, as available() may report fewer bytes
				// than it holds. An empty stream is reported as an empty file.
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0; )
					content.write(chunk, 0, n);
				in.close();
				int length = content.size();
				if (length != 0)
				{
					byte[] buffer = content.toByteArray();
					fileContent = Base64.encodeToString (buffer, Base64.NO_WRAP);
					return true;

				} else
					uiHelper.showError (resources.getString(R.string.empty_file));
			} catch( FileNotFoundException e ) {
				uiHelper.showError (AppUtils.describeError(e));
			} catch (IOException e) {
				uiHelper.showError (AppUtils.describeError(e));
			}
		} else if (addSource == 1) // Remote link is sent as is.
			return true;
		
		// Reached on a read failure or any addSource other than 0, 1 or 2.
		return false; // Error.
	}

	private void showAddTorrentDialog(final String sourceFile, int sourceType)
	{
		// Set first since readFileContent and the dialog's OK handler read it.
		addSource = sourceType;
		// With the add dialog turned off in settings and a source given, the torrent is added at
		// once: default directory, no file selection, and started, since addPaused true sends
		// paused false.
		if ((AppUtils.defaultPrefs.getBoolean("disableAddTorentDialog", false)) && (sourceFile.length() > 0))
		{
			fileContent = sourceFile.trim();
			if (!readFileContent())
				return;
			useDefaultDir = true;
			selectFiles = false;
			addPaused = true;
			sendRequest(taskAddTorrent);
			return;
		}
		
		AlertDialog.Builder builder = AppUtils.dialogBuilder(this);
		final EditText input = new EditText(this);
		input.setHorizontallyScrolling(true);
		final InputCallback callback = new InputCallback()
		{
			@Override
			public void onSelected(String path, String name)
			{
				input.setText(path + name);
			}
		};
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		l.addView(input);
		LinearLayout h = new LinearLayout(this);
		LinearLayout b = new LinearLayout(this);
		b.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		b.setGravity(Gravity.RIGHT);
		final Button bBrowse = new Button(this);
		bBrowse.setText(resources.getString(R.string.browse));
		// True only when the source is a remote link and the assume_local_fs_as_remote setting is
		// off; it is passed to FileBrowserDialog.
		final boolean localOnly = AppUtils.defaultPrefs.getBoolean("assume_local_fs_as_remote", false) ? false : (sourceType == 1);
		bBrowse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				FileBrowserDialog fbd = new FileBrowserDialog(TransGUIActivity.this, localOnly, false);
				fbd.setSelectListener(callback);
				fbd.show ();
			}
		});

		b.addView (bBrowse);
		h.addView (b);

		if (sourceType == 1)
			builder.setMessage(R.string.add_torrent_remote);
		else
			builder.setMessage(R.string.add_torrent_local);

		input.setText(sourceFile);
		l.addView (h);
		builder.setView(l);

		builder.setPositiveButton(resources.getString(R.string.cont), new DialogInterface.OnClickListener()
		{
			// Ok button was pressed. Read the source and show dialog to select download dir.
			public void onClick (DialogInterface dialog, int whichButton)
			{
				fileContent = input.getText().toString().trim();
				// Edited text for a content URI turns it into a local path read with File;
				// unchanged text is still read through dataUri.
				if ((addSource == 2) && !sourceFile.contentEquals(fileContent))
					addSource = 0;
				// The directory dialog only opens after the source has been read.
				if (readFileContent())
					showDataLocationDialog();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	} // ShowAddTorrentDialog.

	/**
	 * Collects the download directory, file selection and start choices, restoring them per host
	 * from hostStore fields 18 to 21, then saves them back and sends torrent-add.
	 */
	private void showDataLocationDialog()
	{
		AlertDialog.Builder builder = AppUtils.dialogBuilder(this);
		builder.setMessage(resources.getString(R.string.set_data_location));
		LinearLayout l = new LinearLayout(this);
		l.setOrientation (LinearLayout.VERTICAL);

		String[] settings = hostStore.getHostFields(activeHost);
		final CheckBox useDefaultDir = new CheckBox(this);
		useDefaultDir.setText(resources.getString(R.string.use_default_location));
		final CheckBox selectFiles = new CheckBox(this);
		selectFiles.setText(resources.getString(R.string.select_files));
		// Fields 20 and 21 store the negated choices, so an empty or missing value parses to false
		// and leaves the box ticked.
		selectFiles.setChecked(!Boolean.parseBoolean(settings[20]));
		final CheckBox startTorrent = new CheckBox(this);
		startTorrent.setText(resources.getString(R.string.start_torrent));
		startTorrent.setChecked(!Boolean.parseBoolean(settings[21]));
		final AutoCompleteTextView pathView = new AutoCompleteTextView(this);
		LinearLayout map = new LinearLayout(this);
		map.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		map.setGravity(Gravity.RIGHT);
		final Button bBrowse = new Button(this);
		bBrowse.setText(resources.getString(R.string.browse));
		final FileChooserListener chooserListener = new FileChooserListener()
		{
			@Override
			public void onPathConfirmed (String pathName)
			{
				pathView.setText(pathName);
				useDefaultDir.setChecked(false);
			}
			@Override
			public void onPathChanged(String pathName)
			{
			}
		};
		// Picks which saved last path is used: field 19 when this is true, 18 when local
		// file-system browsing is assumed.
		final boolean remote = !AppUtils.defaultPrefs.getBoolean("assume_local_fs_as_remote", false);

		bBrowse.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				FileBrowserDialog fbd = new FileBrowserDialog
						(TransGUIActivity.this, remote, true);
				fbd.setPathListener(chooserListener);
				fbd.show();
			}
		});
		map.addView(bBrowse);
		LinearLayout h = new LinearLayout(this);
		h.addView(useDefaultDir);
		h.addView (map);

		String[] paths = recentDownloadDirs.toArray(new String[recentDownloadDirs.size()]);
		pathView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, paths));
		// The path starts disabled; the default-location listener enables it when that box is
		// unticked.
		pathView.setEnabled(false);
		pathView.setThreshold(1);
		pathView.setHorizontallyScrolling(true);

		// When the server reported a default directory the box is ticked and the path shows it;
		// otherwise the box cannot be ticked.
		if (Torrent.download_dir != null) // Have we default location?
		{
			useDefaultDir.setEnabled(true);
			useDefaultDir.setChecked(true);
			pathView.setText(Torrent.download_dir);
			useDefaultDir.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener()
					{
						public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
						{
							pathView.setEnabled(!isChecked);
							if (isChecked && (Torrent.download_dir != null))
								pathView.setText(Torrent.download_dir);
						}
					});
		} else
		{
			useDefaultDir.setEnabled(false);
			useDefaultDir.setChecked(false);
		}

		// The last path used for this host replaces the default when there is no server default or
		// the setting asks for it; an empty saved path leaves things as set above.
		if ((Torrent.download_dir == null) ||
				AppUtils.defaultPrefs.getBoolean("use_last_location_as_default", false))
		{
			String lastPath = settings[remote ? 19 : 18];
			if (lastPath.length() > 0)
			{
				useDefaultDir.setChecked(false);
				pathView.setText(lastPath);
			}
		}

		l.addView (pathView);
		l.addView (h);
		l.addView (selectFiles);
		l.addView (startTorrent);
		builder.setView (l);

		builder.setPositiveButton(resources.getString(R.string.cont), new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface dialog, int whichButton)
			{
				TransGUIActivity.this.useDefaultDir = useDefaultDir.isChecked ();
				downloadDir = pathView.getText().toString();
				// Every confirmed path is offered again as a suggestion while this activity lives.
				recentDownloadDirs.add(downloadDir);
				TransGUIActivity.this.selectFiles = selectFiles.isChecked();
				TransGUIActivity.this.startTorrent = startTorrent.isChecked();
				// With file selection on, the torrent is always added paused so unwanted files can
				// be marked before any data moves. Starting is left to taskStartAdded after the file
				// dialog.
				addPaused = selectFiles.isChecked() ? false : startTorrent.isChecked();
				// Host fields are read fresh and saved with the new choices before sending.
				String[] settings = hostStore.getHostFields(activeHost);
				settings[20] = Boolean.toString(!TransGUIActivity.this.selectFiles);
				settings[21] = Boolean.toString(!TransGUIActivity.this.startTorrent);
				settings[remote ? 19 : 18] = downloadDir;
				hostStore.saveHost(activeHost, settings);
				sendRequest(taskAddTorrent);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Checked ids equal list positions with ArrayAdapter, so they index fileSizes. E.g. sizes 100,
	 * 200, 300 with 0 and 2 ticked show 2/3 files and 400 of 600 bytes, formatted by FileSize2Str.
	 */
	private void updateSelectionLabels(ListView list, TextView tvFiles, TextView tvSize)
	{
		long[] checked = list.getCheckItemIds();
		long selectedSize = 0, totalSize = 0;
		for (int i = 0; i < list.getCheckItemIds().length; i++)
			selectedSize += fileSizes[(int)checked[i]];
		for (int i = 0; i < fileSizes.length; i++)
			totalSize += fileSizes[i];
		tvFiles.setText(resources.getString(R.string.selected_files) + checked.length + "/" + fileSizes.length);
		tvSize.setText(resources.getString(R.string.selected_size) + Response.FileSize2Str(selectedSize) + "/" + Response.FileSize2Str(totalSize));

	}

	/**
	 * Shows the added torrent's files, all ticked. OK marks unticked files unwanted, or starts or
	 * just refreshes when all stay ticked; Cancel or back removes the torrent.
	 */
	private void showSelectFilesDialog ()
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.select_files_dialog);
		dialog.setTitle(R.string.select_files);
		final TextView tvFiles = (TextView) dialog.findViewById(R.id.tvFiles);
		final TextView tvSize = (TextView) dialog.findViewById(R.id.tvSize);
		final ListView fileList = (ListView) dialog.findViewById(R.id.fileList);
		fileList.setAdapter(new ArrayAdapter(this, R.layout.select_files_item, android.R.id.text1, fileNames));
		fileList.setItemsCanFocus(false);
		fileList.setOnItemClickListener (new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					updateSelectionLabels(fileList, tvFiles, tvSize);
				}
		});
		fileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		for (int i = 0; i < fileList.getCount(); i++)
			fileList.setItemChecked(i, true);

		updateSelectionLabels(fileList, tvFiles, tvSize);
		Button bSelectAll = (Button)dialog.findViewById(R.id.bSelectAll);
		bSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < fileList.getCount(); i++)
                    fileList.setItemChecked(i, true);
                updateSelectionLabels(fileList, tvFiles, tvSize);
            }
        });

		Button bSelectNone = (Button)dialog.findViewById(R.id.bSelectNone);
		bSelectNone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < fileList.getCount(); i++)
                    fileList.setItemChecked(i, false);
                updateSelectionLabels(fileList, tvFiles, tvSize);    
            }
        });

		Button bOK = (Button)dialog.findViewById(R.id.bSetFLOk);
		bOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			selectedFileIndexes = fileList.getCheckItemIds();
    			// Fewer ticked than files means some are unwanted; taskSetUnwanted then starts the
    			// torrent if asked.
    			if (selectedFileIndexes.length < fileSizes.length)
    				sendRequest(taskSetUnwanted);
    			else if (startTorrent)
    				sendRequest(taskStartAdded);
    			else
    			{
    				uiHelper.dismissProgress();
    				sendRequest(taskTorrentGet);
    			}
                dialog.dismiss();
            }
        });

		// Cancelling removes the just added torrent.
		Button bCancel = (Button)dialog.findViewById(R.id.bSetFLCancel);
		bCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
    			sendRequest(taskRemoveAdded);
                dialog.dismiss();
            }
        });
		dialog.setOnCancelListener(new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				sendRequest(taskRemoveAdded);
			}
		});
		dialog.show();
		dialog.getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
	}

	// Build the dialog for the given id.
	@Override
	protected Dialog onCreateDialog (final int id)
	{	
		// Dialogs are cached by showDialog; most handlers call removeDialog so the next show
		// rebuilds with current labels and counts.
		AlertDialog.Builder builder = AppUtils.dialogBuilder(this);
		switch (id)
		{
		case 0: // Visible columns selection dialog.
			builder.setTitle(resources.getString(R.string.setup_columns));
			// Ticks write straight into the static visibleColumns; cancelling the dialog rebuilds
			// the table with torrent-get.
			builder.setMultiChoiceItems(columnLabels, visibleColumns,
					new DialogInterface.OnMultiChoiceClickListener()
			{
				public void onClick (DialogInterface dialogInterface, int item, boolean state)
				{
					visibleColumns[item] = state;
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				// Build and use new table.
				public void onCancel (DialogInterface dialog)
				{
					removeDialog(id);
					refresh(false);
				}
			});
			// Returns before the shared cancel listener at the end, so this one stays.
			return builder.create();

		case 1: // Filter torrents.
			builder.setTitle(resources.getString(R.string.filter_select));
			builder.setSingleChoiceItems(filterLabelsWithCount, filterMode, new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int which)
				{
					removeDialog(id);
					filterMode = which;
					// The name and tracker modes first ask for their value, and those dialogs do
					// the refresh.
					if (filterMode == 9) // Filter by pattern.
						showNameFilterDialog(resources.getString(R.string.filter_pattern));
					else if (filterMode == 11)
						showDialog(6);
					else 
						refresh(false);
				}
			});
			break;

		case 2: // Confirm torrent verification.
			builder.setTitle(resources.getString(R.string.confirmation));
			// With rows ticked the message names the selection, otherwise the torrent found in
			// lastResponse by selectedTorrentId.
			int selected = AppUtils.checkedIds(torrentTable, null);
			String mes = resources.getString(R.string.torrents_verification_may) +
					((selected > 0) ? 
							resources.getString(R.string.selected_torrents) : AppUtils.findTorrent(lastResponse, selectedTorrentId).name) + "?";
			builder.setMessage(mes);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					removeDialog(id);
					// Action 3 is verify.
					sendTorrentAction(3, selectedTorrentId, 0);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					removeDialog(id);
				}
			});
			break;
		// Case 2.
		case 3: // Confirm torrent without data removing.
		case 4: // Torrent data and file removing set.
			builder.setTitle(resources.getString(R.string.confirmation));
			selected = AppUtils.checkedIds(torrentTable, null);
			mes = resources.getString(R.string.are_you_sure_to_remove) +
					((selected > 0) ? 
							resources.getString(R.string.selected_torrents) : AppUtils.findTorrent(lastResponse, selectedTorrentId).name);
			// Include question about all associated data.
			if (id == 4)
				mes = mes + resources.getString(R.string.and_all_associated_data);
			builder.setMessage(mes + "?");
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					removeDialog(id);
					// id - 3 gives 0 for dialog 3 and 1 for dialog 4, which makes the request
					// delete local data.
					sendTorrentAction(6, selectedTorrentId, id - 3);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int whichButton)
				{
					removeDialog(id);
				}
			});
			break;
		// Case 3 or 4.
		case 5: // Select host from list.
			builder.setTitle(resources.getString(R.string.select_connection));
			// Reads the host list fresh so new connections appear.
			HostStore hs = new HostStore(AppUtils.appPrefs, AppUtils.defaultPrefs);
			if (hs.getHostCount() == 0)
			{
				// Force switch to host list activity for add dialog.
				startActivity(new Intent(this, HostListActivity.class));
			} else
			{
				builder.setSingleChoiceItems(hs.getHostNames(null), activeHost,
						new DialogInterface.OnClickListener()
				{
					public void onClick (DialogInterface dialog, int which)
					{
						removeDialog(id);
						// Choosing the current host does nothing; a different one is saved, all
						// shown data and selections are cleared, the widget's hostID extra is
						// dropped so it cannot override the choice, and onStart reloads
						// everything.
						if (activeHost != which)
						{
							activeHost = which;

							SharedPreferences.Editor editor = AppUtils.appPrefs.edit();
							editor.putInt("activeHost", activeHost);
							editor.commit();
							checkedTorrentIds.clear();
							torrentTable.removeAllViews();
							lastResponse = null;
							setStatusText(R.id.sb0, null);
							setStatusText(R.id.sb1, null);
							setStatusText(R.id.sb2, null);
							setStatusText(R.id.sb3, null);

							clearFilterCounts();
							trackerCounts.clear();
							updateFilterLabels();
							setAltSpeedButton(false);

							getIntent().removeExtra("hostID");

							onStart();
						}

					}
				});
			}
			break;
		case 6: // Select tracker.
			builder.setTitle(resources.getString(R.string.filter_tracker));
			// Tracker hosts sorted by name; the chosen index maps into this same sorted vector.
			final Vector<String> trackers = new Vector<String>(trackerCounts.keySet());
			Collections.sort(trackers);
			String[] labels = new String[trackerCounts.size()];
			for (int i = 0; i < trackers.size(); i++)
			{
				String tracker = trackers.elementAt(i);
				labels[i] = tracker + " (" + trackerCounts.get(tracker).toString() + ")";
			}
			builder.setSingleChoiceItems(labels, trackerFilterMode,
					new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int which)
				{
					removeDialog(id);
					trackerFilterMode = which;
					filterTrackerName = trackers.elementAt(which);
					refresh(false);
				}
			});
			break;
		default:
			break;
		} // Switch dialog id.

		// Shared by every case but 0: cancelling drops the cached dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel (DialogInterface dialog)
			{
				removeDialog(id);
			}
		});
		return builder.create();
	} // onCreateDialog.

	// Called every time a dialog is shown.
	@Override
	protected void onPrepareDialog (int id, Dialog dialog, Bundle args)
	{
		// Redraws the list so a reused filter or tracker dialog shows labels updated in place
		// since it was built.
		switch (id)
		{
		case 1: // Filter selection dialog.
		case 6: // Tracker selection dialog.
			ListView lw = ((AlertDialog)dialog).getListView();
			lw.invalidateViews();
			break;
		default:
		}
	} // onPrepareDialog.

	// Count the torrent under its first tracker host; returns the tracker announce URL.
	private String countTrackers(Torrent torrent)
	{
		// Only the first tracker is used. With no trackers the no_tracker string is both name and
		// return value; a malformed URL uses the raw announce text as the name.
		URL url = null;
		String announce = resources.getString(R.string.no_tracker);
		for (TrackerStat trackerStat : torrent.trackerStats)
		{
			announce = trackerStat.announce;
			try { url = new URL(announce); } catch(MalformedURLException e) { url = null; }
			break; // First tracker only.
		}
		String trackerName;
		if (url == null)
			trackerName = announce;
		else
		{
			trackerName = url.getHost();
			// A host beginning with bt loses its first label, e.g. 'bt.x.y' becomes 'x.y'; a host
			// with no dot stays whole.
			if (trackerName.startsWith("bt"))
			{
				int p = trackerName.indexOf('.');
				if (p > 0)
					trackerName = trackerName.substring(p + 1, trackerName.length());
			}
		}

		Integer counter = trackerCounts.get(trackerName);
		if (counter != null)
			trackerCounts.put(trackerName, counter + 1);
		else
			trackerCounts.put(trackerName, 1);

		return announce;
	}

private int rowColorState; // Alternating row color.
	/**
	 * Passed to fillTable as its checked listener; ticks or unticks every row.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppUtils.setAllChecked(torrentTable, isChecked);
	}

	/**
	 * Guards the once-per-instance call in onStart.
	 */
	private boolean loaded;
}
