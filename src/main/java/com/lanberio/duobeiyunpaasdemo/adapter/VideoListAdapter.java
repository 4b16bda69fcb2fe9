/*
 * Keeps its own list of the VideoBean objects whose isBig is false and shows each one as a
 * thumbnail that holds the bean's SurfaceView, loading spinner and mic icon. setDataSource
 * rebuilds the list from the caller's map; notifiInsertItme and notifiRemoveItem change one bean
 * at a time and send per-item change notices. Binding moves the bean's own view objects into the
 * cell, so the same views travel between this strip and wherever else the caller shows them. A tap
 * reports the bean through VideoViewChangeListener.
 */
package com.lanberio.duobeiyunpaasdemo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.lanberio.duobeiyunpaasdemo.R;
import com.lanberio.duobeiyunpaasdemo.adapter.listener.VideoViewChangeListener;
import com.lanberio.duobeiyunpaasdemo.bean.VideoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Thumbnail strip of the remote users that are not shown big.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private List<VideoBean> videoBeans = new ArrayList<>();
    private VideoViewChangeListener listener;

    /**
     * Only references to the beans are kept. Later changes to the map are not seen until
     * setDataSource is called.
     */
    public VideoListAdapter(HashMap<String, VideoBean> videoBeanHashMap) {
        fillList(videoBeanHashMap);
    }

    /**
     * Rebuilds the list from the map's beans that are not shown big.
     */
    public void setDataSource(HashMap<String, VideoBean> videoBeanHashMap) {
        fillList(videoBeanHashMap);
        notifyDataSetChanged();
    }

    private void fillList(HashMap<String, VideoBean> videoBeanHashMap) {
        videoBeans.clear();
        // HashMap iteration order is unspecified, so the thumbnails may come out in a different
        // order after a rebuild.
        for (VideoBean videoBean : videoBeanHashMap.values()) {
            if (!videoBean.isBig) {
                videoBeans.add(videoBean);
            }
        }
    }

    /**
     * Appends at the end. Null, or a bean already in the list (compared with equals), is ignored,
     * so repeated inserts never create duplicate rows. isBig is not checked here.
     */
    public void notifiInsertItme(VideoBean videoBean) {
        if (videoBean == null || videoBeans.contains(videoBean)) {
            return;
        }
        videoBeans.add(videoBean);
        notifyItemInserted(videoBeans.size() - 1);
    }

    /**
     * A bean that is not in the list is ignored. Otherwise every later row moves up by one; for
     * example, removing index 1 of 3 moves the old index 2 to index 1.
     */
    public void notifiRemoveItem(VideoBean videoBean) {
        int index = videoBeans.indexOf(videoBean);
        if (index < 0) {
            return;
        }
        videoBeans.remove(index);
        notifyItemRemoved(index);
    }

    public void setVideoViewChangeListener(VideoViewChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.video_list_item_layout, viewGroup, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final VideoViewHolder holder, int i) {
        final VideoBean videoBean = videoBeans.get(i);
        // A recycled cell may still hold another bean's views, so the container is emptied before
        // this bean's views are added.
        holder.container.removeAllViews();
        // A view can only have one parent, so each one leaves its old container first.
        if (videoBean.surfaceView != null) {
            detach(videoBean.surfaceView);
            holder.container.addView(videoBean.surfaceView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (videoBean.load != null) {
            detach(videoBean.load);
            holder.container.addView(videoBean.load, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        if (videoBean.micView != null) {
            detach(videoBean.micView);
            holder.container.addView(videoBean.micView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemChange(videoBean);
                }
            }
        });
    }

    /**
     * Only a ViewGroup parent can give the view up; a view with no parent is left as it is.
     */
    private void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    @Override
    public int getItemCount() {
        return videoBeans.size();
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout container;

        public VideoViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.fl_video_item);
        }
    }
}
