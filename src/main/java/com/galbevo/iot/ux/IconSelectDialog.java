/*
 * Shows a dialog holding a four-column grid of icon images and reports the one the user taps. Each
 * constructor calls initView, which sizes a RecyclerView to a fixed share of the display and sets
 * it as the dialog's content. The adapter binds each entry of RES to a view holder, which stores
 * the resource id as the view's tag and highlights the entry equal to selectedIcon. The shared
 * click handler reads that tag back, stores it in selectedIcon, passes it to the listener if one
 * is set, and dismisses the dialog.
 */
package com.galbevo.iot.ux;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.galbevo.iot.R;

/**
 * This class helps to select icon.
 */

public class IconSelectDialog extends AlertDialog{

    /**
     * Callback that receives the drawable resource id of the tapped icon.
     */
    public interface IconSelectListener {
        void onIconSelect(int res);
    }

    private RecyclerView rv;
    /**
     * Drawable resource ids shown in the grid, in display order; adapter position n shows RES[n],
     * so the grid has RES.length cells.
     */
    private final int[] RES = {
            R.mipmap.anqi, R.mipmap.chuanglian, R.mipmap.co, R.mipmap.co2, R.mipmap.dan, R.mipmap.daqiyali,
            R.mipmap.dengguang, R.mipmap.dengguang1, R.mipmap.dianji, R.mipmap.dianji2, R.mipmap.dianliu,
            R.mipmap.dianliu2, R.mipmap.diannao, R.mipmap.dianshi, R.mipmap.dianshi2, R.mipmap.dianshi3,
            R.mipmap.dianya, R.mipmap.dianya2, R.mipmap.dianyuan2, R.mipmap.dianyuan3, R.mipmap.dianyuan4,
            R.mipmap.ec, R.mipmap.famen, R.mipmap.fenchen, R.mipmap.fengshan, R.mipmap.fengshan1,
            R.mipmap.fengsu, R.mipmap.fengxiang, R.mipmap.guangai, R.mipmap.guangzhao, R.mipmap.jia,
            R.mipmap.jiangyuliang, R.mipmap.jiaohuanji, R.mipmap.jiaquan, R.mipmap.jiejinkaiguan,
            R.mipmap.jinghuaqi, R.mipmap.juanlianmen, R.mipmap.kongtiao, R.mipmap.lin, R.mipmap.ludeng,
            R.mipmap.luyouqi, R.mipmap.moren, R.mipmap.mubu, R.mipmap.oxygen, R.mipmap.ph,
            R.mipmap.pinlv, R.mipmap.pm10, R.mipmap.pm25, R.mipmap.pm251, R.mipmap.power01,
            R.mipmap.rentihongwai, R.mipmap.shebei, R.mipmap.shexiangtou, R.mipmap.shexiangtou2,
            R.mipmap.shexiangtou3, R.mipmap.shexiangtou4, R.mipmap.shexiangtou5, R.mipmap.shidu,
            R.mipmap.shidu1, R.mipmap.shuibeng, R.mipmap.shuibeng1, R.mipmap.shuiya, R.mipmap.so2,
            R.mipmap.so201, R.mipmap.taideng, R.mipmap.tianqi, R.mipmap.touyingyi, R.mipmap.touyingyi1,
            R.mipmap.touyingyi2, R.mipmap.turangyanfen, R.mipmap.wendu, R.mipmap.wendu1, R.mipmap.wushuibeng,
            R.mipmap.xianshiqi, R.mipmap.xiyiji, R.mipmap.xiyiji1, R.mipmap.xiyiji2, R.mipmap.yangan,
            R.mipmap.yangan1, R.mipmap.yangan2, R.mipmap.yewei, R.mipmap.yeweiyi, R.mipmap.youyanji,
            R.mipmap.yuliang, R.mipmap.yuliang1, R.mipmap.zaoyin, R.mipmap.zhuangtai
    };

    /**
     * Optional; when null a tap still records the choice and closes the dialog.
     */
    private IconSelectListener listener;
    /**
     * Resource id highlighted during binding; it is compared against values from RES, so an id not
     * in RES highlights no cell.
     */
    private int selectedIcon;

    public void setListener(IconSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect only for cells bound after the call; cells already on screen keep their
     * background until they are rebound.
     */
    public void setSelectedIcon(int selectedIcon) {
        this.selectedIcon = selectedIcon;
    }

    protected IconSelectDialog(Context context) {
        super(context);
        initView();
    }

    protected IconSelectDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    protected IconSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener listener) {
        super(context, cancelable, listener);
        initView();
    }

    private void initView() {
        rv = new RecyclerView(getContext());
        rv.setLayoutManager(new GridLayoutManager(getContext(), 4, LinearLayoutManager.VERTICAL, false));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // Integer math multiplies before dividing, so a 1080 by 1920 display gives a grid of 810
        // by 1200 pixels.
        int w = point.x * 3 / 4;
        int h = point.y * 5 / 8;
        rv.setLayoutParams(new RecyclerView.LayoutParams(w, h));
        rv.setAdapter(new IconAdapter());
        rv.setBackgroundColor(getContext().getResources().getColor(R.color.colorPrimary));
        setView(rv);
    }

    private class IconAdapter extends RecyclerView.Adapter<IconViewHolder> {


        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon, parent, false);
            return new IconViewHolder(v);
        }

        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            holder.setImageResource(RES[position]);
        }

        @Override
        public int getItemCount() {
            return RES.length;
        }
    }

    /**
     * One listener is shared by every holder; the cast relies on the tag set in setImageResource
     * being an Integer, which unboxes to the resource id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedIcon = (int) v.getTag();
            if (listener != null) {
                listener.onIconSelect(selectedIcon);
            }
            // Dismissal runs after the callback, so the listener is notified while the dialog is
            // still showing.
            dismiss();
        }
    };

    private class IconViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public IconViewHolder(View itemView) {
            super(itemView);
            // Casts the whole inflated item to ImageView, so the root of the item_icon layout must
            // be an ImageView or this throws ClassCastException.
            imageView = (ImageView) itemView;
            itemView.setOnClickListener(onClickListener);
        }

        /**
         * The background is cleared for non-matching ids because a recycled holder may still carry
         * the highlight from an earlier position.
         */
        public void setImageResource(int resource) {
            imageView.setImageResource(resource);
            if (resource == selectedIcon) {
                imageView.setBackgroundResource(R.drawable.bg_name_item);
            } else {
                imageView.setBackground(null);
            }
            imageView.setTag(resource);
        }


    }

}
