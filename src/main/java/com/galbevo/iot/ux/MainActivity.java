/*
 * Serves as the signed-in home screen: it shows the hardware of one selected group, lists groups
 * in the drawer, runs scenes and bulk relay commands, and opens IP camera previews. The selected
 * group in mSelectedGroup drives what is shown. loadGroupData copies it into the hardware adapter,
 * the scene list, the window title and the inline camera player. DataCache holds the group list
 * and the selected gid, so cached groups appear at once and a server reload then replaces them.
 * onCreate and onResume both send signed-out users to the login screen before anything else.
 * onResume reloads from the server whenever the static sRefreshFlag is set. The camera path runs
 * in order: pick a device, get or refresh an access token, fetch device info once, then launch the
 * player.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.BuildConfig;
import com.galbevo.iot.R;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.http.YsOpenApi;
import com.galbevo.iot.http.bean.AppVersion;
import com.galbevo.iot.http.bean.EzvizAccessTokenInfo;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;
import com.galbevo.iot.model.PermissionDef;
import com.galbevo.iot.model.Scene;
import com.galbevo.iot.model.UserNotification;
import com.galbevo.iot.model.hardware.HardwareType;
import com.galbevo.iot.model.iotdevice.IotDevice;
import com.galbevo.iot.push.MqttServiceManager;
import com.galbevo.iot.utils.MiscUtils;
import com.galbevo.permissionutil.ExplainBean;
import com.galbevo.permissionutil.ExplainPermissionsUtil;
import com.ez.stream.EZStreamClientManager;
import com.videogo.EzvizApplication;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.ui.realplay.EZRealPlayActivity;
import com.videogo.ui.util.EZUtils;
import com.videogo.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Grid items report long clicks through OnItemLongClickListener. List items report menu actions
 * through UxActionListener. Both paths end in onItemLongClicked, so one per-hardware menu serves
 * both display styles.
 */
