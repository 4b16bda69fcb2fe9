/*
 * Shows a list of user strings in a RecyclerView, one row per entry. Each row is inflated from
 * user_list_adapter_layout and displays its string in tv_name.
 */
package com.lanberio.duobeiyunpaasdemo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.R;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.OnLineViewHolder> {
    /**
     * The constructor replaces this with the caller's list itself rather than a copy.
     */
    List<String> userList = new ArrayList<>();

    public UserListAdapter(List<String> userList) {
        this.userList = userList;
    }

    @Override
    public OnLineViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_list_adapter_layout, viewGroup, false);
        return new OnLineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OnLineViewHolder userViewHolder, int i) {
        // Concatenating with an empty string turns a null entry into the text "null" instead of
        // passing null to setText.
        userViewHolder.tv_name.setText("" + userList.get(i));
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    public class OnLineViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public OnLineViewHolder(View view) {
            super(view);
            tv_name = view.findViewById(R.id.tv_name);
        }
    }
}
