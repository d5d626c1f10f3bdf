/*
 * Shows system messages from DeviceInfo items. Each row has a title, a three-part text whose
 * middle part is bold and coloured, and a second section chosen by screenSize: "1" shows an
 * optional rounded picture, and "2" shows a follow button whose state comes from networkType.
 * Tapping a row opens a detail dialog for the item's deviceModel. Both the status that dialog
 * reports and a successful follow request go through setFollowStatus, which updates every message
 * with that deviceModel and refreshes those rows. The context is cast to FragmentActivity to show
 * dialogs, so it must be one.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.AnalyticsTracker;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.listener.MediaCallback;
import com.cysavo.smeeth.ui.dialog.AboutItDialogFragment;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import api.model.DeviceInfo;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.util.ArrayList;

public class SystemMessageAdapter extends RecyclerView.Adapter<SystemMessageAdapter.SystemMessageViewHolder> {

  private ArrayList<DeviceInfo> messages = new ArrayList<>();

  /**
   * Used to inflate rows, load images, read resources, and show dialogs through the activity's
   * fragment manager.
   */
  Context context;

  public SystemMessageAdapter(Context mContext) {
    this.context = mContext;
  }

  /**
   * Swaps in a new empty list instead of clearing the old one, then refreshes every row.
   */
  public void clearMessages() {
    messages = new ArrayList<>();
    notifyDataSetChanged();
  }

  @Override
  public SystemMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context)
        .inflate(R.layout.recyclerview_mail_system, parent, false);
    return new SystemMessageViewHolder(v);
  }

  @Override
  public void onBindViewHolder(SystemMessageViewHolder holder, int position) {
    DeviceInfo item = messages.get(position);
    if (holder instanceof SystemMessageViewHolder) {
      holder.itemLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (context == null) {
            return;
          }
          Bundle bundle = new Bundle();
          // The detail dialog receives the item's deviceModel under this key.
          bundle.putString("m_s_id", item.getDeviceModel());
          AboutItDialogFragment dialog = new AboutItDialogFragment();
          dialog.setArguments(bundle);
          dialog.show(((FragmentActivity) context).getSupportFragmentManager(),
              "HLAboutItDialogFragmentV2");
          // The dialog reports a follow status through onLoad, so the list matches changes made
          // there. onPlay and onMessage do nothing here.
          dialog.setTrackListener(new MediaCallback() {
            @Override
            public void onLoad(String status) {
              setFollowStatus(status, item.getDeviceModel());
            }

            @Override
            public void onPlay() {
            }

            @Override
            public void onMessage(String type) {
            }
          });
        }
      });

      holder.titleView.setText(item.getOsVersion());
      // Span offsets skip the brand and its trailing space, then cover the deviceId plus the space
      // after it. With brand "Ab" and deviceId "123", start is 3 and end is 7, so "123 " in "Ab
      // 123 x" is styled. Brand and deviceId must be non-null.
      int start = item.getBrand().length() + 1;
      int end = start + item.getDeviceId().length() + 1;

      SpannableStringBuilder stringBuild = new SpannableStringBuilder();
      stringBuild.append(item.getBrand());
      stringBuild.append(" ");
      stringBuild.append(item.getDeviceId());
      stringBuild.append(" ");
      stringBuild.append(item.getImei());

      StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
      ForegroundColorSpan colorSpan = new ForegroundColorSpan(
          ContextCompat.getColor(context, R.color.tvRms_SystemContent_textcolor));

      stringBuild.setSpan(styleSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      stringBuild.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      holder.contentView.setText(stringBuild);

      String screenSize = item.getScreenSize();
      // A switch on a String requires screenSize to be non-null. Values other than "1" and "2"
      // leave the section's widgets unchanged.
      switch (screenSize) {
        case "1":
          holder.followButton.setVisibility(View.INVISIBLE);
          holder.spaceView.setVisibility(View.GONE);

          // With no image URL, the picture is INVISIBLE, so it still takes its space, and the
          // spacer stays GONE.
          if (TextUtils.isEmpty(item.getAppVersion())) {
            holder.pictureView.setVisibility(View.INVISIBLE);
          } else {
            // With a URL, the picture and spacer show, and the image loads centre-cropped and then
            // rounded with radius 20 on all corners.
            holder.pictureView.setVisibility(View.VISIBLE);
            holder.spaceView.setVisibility(View.VISIBLE);
            //图片圆角化
            Glide.with(context)
                .load(item.getAppVersion())
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(
                    new CenterCrop(),
                    new RoundedCornersTransformation(20, 0,
                        RoundedCornersTransformation.CornerType.ALL)
                )))
                .into(holder.pictureView);
          }
          break;
        case "2":
          holder.pictureView.setVisibility(View.INVISIBLE);

          //0陌生，1已关注
          switch (item.getNetworkType()) {
            // Values other than "0" and "1" leave the button as it is.
            case "0":
              holder.followButton.setVisibility(View.VISIBLE);
              holder.followButton.setEnabled(true);
              holder.followButton.setText(context.getResources().getString(R.string.notFollow));
              holder.spaceView.setVisibility(View.VISIBLE);
              holder.followButton
                  .setBackgroundResource(R.drawable.rounded_gradation_ff11b4_ff9b60_radius100_angle0);

              //关注，替换状态
              holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Sends the follow request with the session member id and decoded payload for
                  // this item's deviceModel.
                  ApiClient.getInstance().updateBlockFlag(
                      SessionStore.getMemberId(),
                      SessionStore.getDecodedPayload(), "fa",
                      item.getDeviceModel(),
                      new ApiClient.ResponseCallback() {
                        @Override
                        public void onSuccess2(String s) {
                          // The stored item and its row are updated in place. The button is also
                          // changed directly, while the holder still shows this item, so the
                          // result shows before the rebind.
                          setFollowStatus("1", item.getDeviceModel());
                          int pos = holder.getAdapterPosition();
                          if (pos != RecyclerView.NO_POSITION && pos < messages.size()
                              && messages.get(pos) == item) {
                            holder.followButton
                                .setBackgroundResource(R.drawable.rounded_hollow_ffffff_width1_radius100);
                            holder.followButton
                                .setText(context.getResources().getString(R.string.alreadyFollow));
                            // Disabled so a second tap cannot send the follow request again; a
                            // rebind sets the state from the item.
                            holder.followButton.setEnabled(false);
                          }
                          // The follow is recorded in analytics only after the request succeeds.
                          AnalyticsTracker.getInstance().trackFollow(item.getDeviceModel());
                        }

                        @Override
                        public void onError(String errorNumber, String errorMessage) {
                          showApiError(errorNumber, errorMessage);
                        }
                      });

                }

                // Does nothing without a context or while an error dialog is already showing, so
                // repeated failures do not stack dialogs.
                private void showApiError(String errorNumber, String errorMessage) {
                  if (context == null) {
                    return;
                  }
                  if (ApiErrorDialogFragment.getInstance().isShowing()) {
                    return;
                  }
                  FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                  Bundle bundle = new Bundle();
                  bundle.putString("api_error_number", errorNumber);
                  bundle.putString("api_error_msg", errorMessage);
                  ApiErrorDialogFragment.newInstance(bundle)
                      .show(fm, "hlApiErrorDialogFragment");
                }
              });
              break;
            case "1":
              holder.followButton.setVisibility(View.VISIBLE);
              // A followed sender gets a visible but disabled button, so no request can be sent
              // from it.
              holder.followButton.setEnabled(false);
              holder.spaceView.setVisibility(View.VISIBLE);
              holder.followButton
                  .setText(context.getResources().getString(R.string.alreadyFollow));
              holder.followButton
                  .setBackgroundResource(R.drawable.rounded_hollow_ffffff_width1_radius100);
              break;
            default:
              break;
          }
          break;
        default:
          break;

      }
    }
  }

  @Override
  public int getItemCount() {
    return messages == null ? 0 : messages.size();
  }

  public void addMessage(DeviceInfo item) {
    messages.add(item);
    // The appended message is last, so its position is size minus one.
    notifyItemInserted(messages == null ? 0 : messages.size() - 1);
  }

  /**
   * Accepts only "1" and "0"; any other status is ignored. Every message with the matching
   * deviceModel is updated, so if rows 0 and 3 share model M, status "1" sets both to followed and
   * rebinds both.
   */
  private void setFollowStatus(String status, String deviceModel) {
    switch (status) {
      case "1":
        for (int i = 0; i < messages.size(); i++) {
          if (deviceModel.equals(messages.get(i).getDeviceModel())) {
            messages.get(i).setNetworkType("1");
            notifyItemChanged(i);
          }
        }
        break;
      case "0":
        for (int i = 0; i < messages.size(); i++) {
          if (deviceModel.equals(messages.get(i).getDeviceModel())) {
            messages.get(i).setNetworkType("0");
            notifyItemChanged(i);
          }
        }
        break;
      default:
        break;
    }
  }

  public class SystemMessageViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView, contentView, spaceView;
    Button followButton;
    private ImageView pictureView;
    private ConstraintLayout itemLayout;

    public SystemMessageViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.tvRms_SystemData);
      contentView = itemView.findViewById(R.id.tvRms_SystemContent);
      followButton = itemView.findViewById(R.id.btRms_SystemFollow);
      pictureView = itemView.findViewById(R.id.ivRms_SystemPicture);
      itemLayout = itemView.findViewById(R.id.clRms_SystemItem);
      spaceView = itemView.findViewById(R.id.tvRms_SetSpace);
    }
  }
}
