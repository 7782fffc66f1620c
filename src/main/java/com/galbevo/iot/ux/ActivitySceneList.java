/*
 * Shows the scenes of one group, named by the "gid" extra, in a vertical list, and opens either a
 * scene or the scene editor from it. Every onResume clears the current list and calls listScene
 * through HttpApiInstance. The LiveData result either replaces dataList and refreshes the adapter
 * and empty view, or opens a blocking dialog that retries or closes the screen. DataListAdapter
 * and ItemViewHolder both read the shared dataList, and each row hands its Scene to ActivityScene
 * as JSON.
 */
package com.galbevo.iot.ux;

import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.galbevo.iot.R;
import com.galbevo.iot.http.ApiResponse;
import com.galbevo.iot.http.HttpApiInstance;
import com.galbevo.iot.model.Scene;
import com.google.gson.Gson;

import java.util.List;

public class ActivitySceneList extends AppCompatActivity {

    DataListAdapter adapter;
    RecyclerView rv;

    /**
     * Null until the first successful load, and it can be null again if a response carries no
     * data; the adapter and checkEmpty both treat null as an empty list.
     */
    private List<Scene> dataList;
    private ProgressDialog progressDialog;
    /**
     * -1 marks a missing extra; onCreate closes the screen for any negative value.
     */
    private int gid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trigger_list);
        rv = findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new DataListAdapter();
        rv.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        gid = getIntent().getIntExtra("gid", -1);
        // finish() does not end onCreate here, but Android then goes straight to onDestroy, so
        // onResume never loads with a bad id.
        if (gid < 0) {
            Toast.makeText(getApplication(), "参数错误", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example back from ActivitySceneEdit, so new
        // scenes appear. loadData is asynchronous, so checkEmpty and the refresh below act on the
        // list it has just cleared and show the empty view until the answer arrives.
        loadData();
        checkEmpty();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private class DataListAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.name_item_layout, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            ((ItemViewHolder) viewHolder).setData(dataList.get(i));
        }

        @Override
        public int getItemCount() {
            return dataList == null ? 0 : dataList.size();
        }
    }

    /**
     * Clearing the old list first keeps stale rows off the screen while the request runs. Each
     * call registers a new observer tied to this activity's lifecycle.
     */
    private void loadData() {
        if (dataList != null) {
            dataList.clear();
        }

        progressDialog.show();
        HttpApiInstance.api.listScene(gid).observe(this, new Observer<ApiResponse<List<Scene>>>() {
            @Override
            public void onChanged(@Nullable ApiResponse<List<Scene>> response) {
                // hide() rather than dismiss() keeps the dialog usable for the next load;
                // onDestroy dismisses it.
                progressDialog.hide();
                if (response == null) {
                    showLoadingError("服务异常");
                } else {
                    if (response.hasNetworkError()) {
                        showLoadingError("网络异常");
                    } else if (!response.isSuccessful()) {
                        showLoadingError("服务异常");
                    } else {
                        // The list object is replaced, not copied into, so the next loadData
                        // clears the very list that came from this response.
                        dataList = response.data;
                        adapter.notifyDataSetChanged();
                        checkEmpty();
                    }
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must choose: cancel closes the activity, and
     * retry runs loadData again with the same gid.
     */
    private void showLoadingError(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("加载失败")
                .setMessage(msg)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadData();
                    }
                })
                .setCancelable(false)
                .show();
    }

    private void checkEmpty() {
        if (dataList == null || dataList.size() == 0) {
            findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_empty).setVisibility(View.GONE);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView tvName;
        private Scene scene;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(this);
        }

        /**
         * The scene is kept for onClick, because the holder is reused and rebound as rows scroll.
         */
        public void setData(Scene scene) {
            this.scene = scene;
            tvName.setText(scene.name);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ActivityScene.class);
            // The Scene reaches ActivityScene as a Gson JSON string under "scene".
            intent.putExtra("scene", new Gson().toJson(scene));
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scene_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new) {
            Intent intent = new Intent(this, ActivitySceneEdit.class);
            intent.putExtra("gid", gid);
            startActivity(intent);
        }

        // True is returned for every item, so no selection is passed on to the superclass.
        return true;
    }
}
