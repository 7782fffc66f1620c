/*
 * Binds a list of scenes to rows built from a shared name layout. setData swaps in the list and
 * redraws every row. Each view holder remembers the scene it last bound, so a row tap can report
 * that scene to the listener set with setListener.
 */
package com.galbevo.iot.ux;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galbevo.iot.R;
import com.galbevo.iot.model.Scene;

import java.util.List;

/**
 * The scenes of the home screen's scene tab, one row per scene showing its name; a tap hands the
 * scene to the listener.
 */
public class SceneListAdapter extends RecyclerView.Adapter<SceneListAdapter.SceneViewHolder> {

    public interface OnSceneClickListener {
        void onSceneClick(Scene scene);
    }

    private List<Scene> mSceneList;
    private OnSceneClickListener mListener;

    public SceneListAdapter() {
    }

    public void setListener(OnSceneClickListener listener) {
        mListener = listener;
    }

    /**
     * null shows no rows.
     */
    public void setData(List<Scene> sceneList) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list must be
        // followed by another notify call to show.
        mSceneList = sceneList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SceneViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_item_layout, parent, false);
        return new SceneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SceneViewHolder holder, int position) {
        holder.bind(mSceneList.get(position));
    }

    @Override
    public int getItemCount() {
        return mSceneList == null ? 0 : mSceneList.size();
    }

    class SceneViewHolder extends RecyclerView.ViewHolder {
        private final TextView mName;
        private Scene mScene;

        SceneViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            itemView.setOnClickListener(v -> {
                // Both checks drop taps that come before a listener is set or before the holder is
                // first bound.
                if (mListener != null && mScene != null) {
                    mListener.onSceneClick(mScene);
                }
            });
        }

        void bind(Scene scene) {
            mScene = scene;
            mName.setText(scene.name);
        }
    }
}
