/*
 * Shows the user names carried by the sticky MessageEvent and refreshes them while the screen is
 * visible. onCreate binds the adapter once to userList; each event then clears and refills that
 * same list and notifies the adapter, so the adapter and the handler share one list. Registration
 * runs from onStart to onStop, so events posted while the screen is stopped are missed, and the
 * next start receives the latest sticky event instead.
 */
package com.lanberio.duobeiyunpaasdemo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.lanberio.duobeiyunpaasdemo.adapter.UserListAdapter;
import com.lanberio.duobeiyunpaasdemo.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the users online in the channel, from the sticky MessageEvent.
 */
public class UserListActivity extends BaseActivity {

    /**
     * Handed to UserListAdapter once in onCreate. onMessageEvent clears and refills it instead of
     * reassigning it, so the adapter and the handler always see the same list.
     */
    private List<String> userList = new ArrayList<>();
    private UserListAdapter userListAdapter;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, UserListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        RecyclerView recyclerView = findViewById(R.id.rv_user_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        userListAdapter = new UserListAdapter(userList);
        recyclerView.setAdapter(userListAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sticky event is delivered at once if VideoActivity already posted one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(MessageEvent event) {
        // The event holds VideoActivity's live set, so a copy is shown.
        userList.clear();
        if (event != null && event.userList != null) {
            userList.addAll(new ArrayList<>(event.userList));
        }
        // A null event or a null list still clears the rows and refreshes, which leaves the screen
        // empty.
        userListAdapter.notifyDataSetChanged();
    }
}
