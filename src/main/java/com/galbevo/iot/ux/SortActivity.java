/*
 * Shows the devices of one hardware group and lets a signed-in user reorder them by long-press
 * dragging, then sends the new order to the server. onCreate checks the session and the "gid"
 * extra, looks the group up in DataCache, copies its list into mHwList, and picks a two-column or
 * one-column adapter from the display-style setting. bindMoveSort attaches an ItemTouchHelper
 * whose drags reorder mGroup.hardwareList in place. The save menu item and the back key both call
 * hasChanged, which compares that list with the copy. saveOrder posts the ids and finishes only on
 * success, while declining to save puts the copy back into the group.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.data.AppSettings;
import com.galbevo.iot.data.DataCache;
import com.galbevo.iot.data.UserSession;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.EmptyDataBean;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Hardware;
import com.galbevo.iot.model.HardwareGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortActivity extends BaseCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnItemLongClickListener, ListHwDataAdapter.UxActionListener {
    /**
     * Holds either a HwDataAdapter or a ListHwDataAdapter, so code that needs a type-specific call
     * such as setData must check with instanceof and cast first.
     */
    private RecyclerView.Adapter hwDataAdapter;
    private HardwareGroup mGroup;
    /**
     * Copy taken before any drag; hasChanged compares against it element by element, and declining
     * to save assigns it back to the group.
     */
    private List<Hardware> mHwList;
    private RecyclerView mHwRecyclerView;
    private ProgressDialog progressDialog, loadingDialog;
    /**
     * hasChange is rewritten by every hasChanged call and only caches its last answer.
     */
    private boolean hasChange, hasSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is checked before setContentView, so a signed-out user is sent to login and
        // the return skips every view lookup below.
        if(!UserSession.getInstance().isSignin()){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // -1 is the default for a missing extra, and any negative id is rejected the same way.
        int gid = getIntent().getIntExtra("gid", -1);
        if(gid < 0){
            finish();
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            return;
        }

        // Drags below reorder the hardwareList of whatever object this returns, not a private copy
        // made here.
        mGroup = DataCache.getInstance().getHardwareGroup(gid);
        if(mGroup == null){
            finish();
            Toast.makeText(this, "分组数据不存在，请刷新后重试！", Toast.LENGTH_SHORT).show();
            return;
        }

        // An empty group is rejected, so there is always at least one row to drag and hasChanged
        // has elements to compare.
        if(mGroup.hardwareList == null || mGroup.hardwareList.size() == 0){
            finish();
            Toast.makeText(this, "该分组无数据，请刷新后重试！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Keep the original order so changes can be detected and reverted
        mHwList = new ArrayList<>(mGroup.hardwareList);
        setContentView(R.layout.activity_sort);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍等...");
        progressDialog.setCancelable(false);
        mHwRecyclerView = findViewById(R.id.hwRecyclerView);
        // Both branches use GridLayoutManager, two columns or one, so getMovementFlags allows all
        // four drag directions even in the one-column list.
        if(AppSettings.getHardwareDisplayStyle() == AppSettings.HARDWARE_DISPLAY_STYLE_GRID){
            mHwRecyclerView.setLayoutManager(new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false));
            HwDataAdapter adapter = new HwDataAdapter();
            // In grid mode, long clicks go to onItemLongClicked through this activity, while the
            // list adapter reports menu actions through UxActionListener instead.
            adapter.setEditEnabled(false);
            adapter.setData(mGroup);
            adapter.setOnLongClickListener(this);
            hwDataAdapter = adapter;
        }else {
            mHwRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
            ListHwDataAdapter adapter = new ListHwDataAdapter();
            adapter.setData(mGroup);
            adapter.setUxActionListener(this);
            hwDataAdapter = adapter;
        }

        mHwRecyclerView.setAdapter(hwDataAdapter);
        // Runs after setAdapter because the drag callback reads hwDataAdapter and mGroup when it
        // fires.
        bindMoveSort();
        showMsg("请长按拖动进行排序");
    }

    private void bindMoveSort(){
        ItemTouchHelper.Callback moveDragCallback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                final int dragFlags;
                if(layoutManager instanceof GridLayoutManager){
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }else {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                }
                final int swipeFlags = 0;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Moving an item is done as a chain of neighbour swaps, which rotates the range
                // instead of swapping two items. For example, from 1 to 4 it swaps (1,2), (2,3),
                // (3,4): the dragged item lands at 4 and items 2 to 4 shift up by one, which is
                // what notifyItemMoved animates.
                final int fromPosition = source.getAdapterPosition();
                final int toPosition = target.getAdapterPosition();
                if (fromPosition == toPosition) {
                    return true;
                } else if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mGroup.hardwareList, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mGroup.hardwareList, i, i - 1);
                    }
                }
                hwDataAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {}

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // On release, ItemTouchHelper reports ACTION_STATE_IDLE with a null holder, so the
                // check also keeps setAlpha off a null view; clearView restores full opacity.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setAlpha(0.7f);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // After the drop, the full rebind makes every visible row reflect its new
                // position, not just the two rows notifyItemMoved touched.
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setAlpha(1.0f);
                if(hwDataAdapter != null){
                    hwDataAdapter.notifyDataSetChanged();
                }
            }
        };

        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(moveDragCallback);
        mItemTouchHelper.attachToRecyclerView(mHwRecyclerView);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }

    /**
     * If the declined-save path has already put the copy back into the group, this returns false
     * at once. Otherwise it compares references from the last index down. The sizes match because
     * onMove only swaps. For example, copy [A,B,C] and live [A,C,B] differ at index 2, so the
     * result is true.
     */
    private boolean hasChanged(){
        hasChange = false;
        if(mHwList == mGroup.hardwareList){
            return false;
        }
        for(int i = mHwList.size() - 1; i >= 0; i--){
            if(mHwList.get(i) != mGroup.hardwareList.get(i)){
                return (hasChange = true);
            }
        }
        return hasChange;
    }

    private void saveOrder(){
        // Ids are collected in the order the user left the list in.
        List<Integer> hwIds = new ArrayList<>(mGroup.hardwareList.size());
        for(Hardware hw : mGroup.hardwareList){
            hwIds.add(hw.id);
        }
        showLoading();
        // The result is observed with this activity as lifecycle owner. Only success finishes the
        // screen; a network error, a server message or a null response shows a Snackbar and leaves
        // the reordered list in place so the user can save again.
        HttpApiInstance.api.sortHardware(mGroup.gid, hwIds).observe(this, new Observer<ApiResponse<EmptyDataBean>>() {
            @Override
            public void onChanged(ApiResponse<EmptyDataBean> response) {
                hideLoading();
                if(response != null){
                    if(response.hasNetworkError()){
                        showMsg("网络异常");
                    }else if(response.isSuccessful()){
                        finish();
                    }else {
                        showMsg(response.message);
                    }
                }else {
                    showMsg("服务异常");
                }
            }
        });
    }

    /**
     * The dialog is created lazily and reused. It cannot be cancelled, so the user cannot act
     * while the save request is pending.
     */
    private void showLoading(){
        if(loadingDialog == null){
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("请稍后...");
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void hideLoading(){
        if(loadingDialog != null){
            // hide keeps the dialog for reuse; onDestroy dismisses it.
            loadingDialog.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session is checked again on every return to the screen, not only at creation.
        if(!UserSession.getInstance().isSignin()){
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        if(hwDataAdapter.getItemCount() == 0){
            findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
        hwDataAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only this one item is added, and onOptionsItemSelected handles any item as save without
        // checking which one was tapped.
        menu.add("保存").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no change, the screen closes without a network call.
        if(hasChanged()){
            saveOrder();
        }else {
            finish();
        }
        return true;
    }

    @Override
    public void onItemLongClicked(View view, Hardware hardware, String tag) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Showing dialogs are dismissed so their windows do not outlive the destroyed activity.
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // With changes, back asks whether to save. Save calls saveOrder, which finishes only on
        // success. "Don't save" puts the copy back as the group's list, so the cached group
        // returns to its original order, then finishes. Without changes, back behaves normally.
        if(hasChanged() && !hasSaved){
            new AlertDialog.Builder(this)
                    .setMessage("已修改排序，是否保存？")
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveOrder();
                        }
                    }).setNegativeButton("不保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mGroup.hardwareList = mHwList;
                    finish();
                }
            }).show();
        }else {
            super.onBackPressed();
        }
    }

    private void bindAdapter(){
        // Points whichever adapter type is in use at mGroup, then toggles the empty-state layout
        // from the adapter's item count.
        if(hwDataAdapter instanceof HwDataAdapter){
            ((HwDataAdapter)hwDataAdapter).setData(mGroup);
        }else if(hwDataAdapter instanceof ListHwDataAdapter){
            ((ListHwDataAdapter)hwDataAdapter).setData(mGroup);
        }
        mHwRecyclerView.invalidate();
        if(hwDataAdapter.getItemCount() == 0){
            findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
    }

    @Override
    public void onHardwareMenuClick(Hardware item, String action) {
        // Forwards list-adapter menu actions to the same handler grid long clicks use, with no
        // view and the action as tag.
        onItemLongClicked(null, item, action);
    }

    private void showMsg(String message){
        // Anchored on the decor view, so it needs no particular layout container.
        Snackbar.make(getWindow().getDecorView(), message, Snackbar.LENGTH_SHORT).show();
    }
}
