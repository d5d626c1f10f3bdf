/*
 * Loads the member's rooms through ApiClient, using the stored member id and decoded payload, and
 * wraps the reply body in ApiResponse. From that reply it fills two adapters: RoomAdapter for the
 * vertical room list and HeadAdapter for the horizontal strip of faces. The first load runs from
 * onViewCreated; later loads come from refresh(), and a reply that arrives after the view has gone
 * is dropped. Tapping a room packs its fields into extras and opens HLChatRoomActivityV2. Failures
 * go to a shared API error dialog, shown at most once at a time.
 */
package com.cysavo.smeeth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.TimeAgoFormatter;
import com.cysavo.smeeth.ui.activity.HLChatRoomActivityV2;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;
import java.util.List;

import api.model.ApiResponse;

/**
 * Tab 1 of the main screen: the member's chat rooms (fetchRoomList, parsed by ApiResponse). The
 * host is told when the strip of heads above the list (SG_list) becomes empty or not (it drives
 * the tab's dot), and when "add friends" is chosen on an empty list (it pages to the explore
 * tab). The host calls refresh() when the tab is selected, at start and when the chat server
 * reports a change to the room list.
 */
public class ChatRoomListFragment extends BaseFragment {

    /**
     * Called after every successful load with the strip's state, even when that state has not
     * changed since the last load.
     */
    public interface HeadListListener {
        void onHeadEmpty();

        void onHeadNotEmpty();
    }

    public interface AddFriendsListener {
        void onAddFriendsClick();
    }

    /**
     * Both listeners may be null; each call site checks before using them, so setting them is
     * optional.
     */
    private HeadListListener headListener;
    private AddFriendsListener addFriendsListener;

    private RecyclerView headList;
    private LinearLayout emptyView;
    /**
     * The adapters belong to the fragment, not the view, so a recreated view reattaches them with
     * their old rows until the next load replaces them.
     */
    private final RoomAdapter roomAdapter = new RoomAdapter();
    private final HeadAdapter headAdapter = new HeadAdapter();

    public void setHeadListener(HeadListListener headListener) {
        this.headListener = headListener;
    }

    public void setAddFriendsListener(AddFriendsListener addFriendsListener) {
        this.addFriendsListener = addFriendsListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_room_list, container, false);
        RecyclerView roomList = view.findViewById(R.id.rvFcrl_ChatRoomList);
        roomList.setLayoutManager(new LinearLayoutManager(getContext()));
        roomList.setAdapter(roomAdapter);
        headList = view.findViewById(R.id.rvFcrl_HeadList);
        headList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        headList.setAdapter(headAdapter);
        emptyView = view.findViewById(R.id.llFcrl_Empty);
        view.findViewById(R.id.tvFcrl_AddFriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addFriendsListener != null) {
                    addFriendsListener.onAddFriendsClick();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load always starts here, once headList and emptyView are set, since showRooms
        // uses both.
        loadRooms();
    }

    /** Before the view exists (the host's start-up call) the first load waits for onViewCreated. */
    @Override
    public void refresh() {
        // After the view is destroyed, getView is null again, so refresh does nothing then too.
        if (getView() != null) {
            loadRooms();
        }
    }

    private void loadRooms() {
        // Loads in flight are neither cancelled nor ordered; each reply calls showRooms, and the
        // one that arrives last decides what is shown.
        ApiClient.getInstance().fetchRoomList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(),
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                        // The callback can arrive after onDestroyView; this check makes a reply
                        // for a view that is gone change nothing.
                        if (getView() != null) {
                            showRooms(new ApiResponse(body));
                        }
                    }

