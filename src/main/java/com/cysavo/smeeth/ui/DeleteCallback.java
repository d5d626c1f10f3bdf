/*
 * Completes a row delete in the block list: on success it removes that row's entry from every
 * parallel list and updates the RecyclerView; on error it shows the API error dialog.
 */
package com.cysavo.smeeth.ui;

import com.cysavo.smeeth.logic.ApiClient;

class DeleteCallback implements ApiClient.ResponseCallback {
    final LockDeleteClickListener listener;
    DeleteCallback(LockDeleteClickListener listener) {
        this.listener = listener;

    }
    @Override
    public void onSuccess2(String responseData) {
        listener.adapter.ids.remove(listener.position);
        listener.adapter.fragment.nicknames.remove(listener.position);
        listener.adapter.fragment.faceUrls.remove(listener.position);
        listener.adapter.fragment.introductions.remove(listener.position);
        listener.adapter.notifyItemRemoved(listener.position);
        // Rebinding from the removed position onward gives later rows click listeners holding
        // their shifted positions.
        listener.adapter.notifyItemRangeChanged(listener.position, listener.adapter.getItemCount());
    }

    @Override
    public void onError(String errorCode, String errorMessage) {
        listener.adapter.showApiError(errorCode, errorMessage);
    }
}
