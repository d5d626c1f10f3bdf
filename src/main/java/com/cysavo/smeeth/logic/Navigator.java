package com.cysavo.smeeth.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.cysavo.smeeth.ui.HLWebViewDialogActivity;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;

/**
 * Where an ad tap leads, by the ad's fields, as the pay store handles its own ads: template 11
 * opens the link in the in-app web page and 12 in Chrome; function 1 opens the member named by
 * fun_data (not oneself), function 2 the link in the in-app web page.
 */
public class Navigator {

    private final Activity activity;

    public Navigator(Activity activity) {
        this.activity = activity;
    }

    /**
     * Other templates (such as 10) do nothing.
     */
    public void openLink(int type, String link) {
        switch (type) {
            case 11:
                openWebPage(link);
                break;
            case 12:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                intent.setPackage("com.android.chrome");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.logError("openLink : " + e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the ad's function with its fun_data; other functions do nothing. The type is the
     * template the caller has already dispatched on.
     */
    public void openCommentAction(int type, String link, int function, String funData) {
        switch (function) {
            case 1:
                if (funData != null && !funData.equals(SessionStore.getMemberId())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("m_s_id", funData);
                    bundle.putString("tag_name", "");
                    AboutItDialogFragment aboutItDialogFragment = new AboutItDialogFragment();
                    aboutItDialogFragment.setArguments(bundle);
                    aboutItDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(),
                            "HLAboutItDialogFragmentV2");
                }
                break;
            case 2:
                openWebPage(link);
                break;
            default:
                break;
        }
    }

    private void openWebPage(String link) {
        Intent intent = new Intent(activity, HLWebViewDialogActivity.class);
        intent.putExtra("link", link);
        activity.startActivity(intent);
    }
}