public class MainActivity extends BaseCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
		OnItemLongClickListener, ListHwDataAdapter.UxActionListener {

	private DrawerLayout drawer;
	/**
	 * Holds the last group list from the cache or the server. It stays null until one of them
	 * supplies a list, and loadData reads that null to decide whether to show the loading dialog.
	 */
	private List<HardwareGroup> groupList;
	/**
	 * This is either a HwDataAdapter (grid) or a ListHwDataAdapter (list), and the options menu
	 * can swap it at runtime. bindAdapter therefore picks the setData call by instanceof.
	 */
	private RecyclerView.Adapter hwDataAdapter;
	private ProgressDialog progressDialog;
	/**
	 * showLoading creates this dialog lazily and hideLoading sets it back to null. After any hide,
	 * the next show builds a new dialog.
	 */
	private ProgressDialog loadingDialog;
	private EzRealPlayer ezRealPlayer;
	/**
	 * The camera chosen in selectEzvizDevice. GetCameraInfoTask writes the fetched device info
	 * into this object, so it must be set before that task runs.
	 */
	private IotDevice mSelectedEzvizDevice;
	private RecyclerView mHwRecyclerView;
	private RecyclerView mSceneRecyclerView;
	private RecyclerView mGroupRecyclerView;
	private GroupListAdapter mGroupListAdapter;
	private View mBtnSceneMenu;
	/**
	 * The group whose hardware, scenes, camera and title are on screen. Most menu actions stop
	 * with a snackbar while it is null.
	 */
	private HardwareGroup mSelectedGroup;
	/**
	 * The drawer row currently marked selected. It is unmarked before a new row is marked, so at
	 * most one row is highlighted.
	 */
	private View mSelectedGroupView;
	private SceneListAdapter mSceneListAdapter = new SceneListAdapter();
	/**
	 * The scene picked in the single-choice dialog. It starts at the first scene, changes on each
	 * tap and runs on confirm.
	 */
	private Scene mSceneToRun;
    private ImageView mBtnSort;
	/**
	 * Holds one of "NONE", "ASC" or "DESC". changeGroupSortType cycles it and AppSettings persists
	 * it.
	 */
	private String mGroupSortType = "NONE";
	/**
	 * The reload button sets this so the next loadData shows the loading dialog even when groups
	 * are already shown. loadData clears it before sending the request.
	 */
	private boolean mRefreshByUser = false;
	/**
	 * Scenes cached per gid after a successful, non-empty fetch. Groups without scenes are never
	 * stored, so they are fetched again on each visit. The reload button and a flagged onResume
	 * clear the whole map.
	 */
	private Map<Integer, List<Scene>> mSceneMap = new HashMap<>();
	/**
	 * Both comparators order groups by String.compareTo on the name. That compares UTF-16 code
	 * units, so the order is case-sensitive. The descending comparator only swaps the arguments.
	 */
	private final Comparator<HardwareGroup> mAscGroupComparator = (hg1, hg2) -> hg1.name.compareTo(hg2.name);
    private final Comparator<HardwareGroup> mDescGroupComparator = (hg1, hg2) -> hg2.name.compareTo(hg1.name);
	private View mTab;
	private View mTabData;
	private View mTabScene;
	private View mTabSelected;
	private NavigationView navigationView;

	/**
	 * On the signed-out path, finish() is called before setContentView and every view field stays
	 * unset. Android then skips onStart and onResume for this instance.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Raising the static flag here makes the first onResume fetch fresh groups from the
		// server, even when cached groups are shown below.
		MainActivity.sRefreshFlag = true;
		if (!UserSession.getInstance().isSignin()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		MqttServiceManager.init(getApplication());
        // Also fetches unacknowledged notifications. Both observers are bound to this activity's
        // lifecycle.
        startVersionCheck();
		setContentView(R.layout.activity_main);
		// The player must exist before the adapter setup below, because getDataGridSpanCount reads
		// ezRealPlayer.isVisible().
		ezRealPlayer = new EzRealPlayer(findViewById(R.id.realplay_play_rl), this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍等...");
		progressDialog.setCancelable(false);

		mHwRecyclerView = (RecyclerView) findViewById(R.id.hwRecyclerView);
		mSceneRecyclerView = (RecyclerView) findViewById(R.id.scene_recyclerview);
		mSceneRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mSceneRecyclerView.setAdapter(mSceneListAdapter);
		mBtnSceneMenu = findViewById(R.id.btn_scene_menu);
		mTab = findViewById(R.id.home_tab);
		mTabData = findViewById(R.id.home_tab_data);
		mTabScene = findViewById(R.id.home_tab_scene);

		// Read before initNavHeader, which picks the sort icon from this value.
		mGroupSortType = AppSettings.getGroupSortType();

		if (AppSettings.getHardwareDisplayStyle() == AppSettings.HARDWARE_DISPLAY_STYLE_GRID) {
            // Both styles use GridLayoutManager. The list style is simply a grid with one column,
            // so switching styles only changes the span count and the adapter.
            mHwRecyclerView.setLayoutManager(new GridLayoutManager(this, getDataGridSpanCount(), RecyclerView.VERTICAL, false));
			HwDataAdapter adapter = new HwDataAdapter();
			adapter.setOnLongClickListener(this);
			hwDataAdapter = adapter;
		} else {
			mHwRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
			ListHwDataAdapter adapter = new ListHwDataAdapter();
			adapter.setUxActionListener(this);
			hwDataAdapter = adapter;
		}
		mHwRecyclerView.setAdapter(hwDataAdapter);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

        // initNavHeader is the only place mGroupListAdapter is created. Without a header,
        // fillGroupMenu below does nothing.
        View header = navigationView.getHeaderView(0);
        if( header != null )
        {
            initNavHeader( header );
        }
		// Cached groups are shown at once, and the selection is restored from the gid kept in
		// DataCache. If no group matches that gid, loadGroupData receives null and only refreshes
		// the empty placeholder.
		groupList = DataCache.getInstance().getGroupList();
		if(groupList != null) {
			int gid = DataCache.getInstance().getSelectedGid();
			loadGroupData(DataCache.getInstance().getHardwareGroup(gid));
			fillGroupMenu(groupList);
		}

		mBtnSceneMenu.setOnClickListener(v-> onSceneMenuClick(v));

        mTabScene.setOnClickListener(v -> onTabSelect(v));

        mTabData.setOnClickListener(v -> onTabSelect(v));

        // A tap in the scene tab runs that scene at once, with no confirmation dialog.
        mSceneListAdapter.setListener(scene -> runScene(scene));
	}

	/**
	 * Marks the tab as selected, switches which RecyclerView is visible and saves "scene" or
	 * "data". onResume and GroupItemHolder.select read that saved value back. On the scene path,
	 * showSceneMenuList sets the empty placeholder. On the data path, the placeholder follows the
	 * hardware adapter's item count.
	 */
	private void onTabSelect(View tab) {
        if (tab == null) {
            return;
        }
        if (mTabSelected != null) mTabSelected.setSelected(false);
        mTabSelected = tab;
        mTabSelected.setSelected(true);
        if (tab == mTabScene) {
            // Loads the current group's scenes from mSceneMap or the server, then fills the scene
            // list.
            onSceneMenuClick(tab);
            mHwRecyclerView.setVisibility(View.INVISIBLE);
            mSceneRecyclerView.setVisibility(View.VISIBLE);
            AppSettings.setHomeTab("scene");
        } else {
            mHwRecyclerView.setVisibility(View.VISIBLE);
            mSceneRecyclerView.setVisibility(View.INVISIBLE);
            AppSettings.setHomeTab("data");

            findViewById(R.id.layout_empty).setVisibility( hwDataAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Uses the cached scene list for the selected group when there is one. Otherwise it fetches
	 * the list behind the loading dialog.
	 */
	private void onSceneMenuClick(View v) {
		if (mSelectedGroup == null) {
			return;
		}

		// The gid is captured before the request, so the result is cached under the group that was
		// asked for even if the selection changes before the response arrives.
		final int gid = mSelectedGroup.gid;
		List<Scene> scenes = mSceneMap.get(gid);
		if (scenes == null) {
			showLoading();
			// The response is checked in this order: null, network error, success with empty data,
			// success with data, then any other failure. Each failure shows its own snackbar.
			HttpApiInstance.api.listScene(mSelectedGroup.gid).observe(this, response -> {
                hideLoading();
                if (response == null) {
                    Snackbar.make(mHwRecyclerView, "服务异常，场景获取失败！", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (response.hasNetworkError()) {
                    Snackbar.make(mHwRecyclerView, "网络异常，场景获取失败！", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (response.isSuccessful()) {
                    if (response.data == null || response.data.size() <= 0) {
                        Snackbar.make(mHwRecyclerView, "该分组未配置场景！", Snackbar.LENGTH_SHORT).show();
                        // Passing null lets the tab mode clear the previous group's scenes.
                        // Nothing is cached, so the next visit fetches again.
                        showSceneMenuList(null);
                        return;
                    }
                    mSceneMap.put(gid, response.data);
                    showSceneMenuList(response.data);
                } else {
                    Snackbar.make(mHwRecyclerView, "服务异常，场景获取失败！", Snackbar.LENGTH_SHORT).show();
                }
            });
		} else {
			showSceneMenuList(scenes);
		}
	}

    /**
     * Works in one of two modes. With the scene tab enabled, it hands the list (possibly null) to
     * the scene adapter and toggles the empty placeholder from its count. Otherwise it shows a
     * single-choice dialog of scene names, and a null or empty list only produces a snackbar.
     */
    private void showSceneMenuList(List<Scene> scenes) {
        if (AppSettings.isHomeSceneTabShown()) {
            mSceneListAdapter.setData(scenes);
            findViewById(R.id.layout_empty).setVisibility( mSceneListAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            return;
        }
		if (scenes == null || scenes.size() == 0) {
			Snackbar.make(mHwRecyclerView, "该分组未配置场景！", Snackbar.LENGTH_SHORT).show();
			return;
		}
		// The names are kept in the same order as scenes, so the dialog's index which maps
		// directly to scenes.get(which).
		String[] sceneNames = new String[scenes.size()];
		for (int i=0; i<sceneNames.length; i++) {
			sceneNames[i] = scenes.get(i).name;
		}
		// Matches the checked index 0 given to setSingleChoiceItems, so confirming without tapping
		// runs the first scene.
		mSceneToRun = scenes.get(0);
		new AlertDialog.Builder(this)
				.setTitle("请选择要执行的场景")
				.setSingleChoiceItems(sceneNames, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mSceneToRun = scenes.get(which);
					}
				})
				.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                })
				.setPositiveButton(R.string.confirm, (dialog, which) -> {
                    runScene(mSceneToRun);
                }).show();
    }

	/**
	 * Sends the user's uid and the scene id. Success only hides the loading dialog, while a null
	 * response, a network error or an unsuccessful result each show a snackbar.
	 */
	private void runScene(Scene scene) {
		showLoading();
		HttpApiInstance.api.runScene(UserSession.getInstance().getUid(), scene.id).observe(this, response -> {
            hideLoading();
            if (response != null) {
                if (response.hasNetworkError()) {
                    Snackbar.make(mHwRecyclerView, "网络异常，场景执行失败！", Snackbar.LENGTH_SHORT).show();
                    return;
                }
                if (!response.isSuccessful()) {
                    Snackbar.make(mHwRecyclerView, "服务异常，场景执行失败！", Snackbar.LENGTH_SHORT).show();
                }
            } else {
                Snackbar.make(mHwRecyclerView, "服务异常，场景执行失败！", Snackbar.LENGTH_SHORT).show();
            }
        });
	}


	/**
	 * Handles the buttons in the drawer header; the drawer's own menu items go to
	 * onNavigationItemSelected.
	 */
	private View.OnClickListener onNavClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_nav_about:
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    break;
                case R.id.btn_nav_reload:
					// Forces the loading dialog on this reload. Clearing the scene cache makes
					// every group fetch its scenes again.
					mRefreshByUser = true;
					mSceneMap.clear();
                    loadData();
                    break;
                case R.id.btn_nav_alert:
                    startActivity(new Intent(MainActivity.this, AlertListActivity.class));
                    break;
                case R.id.btn_nav_settings:
					startActivity(new Intent(MainActivity.this, SettingsEntryActivity.class));
                    break;
				// The popup targets either every cached group or only the selected group, wrapped
				// in a one-element list. Every branch returns true, so the click is always
				// consumed.
				case R.id.btn_nav_quick_actions:
					{
						PopupMenu pm = new PopupMenu(MainActivity.this, v);
						pm.getMenuInflater().inflate(R.menu.quick_action_menu, pm.getMenu());
						pm.setOnMenuItemClickListener( (MenuItem item) -> {
							switch (item.getItemId()) {
								case R.id.quick_action_open_all:
									quickActions(DataCache.getInstance().getGroupList(), true);
									break;
								case R.id.quick_action_close_all:
									quickActions(DataCache.getInstance().getGroupList(), false);
									break;
								case R.id.quick_action_curr_group_open_all:
									if (mSelectedGroup == null) {
										return true;
									}
									quickActions(Collections.singletonList(mSelectedGroup), true);
									break;
								case R.id.quick_action_curr_group_close_all:
									if (mSelectedGroup == null) {
										return true;
									}
									quickActions(Collections.singletonList(mSelectedGroup), false);
									break;
							}
							return true;
						});
						pm.show();
					}
					break;
            }
        }
    };

	/**
	 * Counts the responses in the current quick-action run. It is reset at the start of each run,
	 * and the summary appears when it reaches the device count.
	 */
	private AtomicInteger mQuickActionResponseCount = new AtomicInteger();
	/**
	 * Collects the devices whose response was null or unsuccessful during the current run.
	 */
	private List<IotDevice> mQuickActionFailedDevices = new ArrayList<>();
	private AtomicBoolean isLoaded = new AtomicBoolean(false);

	/**
	 * Collects the devices whose type is below 100 from each group, skipping groups with a null
	 * iotDeviceList. It sends each one the same custom command, with the key chosen by isOpen. If
	 * no groups or no matching devices are found, it returns before showing any dialog.
	 */
	private void quickActions(List<HardwareGroup> groupList, boolean isOpen) {
		if (groupList == null || groupList.size() == 0) {
			return;
		}
		List<IotDevice> devices = new ArrayList<>();
		for (HardwareGroup group : groupList) {
			if (group.iotDeviceList == null) {
				continue;
			}
			for (IotDevice device : group.iotDeviceList) {
				if (device.type < 100) {
					devices.add(device);
				}
			}
		}
		if (devices.size() == 0) {
			return;
		}
		ProgressDialog pd = new ProgressDialog(this);
		pd.setTitle(isOpen ? "继电器全开" : "继电器全关");
		pd.setCancelable(false);
		// The maximum is the device count and each step sets progress to the device index. The
		// dialog cannot be cancelled, so it stays until every response is counted.
		pd.setMax(devices.size());
		pd.setIndeterminate(true);
		pd.show();
		mQuickActionResponseCount.set(0);
		mQuickActionFailedDevices.clear();
		// one command every 200 ms; the extra last step only updates the message
		for (int i=0; i<=devices.size(); i++) {
			// Copies i into an effectively final local for the lambda. With 3 devices, posts run
			// at 0, 200 and 400 ms and send to devices 0, 1 and 2. At 600 ms index 3 only changes
			// the message. Posting through navigationView runs each step on the main thread.
			int index = i;
			navigationView.postDelayed( () -> {
				if (index == devices.size()) {
					pd.setMessage("正在执行，请稍候...");
					return;
				}
				IotDevice device = devices.get(index);
				pd.setMessage("当前设备：" + device.name + " " + device.mac);
				pd.setProgress(index);
				Map<String, Object> cmd = new HashMap<>();
				cmd.put( isOpen ? "A96" : "A97", 210001);
				HttpApiInstance.api.sendCustomCmd(UserSession.getInstance().getUid(), device.id, cmd, isOpen ? "全开" : "全关" ).observe(MainActivity.this, response -> {
					// Every response is counted whatever its outcome, and responses may come in
					// any order. For example, with 3 devices and one failure, the third response
					// triggers a toast reporting 1 failed device and closes the dialog.
					int completeCount = mQuickActionResponseCount.incrementAndGet();
					if (response == null || !response.isSuccessful()) {
						mQuickActionFailedDevices.add(device);
					}
					if (completeCount == devices.size()) {
						Toast.makeText(MainActivity.this, mQuickActionFailedDevices.size() == 0 ? "执行完成" : "有 " +  mQuickActionFailedDevices.size() + " 个设备执行失败", Toast.LENGTH_SHORT).show();
						pd.dismiss();
					}
                });
			}, 200 * i );
		}
	}

	/**
	 * Reuses the dialog if it has not been hidden since it was created, so overlapping requests
	 * share one dialog.
	 */
	private void showLoading() {
		if(loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("请稍后...");
			loadingDialog.setCancelable(false);
		}
		loadingDialog.show();
	}

	/**
	 * Dismisses the dialog and drops it. With overlapping requests, the first response to arrive
	 * closes the dialog for all of them.
	 */
	private void hideLoading() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Shows the loading dialog only for a user-requested reload or when no groups are known yet. A
	 * background refresh on resume is therefore silent when groups are already shown.
	 */
	private void loadData() {
		if (mRefreshByUser || groupList == null)
			showLoading();
		mRefreshByUser = false;
		HttpApiInstance.api.load(UserSession.getInstance().getUser()).observe(this, new Observer<ApiResponse<ArrayList<HardwareGroup>>>() {
			@Override
			public void onChanged(ApiResponse<ArrayList<HardwareGroup>> hardwareGroupList) {
				hideLoading();
				if (hardwareGroupList != null) {
                    if (hardwareGroupList.hasNetworkError()) {
                        Snackbar.make(mHwRecyclerView, "网络异常，数据刷新失败！", Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    // Replaces the local list and the cache. The previous selection is looked up
                    // again by gid so it points at the refreshed object. If that lookup gives
                    // null, or nothing was selected, the first group is chosen. An empty list
                    // leaves the selection null, and loadGroupData then only refreshes the
                    // placeholder.
                    if (hardwareGroupList.data != null) {
						groupList = hardwareGroupList.data;
						DataCache.getInstance().setGroupList(groupList);
						if (mSelectedGroup != null) {
							mSelectedGroup = DataCache.getInstance().getHardwareGroup(mSelectedGroup.gid);
						}
						if (mSelectedGroup == null && groupList.size() > 0) {
							mSelectedGroup = groupList.get(0);
						}
						loadGroupData(mSelectedGroup);
						fillGroupMenu(groupList);
					} else {
						Snackbar.make(mHwRecyclerView, "服务异常，数据刷新失败！", Snackbar.LENGTH_SHORT).show();
					}
				} else {
					Snackbar.make(mHwRecyclerView, "服务异常，数据刷新失败！", Snackbar.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Feeds the drawer's group list. setData replaces the held list, which is the sorted copy or
	 * the original from sortGroup, and redraws every row.
	 */
	private class GroupListAdapter extends RecyclerView.Adapter {

		private List<HardwareGroup> mGroupList;

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_group_item, parent, false);
			return new GroupItemHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((GroupItemHolder)holder).bind( mGroupList.get( position ) );
		}

		@Override
		public int getItemCount() {
			return mGroupList == null ? 0 : mGroupList.size();
		}

		public void setData(List<HardwareGroup> groupList) {
			mGroupList = groupList;
			notifyDataSetChanged();
		}
	}

	/**
	 * One drawer row. Clicking it selects that group and closes the drawer.
	 */
	private class GroupItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private HardwareGroup group;
		private TextView textView;

		public GroupItemHolder(View itemView) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.text);
			itemView.setOnClickListener(this);
		}

		/**
		 * Compares by gid rather than by reference, because a reload replaces the group objects.
		 * Binding the selected row calls select, which reloads that group into the hardware
		 * adapter.
		 */
		public void bind(HardwareGroup group ) {
			this.group = group;
			textView.setText( group.name );
			itemView.setTag( group );
            if (mSelectedGroup != null && mSelectedGroup.gid == group.gid) {
                select(itemView);
            } else {
				itemView.setSelected(false);
			}

		}

		@Override
		public void onClick(View v) {
			select(v);
			drawer.closeDrawer(GravityCompat.START);
		}

		/**
		 * The camera player is hidden only when the group object changes. The new gid is stored in
		 * DataCache so the next onCreate restores it. When the saved home tab is "scene", the new
		 * group's scenes are loaded as well.
		 */
		private void select(View v) {
			if (mSelectedGroupView != null) {
				mSelectedGroupView.setSelected(false);
			}
			mSelectedGroupView = v;
			mSelectedGroupView.setSelected(true);
			if( mSelectedGroup != group )
			{
				ezRealPlayer.hide();
			}

			mSelectedGroup = group;
			DataCache.getInstance().setSelectedGid(mSelectedGroup.gid);
			loadGroupData(mSelectedGroup);

			if ("scene".equals(AppSettings.getHomeTab())) {
				onSceneMenuClick(mTabSelected);
			}
		}
	}

	/**
	 * Does nothing until initNavHeader has created the adapter. The list is sorted by the current
	 * sort type before it is handed over.
	 */
	private void fillGroupMenu(List<HardwareGroup> groupList) {
		if (mGroupListAdapter != null) {
			mGroupListAdapter.setData(sortGroup(groupList));
		}
	}

	/**
	 * Shows an upgrade dialog only when the server's VersionCode is greater than this build's
	 * VERSION_CODE; its download button opens DownloadURL with ACTION_VIEW. It then asks for
	 * notifications, and each one with ack equal to 0 opens its own dialog, so several can stack.
	 */
	private void startVersionCheck() {
		HttpApiInstance.api.appLatestVersion().observe(this, new Observer<ApiResponse<AppVersion>>() {
			@Override
			public void onChanged(ApiResponse<AppVersion> apiResponse) {
				if (apiResponse != null && apiResponse.data != null) {
					if (apiResponse.data.VersionCode > BuildConfig.VERSION_CODE) {
						new AlertDialog.Builder(MainActivity.this).setTitle("发现新版本").setMessage("\n\t新版本 "+apiResponse.data.VersionName+"\n\t"+apiResponse.data.VersionLog+"\n").setNegativeButton("取消", null).setPositiveButton("下载", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri uri = Uri.parse(apiResponse.data.DownloadURL);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
							}
						}).create().show();
					}
				}
			}
		});
        HttpApiInstance.api.listNotification(UserSession.getInstance().getUid()).observe(this, response -> {
            if (response != null) {
                if (response.data != null && response.data.size() > 0) {
                    for (UserNotification un : response.data) {
                        if (un.ack == 0) {
                            showUserNotification(un);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows content, or msg when content is empty, in a dialog that cannot be cancelled. The
     * confirm button sends the acknowledgement with observeForever, so the request is observed
     * even after this activity stops; its result is ignored.
     */
    private void showUserNotification(UserNotification notification) {
        String message = TextUtils.isEmpty(notification.content)? notification.msg : notification.content;
        new AlertDialog.Builder(this).setTitle("通知消息")
                .setMessage(message).setCancelable(false)
                .setPositiveButton("确认", (dialog, which) -> HttpApiInstance.api.ackNotification(notification.id).observeForever(new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(ApiResponse<EmptyDataBean> dataBeanApiResponse) {
                    }
                })).show();
    }

	/**
	 * Drawer menu items are consumed without any action; the header buttons are handled by
	 * onNavClick.
	 */
	public boolean onNavigationItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Re-checks sign-in because the session may end while other screens are open. The tab layout
	 * is applied from AppSettings. When sRefreshFlag is set, the flag is cleared, the pending
	 * scene and scene cache are dropped, and groups are reloaded.
	 */
	protected void onResume() {
		super.onResume();
		if (!UserSession.getInstance().isSignin()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		if (AppSettings.isHomeSceneTabShown()) {
            mBtnSceneMenu.setVisibility(View.INVISIBLE);
			mTab.setVisibility(View.VISIBLE);
			if ("scene".equals(AppSettings.getHomeTab())) {
			    onTabSelect(mTabScene);
            } else {
                onTabSelect(mTabData);
            }
		} else {
            mHwRecyclerView.setVisibility(View.VISIBLE);
            mSceneRecyclerView.setVisibility(View.INVISIBLE);
            mTab.setVisibility(View.INVISIBLE);
            mBtnSceneMenu.setVisibility(View.VISIBLE);
        }
		// Redraws the drawer so a selection made elsewhere is highlighted again.
		if (mGroupListAdapter != null) {
			mGroupListAdapter.notifyDataSetChanged();
		}
		if (hwDataAdapter.getItemCount() == 0) {
			findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
		}	else {
			findViewById(R.id.layout_empty).setVisibility(View.GONE);
		}
		hwDataAdapter.notifyDataSetChanged();
		// Any class can set this public static flag to make the next resume reload everything.
		if(sRefreshFlag==true) {
			sRefreshFlag = false;
			mSceneToRun = null;
			mSceneMap.clear();
			loadData();
		}
	}

	/**
	 * The camera player follows the activity's start and stop.
	 */
	protected void onStart() {
		super.onStart();
		ezRealPlayer.onStart();
	}

	protected void onStop() {
		super.onStop();
		ezRealPlayer.onStop();
	}

	/**
	 * While the drawer is open, Back closes it instead of leaving the screen.
	 */
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Edit actions require the EDIT bit in the group's auth mask: if auth & EDIT is zero, the
	 * action stops with a snackbar. Every case then falls through to the superclass call.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_sort:
			{
				if(mSelectedGroup == null) {
					Snackbar.make(mHwRecyclerView,"请选择分组", Snackbar.LENGTH_SHORT).show();
					break;
				}
				if((mSelectedGroup.auth & PermissionDef.EDIT) == 0) {
					Snackbar.make(mHwRecyclerView,"您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent(this, SortActivity.class);
				intent.putExtra("gid", mSelectedGroup.gid);
				startActivity(intent);
				break;
			}
			case R.id.action_ipc:
			{
				if(mSelectedGroup == null) {
					Snackbar.make(mHwRecyclerView,"请选择分组", Snackbar.LENGTH_SHORT).show();
					break;
				}else if(mSelectedGroup.getEzvizDeviceList().size() == 0) {
					Snackbar.make(mHwRecyclerView,"未配置摄像机", Snackbar.LENGTH_SHORT).show();
					break;
				}

				// After the audio and storage permissions are granted, standalone mode picks a
				// camera and opens it full screen. Otherwise the inline player is toggled and the
				// choice is saved per gid, which loadGroupData reads later.
				ExplainPermissionsUtil.requestPermission(this, ExplainPermissionsUtil.Intercept.MEDIUM, (isGranted) -> {
					if (!isGranted) {
						return;
					}
					if (AppSettings.isCameraStandalone()) {
						selectEzvizDevice();
					} else {
						if (ezRealPlayer.isVisible()) {
							ezRealPlayer.hide();
							AppSettings.setHomeCameraDisplay(mSelectedGroup.gid, false);
						} else {
							ezRealPlayer.show();
							AppSettings.setHomeCameraDisplay(mSelectedGroup.gid, true);
						}
					}
				}, new ExplainBean( "录音权限",
						"IP摄像头语音对讲功能，需要使用到录音权限",
						"android.permission.RECORD_AUDIO"),
						new ExplainBean( "外部存储读写权限",
								"获取外部存储权限，应用于视频及图片缓存。",
								"android.permission.WRITE_EXTERNAL_STORAGE"));
				break;
			}
			case R.id.action_new_hw:
			{
				if (mSelectedGroup == null) {
					Snackbar.make(mHwRecyclerView,"请选择分组", Snackbar.LENGTH_SHORT).show();
					break;
				}else if((mSelectedGroup.auth & PermissionDef.EDIT) == 0) {
					Snackbar.make(mHwRecyclerView,"您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
					break;
				}
				new AlertDialog.Builder(this).setTitle(R.string.select_data_type).setItems(getResources().getStringArray(R.array.hwTypeName),  new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MainActivity.this, ActivityEditHardware.class);
						intent.putExtra("gid", mSelectedGroup.gid);
						// The position tapped in the hwTypeName array is passed on as type_index
						// for the new hardware.
						intent.putExtra("type_index", which);
						intent.putExtra("isNewAdd", true);
						startActivity(intent);
					}
				}).show();
				break;
			}
			case R.id.action_group_setting:
			{
				if (mSelectedGroup == null) {
					Snackbar.make(mHwRecyclerView,"请选择分组", Snackbar.LENGTH_SHORT).show();
					break;
				}
				Intent intent = new Intent(this, GroupActivity.class);
				intent.putExtra("gid", mSelectedGroup.gid);
				startActivity(intent);
				break;
			}
			case R.id.action_show_as_grid:
			{
				// Only acts when the style actually changes. It builds a new layout manager and
				// adapter, then bindAdapter loads the selected group into the new adapter.
				if( AppSettings.getHardwareDisplayStyle() != AppSettings.HARDWARE_DISPLAY_STYLE_GRID )
				{
					AppSettings.setHardwareDisplayStyle(AppSettings.HARDWARE_DISPLAY_STYLE_GRID);
					mHwRecyclerView.setLayoutManager(new GridLayoutManager(this, getDataGridSpanCount(), RecyclerView.VERTICAL, false));
					HwDataAdapter adapter = new HwDataAdapter();
					adapter.setOnLongClickListener(this);
					hwDataAdapter = adapter;
					mHwRecyclerView.setAdapter(hwDataAdapter);
					bindAdapter();
				}
				break;
			}
			case R.id.action_show_as_list:
			{
				if( AppSettings.getHardwareDisplayStyle() != AppSettings.HARDWARE_DISPLAY_STYLE_LIST )
				{
					AppSettings.setHardwareDisplayStyle(AppSettings.HARDWARE_DISPLAY_STYLE_LIST);
					mHwRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
					ListHwDataAdapter adapter = new ListHwDataAdapter();
					adapter.setUxActionListener(this);
					hwDataAdapter = adapter;
					mHwRecyclerView.setAdapter(hwDataAdapter);
					bindAdapter();
				}
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dismisses any open dialogs and drops every MQTT subscription except the alert one.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		MqttServiceManager.getInstance().unSubscribeAllExceptAlert();
	}

	public void onGroupAddClicked(View view) {
		Intent intent = new Intent(this, ActivityEditGroup.class);
		startActivity(intent);
	}

    /**
     * Binds the user name, the five nav buttons and the sort button, and creates the group list
     * adapter that fillGroupMenu depends on.
     */
    private void initNavHeader(View header) {
        TextView txtUserName = (TextView) header.findViewById(R.id.txtUserName);

        txtUserName.setText(UserSession.getInstance().getUserName());
        header.findViewById(R.id.btn_nav_about).setOnClickListener(onNavClick);
        header.findViewById(R.id.btn_nav_alert).setOnClickListener(onNavClick);
        header.findViewById(R.id.btn_nav_settings).setOnClickListener(onNavClick);
        header.findViewById(R.id.btn_nav_reload).setOnClickListener(onNavClick);
        header.findViewById(R.id.btn_nav_quick_actions).setOnClickListener(onNavClick);

        mBtnSort = (ImageView) header.findViewById(R.id.btn_sort);
		updateSortImage();
        mBtnSort.setOnClickListener(v -> changeGroupSortType());

		mGroupRecyclerView = (RecyclerView) header.findViewById(R.id.rv_group);
		mGroupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mGroupListAdapter = new GroupListAdapter();
		mGroupRecyclerView.setAdapter( mGroupListAdapter );
	}

	/**
	 * Cycles NONE, then ASC, then DESC, then back to NONE; any other value stays unchanged. It
	 * then saves the value, updates the icon and re-fills the drawer.
	 */
	private void changeGroupSortType() {
		if ("NONE".equals(mGroupSortType)) {
			mGroupSortType = "ASC";
		} else if ("ASC".equals(mGroupSortType)) {
			mGroupSortType = "DESC";
		} else if ("DESC".equals(mGroupSortType)) {
			mGroupSortType = "NONE";
		}
		AppSettings.setGroupSortType(mGroupSortType);
		updateSortImage();
		fillGroupMenu(groupList);
	}

    private void updateSortImage() {

		if ("ASC".equals(mGroupSortType)) {
			mBtnSort.setImageResource( R.drawable.ic_sort_char_asc );
		} else if ("DESC".equals(mGroupSortType)) {
			mBtnSort.setImageResource( R.drawable.ic_sort_char_desc );
		} else {
			mBtnSort.setImageResource( R.drawable.ic_sort_asc );
		}
	}

	/**
	 * Sorts a copy, so the list held by DataCache keeps its server order. NONE or any other value
	 * returns the same list unchanged, and null passes through.
	 */
	private List<HardwareGroup> sortGroup(List<HardwareGroup> groupList) {
		if (groupList != null) {
			if ("ASC".equals(mGroupSortType)) {
				groupList = new ArrayList<>(groupList);
                Collections.sort(groupList, mAscGroupComparator);
			} else if ("DESC".equals(mGroupSortType)) {
                groupList = new ArrayList<>(groupList);
                Collections.sort(groupList,  mDescGroupComparator);
			}
		}

		return groupList;
	}

	/**
	 * For a group, it sets the selection and title, binds the hardware adapter and gives the
	 * player the group's camera list. The player is shown only when the saved per-gid preference
	 * is on and there is at least one camera.
	 */
	private void loadGroupData(HardwareGroup group) {
		if( group != null )
		{
			mSelectedGroup = group;
			setTitle(group.name);
			bindAdapter();

			List<IotDevice> devices = mSelectedGroup.getEzvizDeviceList();
			ezRealPlayer.setDeviceList( group.gid, devices  );
			if( AppSettings.isHomeCameraDisplay(group.gid) && devices != null && devices.size() > 0 )
			{
				ezRealPlayer.show();
			}
			else
			{
				ezRealPlayer.hide();
			}
		}
		else
		{
            // With no group, the adapter keeps whatever it held; only the empty placeholder is
            // updated.
            if (hwDataAdapter.getItemCount() == 0) {
                findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
            }	else {
                findViewById(R.id.layout_empty).setVisibility(View.GONE);
            }
		}
	}

	/**
	 * Pushes the selected group into whichever adapter is current. It then sets the empty
	 * placeholder from that adapter's item count.
	 */
	private void bindAdapter() {
		if( hwDataAdapter instanceof HwDataAdapter )
		{
			((HwDataAdapter)hwDataAdapter).setData(mSelectedGroup);
		}
		else if(hwDataAdapter instanceof ListHwDataAdapter)
		{
			((ListHwDataAdapter)hwDataAdapter).setData(mSelectedGroup);
		}
		mHwRecyclerView.invalidate();
		if (hwDataAdapter.getItemCount() == 0) {
			findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
		}	else {
			findViewById(R.id.layout_empty).setVisibility(View.GONE);
		}
	}

	/**
	 * Editing requires the EDIT bit in the given group's auth mask.
	 */
	private void startEditHardware(Hardware item, HardwareGroup group) {
		if((group.auth & PermissionDef.EDIT) == 0) {
			Snackbar.make(mHwRecyclerView,"您无权限修改该组，请联系分组管理员。", Snackbar.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(MainActivity.this, ActivityEditHardware.class);
		intent.putExtra("id", item.id);
		intent.putExtra("gid", group.gid);
		startActivity(intent);
	}

	@Override
	public void onItemLongClicked(View view, Hardware item, String tag) {
		if(item.type == HardwareType.DIGITAL_VALUE) {
			new AlertDialog.Builder(this).setItems(new String[]{"历史数据", "配置下发", "设置"}, (dialog, which) -> {
				if(which == 0) {
					Intent intent = new Intent(MainActivity.this, item.type == HardwareType.RELAY ? HistoryControlActivity.class : HistoryDataActivity.class);
					intent.putExtra("id", item.id);
					intent.putExtra("gid", mSelectedGroup.gid);
					startActivity(intent);
				} else if(which == 1) {
					// Sending a config needs both a non-empty addr2 and the CONTROL bit in the
					// group's auth mask.
					if(TextUtils.isEmpty(item.addr2)) {
						Snackbar.make(mHwRecyclerView, "未配置下发地址，不支持该操作", Snackbar.LENGTH_SHORT).show();
					} else if((mSelectedGroup.auth & PermissionDef.CONTROL) == 0) {
						Snackbar.make(mHwRecyclerView,"您无权限操作，请联系分组管理员。",Snackbar.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(MainActivity.this, ActivitySetHardwareValue.class);
						intent.putExtra("id", item.id);
						intent.putExtra("gid", mSelectedGroup.gid);
						startActivity(intent);
					}
				} else {
					startEditHardware(item, mSelectedGroup);
				}
				dialog.dismiss();
			}).setTitle(item.name).show();
		} else if(item.type == HardwareType.RELAY) {
			new AlertDialog.Builder(this).setItems(new String[]{"操作历史", "设置"}, (dialog, which) -> {
				if (which == 0) {
					Intent intent = new Intent(MainActivity.this, item.type == HardwareType.RELAY ? HistoryControlActivity.class : HistoryDataActivity.class);
					intent.putExtra("id", item.id);
					intent.putExtra("gid", mSelectedGroup.gid);
					startActivity(intent);
				} else {
					startEditHardware(item, mSelectedGroup);
				}
				dialog.dismiss();
			}).setTitle(item.name).show();
		} else {
			startEditHardware(item, mSelectedGroup);
		}
	}

	@Override
	public void onHardwareMenuClick(Hardware hw, String action) {
		onItemLongClicked( null, hw, action );
	}

	/**
	 * Anchored on the window's decor view, so it can be shown from the camera flow.
	 */
	private void showMsg(String msg) {
		Snackbar.make( getWindow().getDecorView(), msg, Snackbar.LENGTH_SHORT).show();
	}
	/**
	 * Fetches device info for the serial in params[0] away from the main thread. An mErrorCode of
	 * 0 means success. With no network it is set to 120006 before the SDK is called, and an SDK
	 * exception stores the SDK's own code.
	 */
	private class GetCameraInfoTask extends AsyncTask<String, Void, EZDeviceInfo> {

		private int mErrorCode = 0;
		private boolean mHeaderOrFooter;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected EZDeviceInfo doInBackground(String... params) {
			if (!ConnectionDetector.isNetworkAvailable(getApplicationContext())) {
				mErrorCode = 120006;
				return null;
			}
			try {
				return EzvizApplication.getOpenSDK().getDeviceInfo(params[0]);
			} catch (BaseException e) {
				mErrorCode = e.getObject().errorCode;
				return null;
			}
		}

		@Override
		protected void onPostExecute(EZDeviceInfo result) {
			super.onPostExecute(result);
			hideLoading();
			if (mErrorCode != 0) {
				onError(mErrorCode);
			} else {
				// onPostExecute runs on the main thread. The info is stored on the selected
				// device, so a later preview of the same device skips this task.
				mSelectedEzvizDevice.ezDeviceInfo = result;
				startPreview( result );
			}
		}

		/**
		 * A few codes get their own messages; any other code is shown in a generic message with
		 * the code.
		 */
		protected void onError(int errorCode) {
			switch (errorCode) {
				case 110002:
				case 110003:
					showMsg("会话超时，错误代码：" + errorCode);
					break;
				case 110018:
					showMsg("AppKey和AccessToken不匹配");
					break;
				case 120018:
					showMsg("该摄像机已被删除");
					break;
				default:
					showMsg("出错了，错误代码：" + errorCode);
					break;
			}
		}

	}

	/**
	 * A token cached on the group for this appAccount is pushed to the SDK and used directly.
	 * Otherwise the server is asked for the account's token data. If the remaining lifetime is too
	 * short, the flow moves to fetchTokenFromYs with the returned appKey and appSecret.
	 */
	private void checkIpcAccessTokenAndStart(IotDevice device) {
		HardwareGroup group = DataCache.getInstance().getHardwareGroup(device.gid);
		EzvizAccessTokenInfo tokenInfo = group.getEzvizTokenCache(device.appAccount);
		if (tokenInfo == null) {
			showLoading();
			HttpApiInstance.api.getEzvizAccessToken(device.appAccount).observe(this, new Observer<ApiResponse<EzvizAccessTokenInfo>>() {
                @Override
                public void onChanged(ApiResponse<EzvizAccessTokenInfo> response) {
                    hideLoading();
                    if (response == null) {
                        showMsg("服务不可用");
                        return;
                    }
                    if (response.hasNetworkError()) {
                        showMsg("网络异常");
                        return;
                    }
                    if (!response.isHttpSuccessful()) {
                        showMsg("服务不可用");
                        return;
                    }
                    // A result of 2003 is reported on its own, before data is examined.
                    if (response.result == 2003) {
                        showMsg("超时未响应");
                        return;
                    }
                    // No data (the server knows no such account, as for a stream device) ends
                    // here with the server's message.
                    if (response.data == null) {
                        showMsg(TextUtils.isEmpty(response.message) ? "服务不可用" : response.message);
                        return;
                    }
                    // A missing token gives a period of 0, so it goes to the refresh path.
                    // Otherwise a token is refreshed when under an hour remains: expireTime 30
                    // minutes ahead gives 1,800,000, below 3,600,000, so a new one is fetched.
                    long period = (response.data.accessToken != null ? response.data.expireTime - System.currentTimeMillis() : 0);
                    // token missing or expiring within an hour: fetch a fresh one
                    if (period < 1000 * 60 * 60) {
                        fetchTokenFromYs(group, device, response.data.appKey, response.data.appSecret);
                        return;
                    }
                    // Caching on the group lets the next call skip the server.
                    group.updateEzvizTokenCache(device.appAccount, response.data);
                    EzvizApplication.updateSdkToken(response.data.appKey, response.data.accessToken, response.data.expireTime);
                    // Device info is fetched once per device and then reused for later previews.
                    if (device.ezDeviceInfo == null) {
                        new GetCameraInfoTask().execute(device.mac);
                    } else {
                        startPreview(device.ezDeviceInfo);
                    }
                }
            });
		} else {
			EzvizApplication.updateSdkToken(tokenInfo.appKey, tokenInfo.accessToken, tokenInfo.expireTime);
			if (device.ezDeviceInfo == null) {
				new GetCameraInfoTask().execute(device.mac);
			} else {
				startPreview(device.ezDeviceInfo);
			}
		}
	}

	/**
	 * Asks YsOpenApi for a token with the given key and secret. On success it caches the token,
	 * updates the SDK and continues to the preview. It then reports the new token to the app's
	 * server through observeForever, so the report is not dropped when this activity stops; its
	 * result is ignored.
	 */
	private void fetchTokenFromYs(HardwareGroup group, IotDevice device, String appKey, String appSecret) {
		showLoading();
		YsOpenApi.getToken(appKey, appSecret).observe(this, new Observer<ApiResponse<EzvizAccessTokenInfo>>() {
            @Override
            public void onChanged(ApiResponse<EzvizAccessTokenInfo> response) {
                hideLoading();
                String errorMessage = "服务不可用";
                if (response == null) {
                    showMsg(errorMessage);
                    return;
                }
                if (response.hasNetworkError()) {
                    showMsg("网络异常");
                    return;
                }
                if (!response.isHttpSuccessful()) {
                    showMsg(errorMessage);
                    return;
                }
                // A missing token falls back to the server's message when there is one, otherwise
                // to the default text.
                if (response.data == null || response.data.accessToken == null) {
                    if (!TextUtils.isEmpty(response.message)) {
                        errorMessage = response.message;
                    }
                    showMsg(errorMessage);
                    return;
                }
                group.updateEzvizTokenCache(device.appAccount, response.data);
                EzvizApplication.updateSdkToken(response.data.appKey, response.data.accessToken, response.data.expireTime);
                if (device.ezDeviceInfo == null) {
                    new GetCameraInfoTask().execute(device.mac);
                } else {
                    startPreview(device.ezDeviceInfo);
                }
                // inform update token
				HttpApiInstance.api.updateEzvizAccessToken(appKey, response.data.accessToken, response.data.expireTime).observeForever(new Observer<ApiResponse<EmptyDataBean>>() {
                    @Override
                    public void onChanged(ApiResponse<EmptyDataBean> response) {
                    }
                });
            }
        });
	}

	/**
	 * With more than one camera, a chooser is shown; with exactly one, it starts directly; with
	 * none, nothing happens.
	 */
	private void selectEzvizDevice() {
        final List<IotDevice> deviceList = mSelectedGroup.getEzvizDeviceList();
        if (deviceList.size() > 1) {
            String[] nameList = new String[deviceList.size()];
            for (int i=0; i<nameList.length; i++) {
                nameList[i] = deviceList.get(i).name;
            }
            new AlertDialog.Builder(this).setTitle("选择摄像机")
                    .setItems(nameList, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedEzvizDevice = deviceList.get(which);
                            checkIpcAccessTokenAndStart(mSelectedEzvizDevice);
                        }
                    }).show();
        } else if (deviceList.size() == 1) {
            mSelectedEzvizDevice = deviceList.get(0);
            checkIpcAccessTokenAndStart(mSelectedEzvizDevice);
        }
    }

	/**
	 * Uses the device's first camera (index 0) and returns silently if there is none. It clears
	 * the stream client's tokens, logs the outcome and launches the player with both the camera
	 * and device info as extras.
	 */
	private void startPreview( EZDeviceInfo deviceInfo ) {
		EZCameraInfo cameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo, 0);
		if (cameraInfo == null) {
			return;
		}
		if (EZStreamClientManager.create(getApplication().getApplicationContext()).clearTokens() == 0) {
			Log.i("MainActivity", "clearTokens: ok");
		} else {
			Log.e("MainActivity", "clearTokens: fail");
		}

		Intent intent = new Intent(MainActivity.this, EZRealPlayActivity.class);
		intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", cameraInfo);
		intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", deviceInfo);
		startActivity(intent);
	}

	/**
	 * Static, so it is shared by every instance. onCreate sets it and onResume clears it after
	 * starting a reload.
	 */
	public static boolean sRefreshFlag = true;

	/**
	 * Pad in landscape gives 4 columns without the camera and 3 with it; pad in portrait gives 3.
	 * A phone in landscape gives 3 without the camera and 2 with it; a phone in portrait gives 2.
	 * It is read only when a grid layout manager is built.
	 */
	private int getDataGridSpanCount() {
        boolean isPad = MiscUtils.isPad(this);
        int orientation = getResources().getConfiguration().orientation;
        boolean isShowingCamera = ezRealPlayer.isVisible();
        if (isPad) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!isShowingCamera) {
                    return 4;
                } else {
                    return 3;
                }
            } else {
                return 3;
            }
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (isShowingCamera) {
                    return 2;
                } else {
                    return 3;
                }
            } else {
                return 2;
            }
        }
    }
}
