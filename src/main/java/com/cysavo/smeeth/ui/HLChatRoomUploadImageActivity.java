/*
 * Opens the system content picker for an image as soon as the screen starts, resolves the chosen
 * item to a file path, and uploads it into a chat room at no charge. Control runs onCreate, then
 * the picker, then onActivityResult, then upload, whose callback builds a message from the server
 * reply and posts a toast and finish to the main thread. The screen closes itself on a cancelled
 * pick, an unresolved path, or once the uploader answers.
 */
package com.cysavo.smeeth.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ChatroomUploader;
import com.cysavo.smeeth.logic.MediaPathResolver;
import com.cysavo.smeeth.logic.SessionStore;

/**
 * The older screens' "send a picture to the publisher": picks an image from the gallery and sends
 * it free (price "0") into chat room m_r_id for post dy_id, then tells the answer and closes.
 * Extras: m_r_id, dy_id.
 */
public class HLChatRoomUploadImageActivity extends AppCompatActivity {

    static final int REQUEST_PICK_IMAGE = 1;

    private String roomId;
    private String dyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomId = getIntent().getStringExtra("m_r_id");
        dyId = getIntent().getStringExtra("dy_id");
        // Only on a fresh start: after recreation the first picker's result still arrives, so
        // launching again would open a second picker.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(Intent.createChooser(pick, getString(R.string.area14b_pick_image)),
                    REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) return;
        // A cancelled pick, missing data, or a uri that MediaPathResolver cannot turn into a path
        // all give null here, and the screen just closes.
        String path = resultCode == RESULT_OK && data != null && data.getData() != null
                ? MediaPathResolver.resolve(this, data.getData()) : null;
        if (path == null) {
            finish();
            return;
        }
        upload(path);
    }

    private void upload(final String path) {
        // Uploader callbacks may arrive on the worker thread below, so the toast and finish are
        // posted to the main looper.
        final Handler main = new Handler(Looper.getMainLooper());
        final ChatroomUploader uploader = new ChatroomUploader();
        uploader.setCallback(new ChatroomUploader.ChatroomUploadCallback() {
            @Override
            public void onSuccess(String json) {
                answer(json);
            }

            @Override
            public void onFailure(String json) {
                answer(json);
            }

            private void answer(String json) {
                final String message = PublishFragment.replyMessage(getApplicationContext(), json);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Title "", type "2" (image) and price "0" make this a free picture into roomId
                // for post dyId; either extra is null if the intent lacked it.
                uploader.upload(path, SessionStore.getDecodedPayload(), SessionStore.getMemberId(),
                        "", "2", "0", roomId, dyId);
            }
        }).start();
    }
}
