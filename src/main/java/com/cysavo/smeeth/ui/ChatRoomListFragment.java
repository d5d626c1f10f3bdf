package com.cysavo.smeeth.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.BaseFragment;

/**
 * Tab 1 of the main screen: the member's chat rooms. The host is told when the strip of heads
 * above the list becomes empty or not (it drives the tab's dot), and when "add friends" is
 * chosen (it pages to the explore tab). The host calls refresh() when the tab is selected and
 * when the chat server reports a change to the room list.
 *
 * The source of the room list is not settled yet (no endpoint in ApiClient carries it), so for
 * now the list stays empty.
 */
public class ChatRoomListFragment extends BaseFragment {

    public interface HeadListListener {
        void onHeadEmpty();

        void onHeadNotEmpty();
    }

    public interface AddFriendsListener {
        void onAddFriendsClick();
    }

    private HeadListListener headListener;
    private AddFriendsListener addFriendsListener;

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
        return view;
    }
}
