/*
 * Row click handler that keeps the adapter and the row position captured at bind time and, on
 * click, sends a report request with code "bd" for that row's id, handing the reply to
 * DeleteCallback.
 */
package com.cysavo.smeeth.ui;

import android.view.View;

import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;

class LockDeleteClickListener implements View.OnClickListener {
    final LockListDialogFragment.LockListAdapter adapter;
    final int position;
    LockDeleteClickListener(LockListDialogFragment.LockListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
    @Override
    public void onClick(View v) {
        ApiClient.getInstance().reportComment(SessionStore.getMemberId(), adapter.ids.get(position), SessionStore.getDecodedPayload(), "bd", new DeleteCallback(this));
    }
}