                    @Override
                    public void onError(String code, String msg) {
                        // An error leaves both lists as they were, so the previous rooms stay on
                        // screen.
                        showApiError(code, msg);
                    }
                });
    }

    private void showRooms(ApiResponse reply) {
        // ApiResponse leaves the room list null when count is 0.
        List<ApiResponse.ChatMessage> rooms = reply.getChatMessages();
        // Substituting an empty list keeps null out of setRooms and lets the empty view appear.
        roomAdapter.setRooms(rooms == null ? new ArrayList<ApiResponse.ChatMessage>() : rooms);
        // Decided from the adapter count after the copy: 0 rooms shows the empty view, and 3 rooms
        // hides it.
        emptyView.setVisibility(roomAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        List<ApiResponse.GroupMember> heads = reply.getGroupMembers();
        headAdapter.setHeads(heads == null ? new ArrayList<ApiResponse.GroupMember>() : heads);
        boolean noHeads = headAdapter.getItemCount() == 0;
        // GONE rather than INVISIBLE, so an empty strip takes up no space above the list.
        headList.setVisibility(noHeads ? View.GONE : View.VISIBLE);
        if (headListener != null) {
            if (noHeads) {
                headListener.onHeadEmpty();
            } else {
                headListener.onHeadNotEmpty();
            }
        }
    }

    private void openRoom(ApiResponse.ChatMessage room) {
        Bundle bundle = new Bundle();
        // The opened activity receives these six reply strings under exactly these keys, passed as
        // they come without checks.
        bundle.putString("msgCoin", room.getMsgCoin());
        bundle.putString("m_r_id", room.getTalkId());
        bundle.putString("faceURL", room.getFaceUrl());
        bundle.putString("nickName", room.getNickname());
        bundle.putString("my_inothblacklist", room.getMyBlockedOther());
        bundle.putString("oth_inmyblacklist", room.getOtherBlockedMe());
        Intent intent = new Intent(getActivity(), HLChatRoomActivityV2.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showApiError(String code, String msg) {
        // isAdded keeps the dialog from being shown through a fragment manager that is gone. The
        // isShowing check stops a second error from opening another dialog over the first.
        if (!isAdded() || ApiErrorDialogFragment.getInstance().isShowing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("api_error_number", code);
        bundle.putString("api_error_msg", msg);
        ApiErrorDialogFragment.newInstance(bundle).show(getParentFragmentManager(), "hlApiErrorDialogFragment");
    }

    /**
     * An inner, non-static class so that a row click can call the fragment's openRoom.
     */
    private class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.RoomHolder> {

        private final List<ApiResponse.ChatMessage> rooms = new ArrayList<>();
        /**
         * One formatter is shared by every row's send-time text.
         */
        private final TimeAgoFormatter timeFormatter = new TimeAgoFormatter();

        /**
         * Copies into its own list, so later changes to the caller's list do not reach the
         * adapter.
         */
        void setRooms(List<ApiResponse.ChatMessage> list) {
            rooms.clear();
            rooms.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public RoomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RoomHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_chatroom_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RoomHolder holder, int position) {
            final ApiResponse.ChatMessage room = rooms.get(position);
            // Glide is bound to the row view, so a recycled row's earlier image load is replaced
            // by this one.
            Glide.with(holder.itemView)
                    .load(room.getFaceUrl())
                    .placeholder(R.drawable.downloading_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.face);
            holder.nickname.setText(room.getNickname());
            holder.message.setText(room.getMessage());
            holder.time.setText(timeFormatter.formatRelativeTime(room.getSendTime()));
            String unread = room.getUnreadCount();
            // The unread count is a string: null, empty or "0" hide the badge, while "3" shows it.
            // INVISIBLE keeps the badge's space so the row does not shift.
            boolean hasUnread = unread != null && !unread.isEmpty() && !"0".equals(unread);
            holder.unread.setText(hasUnread ? unread : "");
            holder.unread.setVisibility(hasUnread ? View.VISIBLE : View.INVISIBLE);
            // A new click listener on each bind captures this row's room, so a recycled row opens
            // the room it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRoom(room);
                }
            });
        }

        @Override
        public int getItemCount() {
            return rooms.size();
        }

        class RoomHolder extends RecyclerView.ViewHolder {
            final ImageView face;
            final TextView nickname;
            final TextView message;
            final TextView time;
            final TextView unread;

            RoomHolder(View itemView) {
                super(itemView);
                face = itemView.findViewById(R.id.iv_chatroom_list_item_face);
                nickname = itemView.findViewById(R.id.tv_chatroom_list_item_nickname);
                message = itemView.findViewById(R.id.tv_chatroom_list_item_message);
                time = itemView.findViewById(R.id.tv_chatroom_list_item_time);
                unread = itemView.findViewById(R.id.tv_chatroom_list_item_unread);
            }
        }
    }

    /**
     * Static, since it needs nothing from the fragment.
     */
    private static class HeadAdapter extends RecyclerView.Adapter<HeadAdapter.HeadHolder> {

        private final List<ApiResponse.GroupMember> heads = new ArrayList<>();

        void setHeads(List<ApiResponse.GroupMember> list) {
            heads.clear();
            heads.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public HeadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HeadHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recyclerview_chatroom_head, parent, false));
        }

        @Override
        public void onBindViewHolder(HeadHolder holder, int position) {
            Glide.with(holder.itemView)
                    .load(heads.get(position).getFaceUrl())
                    .placeholder(R.drawable.downloading_circle)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.face);
        }

        @Override
        public int getItemCount() {
            return heads.size();
        }

        static class HeadHolder extends RecyclerView.ViewHolder {
            final ImageView face;

            HeadHolder(View itemView) {
                super(itemView);
                // The head item layout's root is itself the image, so it is cast directly; any
                // other root type would throw ClassCastException here.
                face = (ImageView) itemView;
            }
        }
    }
}
