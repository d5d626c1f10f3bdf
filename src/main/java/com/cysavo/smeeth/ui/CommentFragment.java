/*
 * Shows a poster panel whose follow button switches the follow state for the poster id from
 * argument "m_s_id" through ApiClient, and whose close button removes the fragment. The local
 * followStatus is the only shared state: the follow click reads it to pick the next value, the
 * success callback writes it, and the close click hands it to the listener.
 */
package com.cysavo.smeeth.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.UserSession;

/**
 * The poster panel the older post pagers lay over the page (tag "comment") for the poster in
 * argument "m_s_id": follow or unfollow the poster, then close. The new follow state ("1"/"0")
 * goes to the listener.
 */
public class CommentFragment extends Fragment {

    /** Both pagers' spellings; onResult / onCommentChanged get the new state, onCancel the last. */
    public interface CommentListener {
        default void onResult(String followStatus) {}
        default void onCancel(String followStatus) {}
        default void onCommentChanged(String mSId) {}
        default void onCommentSent(String mSId) {}
    }

    private CommentListener listener;
    /**
     * Starts at "0" (not followed) and is never loaded from the server, so the first tap always
     * sends a follow.
     */
    private String followStatus = "0";

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the same field as setListener, so whichever of the two runs last wins.
     */
    public void setCommentListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment_panel, container, false);
        final String mSId = getArguments() != null ? getArguments().getString("m_s_id", "") : "";
        final TextView followButton = view.findViewById(R.id.tv_comment_panel_follow);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: followStatus "0" gives next "1" and action "fa"; after that succeeds,
                // the next tap gives "0" and "fd". State and button text change only in onSuccess,
                // so a failed call leaves both as they were.
                final String next = "1".equals(followStatus) ? "0" : "1";
                ApiClient.getInstance().followUser(UserSession.getUserId(), UserSession.getToken(), "1".equals(next) ? "fa" : "fd", mSId, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        followStatus = next;
                        followButton.setText("1".equals(next) ? R.string.comment_panel_unfollow : R.string.follow);
                        if (listener != null) {
                            listener.onResult(next);
                            listener.onCommentChanged(mSId);
                        }
                    }

                    @Override
                    public void onFailure(String message, String code) {
                    }
                });
            }
        });
        view.findViewById(R.id.tv_comment_panel_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(followStatus);
                }
                // Removes itself through the parent's fragment manager after the listener has
                // already received the final state.
                getParentFragmentManager().beginTransaction().remove(CommentFragment.this).commit();
            }
        });
        return view;
    }
}
