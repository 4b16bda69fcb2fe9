/*
 * Binds a list of ChatMessage objects owned by the caller to a RecyclerView, one text row per
 * item, with each row's text built by getText(). The list is held by reference, so the owner
 * changes it and then calls a notify method; item count and rows are read from it at bind time.
 */
package com.lanberio.duobeiyunpaasdemo.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanberio.duobeiyunpaasdemo.ChatMessage;
import com.lanberio.duobeiyunpaasdemo.R;

import java.util.List;

/**
 * Shows the caller's message list, one line per message.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    private List<ChatMessage> messageList;

    /**
     * The list must not be null, because getItemCount calls size() on it.
     */
    public ChatAdapter(List<ChatMessage> messageList) {
        this.messageList = messageList;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_item_layout, viewGroup, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int i) {
        holder.tv_message.setText(messageList.get(i).getText());
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_message;

        public ChatViewHolder(View view) {
            super(view);
            tv_message = view.findViewById(R.id.tv_chat_message);
        }
    }
}
