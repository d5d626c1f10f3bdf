/*
 * Shows a full-screen ad dialog that only code can close, with content fetched from the server.
 * Building the dialog calls initViews, which wires the follow button and requests the ad list with
 * action "2". The reply is parsed into AdItem objects, and every display and click path reads only
 * the first ad. showAd loads that ad's picture with Glide and, whether the load succeeds or fails,
 * starts a countdown that closes the dialog. The no-ad, parse-error, request-error and countdown
 * paths call the dismiss listener, clear it, then dismiss; a tap on the picture routes by the ad's
 * template and function to the jump listener or to Navigator.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.AnalyticsTracker;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.Navigator;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenAdDialog extends DialogFragment {

	/**
	 * Set by whichever onAttach overload runs; used for Navigator and for the fragment manager in
	 * showApiError, which returns early while it is null.
	 */
	private Activity activity;
	
	private Dialog dialog;
	/**
	 * Filled once from the banner reply; display and click handling use index 0 only.
	 */
	private ArrayList<AdItem> ads = new ArrayList<AdItem>();
	private ImageView bgImage;
	private TextView countdownText;
	private Button followButton;
	
	/**
	 * Click routing code taken from the first ad's template, or forced to 12 when the ad's
	 * fun_data equals the signed-in member id.
	 */
	private int actionType;
	/**
	 * Cleared right after each call, so a later closing path does not notify the host a second
	 * time.
	 */
	private DismissListener dismissListener;
	/**
	 * Invoked when the ad asks the host to take over: function 3 under template 8, or function 1
	 * under case 12.
	 */
	private JumpListener jumpListener;
	
	public interface DismissListener {
	    public void onDismiss();
	}
	
	public interface JumpListener {
	    public void onJump();
	}
	
	public FullScreenAdDialog() {
			
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context is cast to Activity; showApiError later casts the same object to
		// FragmentActivity.
		activity = (Activity) context;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Together with setCancelable(false) below, neither the back key nor a touch outside
		// closes the dialog, so only the countdown, a tap route or the host ends the ad.
		dialog = new Dialog(getActivity(), R.style.SmeethDialogFragment) {
			// the back key does not close the ad
			@Override
		    public void onBackPressed() {
		        return;
		    }
		};
		
		dialog.setCancelable(false);
		
		dialog.setContentView(R.layout.dialogfragment_fullscreenad);
		
		// The ad request starts here, as soon as the dialog is built and before it is shown.
		initViews(dialog);
		
		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		dialog.getWindow().setWindowAnimations(R.style.dialog_animation_fade);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both overloads store the host, so the field is set whichever one the platform invokes.
		this.activity = activity;
	}
	
	private void initViews(final Dialog dialog) {

		bgImage = (ImageView) dialog.findViewById(R.id.iv_fullad_bg);
		countdownText = (TextView) dialog.findViewById(R.id.tv_fullad_countdown);
		followButton = (Button) dialog.findViewById(R.id.btn_fullad_follow);
		// Sends a block-flag update with code "fa" for the first ad's SG_id; on success the button
		// hides and the follow is reported to analytics.
		followButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				ApiClient.getInstance().updateBlockFlag(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "fa", ads.get(0).getSgId(), new ApiClient.ResponseCallback() {
                    @Override
					public void onSuccess2(String responseData) {
						followButton.setVisibility(View.GONE);
						AnalyticsTracker.getInstance().trackFollow(ads.get(0).getSgId());
					}
					
                    @Override
					public void onError(String errorCode, String errorMessage) {
						showApiError(errorCode, errorMessage);
					}
				});
			}
		});
		
		// The reply to this request decides whether anything is shown at all.
		ApiClient.getInstance().setBannerAction(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), "2", new ApiClient.ResponseCallback() {
            @Override
			public void onSuccess2(String responseData) {
                try {
                    JSONObject jsonObj = new JSONObject(responseData);
                    // ad_count drives the loop, so ad_info must hold at least that many entries:
                    // ad_count "2" reads ad_info[0] and ad_info[1], and a shorter array throws
                    // JSONException, which closes the dialog below.
                    int adSum = Integer.parseInt(jsonObj.getJSONObject("returnData").getString("ad_count"));
                    if (adSum > 0) {


                        for (int i = 0; i < adSum; i ++) {
                            AdItem adItem = new AdItem();

                            adItem.setNum(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("num"));
                            adItem.setContent(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("content"));
                            adItem.setPicUrl(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("pic_url"));
                            adItem.setLink(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("link"));
                            adItem.setTemplate(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("template"));
                            adItem.setEventType(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("eventtype"));
                            adItem.setSgId(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("SG_id"));
                            adItem.setAdType(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("full_ad_type"));
                            adItem.setFunction(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("function"));
                            adItem.setFunData(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("fun_data"));
                            // follow_check is read only for full_ad_type "2", the one type that
                            // can show the follow button; every other type stores an empty string.
                            if (jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("full_ad_type") != null
                                    && jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("full_ad_type").equals("2")) {
                                adItem.setFollowCheck(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("follow_check"));
                            } else {
                                adItem.setFollowCheck("");
                            }
                            adItem.setAdTime(jsonObj.getJSONObject("returnData").getJSONArray("ad_info").getJSONObject(i).getString("full_ad_time"));
                            ads.add(adItem);
                        }
                        // Display starts only after all entries have been parsed.
                        showAd();
                    } else  {
                        // No ads: the host is told once and the dialog closes without showing
                        // anything.
                        if (dismissListener != null) {
                            dismissListener.onDismiss();
                            setDismissListener(null);
                        }
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    // A missing or malformed field aborts the whole list; ads parsed before it
                    // stay in the list but showAd is never called.
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                        setDismissListener(null);
                    }
                    dialog.dismiss();

                }
            }

            @Override
			public void onError(String errorCode, String errorMessage) {
				if (dismissListener != null) {
					dismissListener.onDismiss();
					setDismissListener(null);
				}
				dialog.dismiss();
				// The ad closes first, then the error is reported through the host activity's
				// fragment manager.
				showApiError(errorCode, errorMessage);
			}
		});
	}

	private void showAd() {
		// The first ad's picture is center-cropped into the background, with a fallback drawable
		// when loading fails.
		RequestBuilder<Drawable> thumbnailRequest = Glide.with(dialog.getContext())
				.load(ads.get(0).getPicUrl())
				.apply(new RequestOptions().centerCrop().error(R.drawable.downloading_square));

		thumbnailRequest.transition(new DrawableTransitionOptions().crossFade(500));
                // The later transition call replaces the earlier one, so the crossfade lasts 300
                // ms.
                thumbnailRequest.transition(new DrawableTransitionOptions().crossFade(300));

				thumbnailRequest.listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
						// The timer runs full_ad_time seconds plus one and ticks every 10 ms,
						// showing whole seconds left: full_ad_time "5" gives a 6000 ms run whose
						// text counts down to 0 before onFinish closes the dialog, even though the
						// picture failed.
						new CountDownTimer(Integer.parseInt(ads.get(0).getAdTime()) * 1000 + 1000, 10) {

                            @Override
							public void onTick(long millisUntilFinished) {
								countdownText.setText(millisUntilFinished / 1000 + "");
							}

                            @Override
							public void onFinish() {
								if (dismissListener != null) {
									dismissListener.onDismiss();
									setDismissListener(null);
								}
								dialog.dismiss();
							}
						}.start();
                        // Returning false lets Glide still put the error drawable into bgImage.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {


                        new CountDownTimer(Integer.parseInt(ads.get(0).getAdTime()) * 1000 + 1000, 10) {

                            @Override
                            public void onTick(long millisUntilFinished) {
                                countdownText.setText(millisUntilFinished / 1000 + "");
                            }

                            @Override
                            public void onFinish() {
                            	if (dismissListener != null) {
                                	dismissListener.onDismiss();
                                	setDismissListener(null);
								}
								dialog.dismiss();
                            }
                        }.start();

                        // Ad type "1" always hides the follow button; type "2" shows it only when
                        // getLink, which returns the stored follow_check, is "0"; other types keep
                        // the layout's default visibility.
                        switch(ads.get(0).getAdType()) {
                            case "1":
                                followButton.setVisibility(View.GONE);
                                break;
                            case "2":
                                if (ads.get(0).getLink().equals("0")) {
                                    followButton.setVisibility(View.VISIBLE);
                                } else {
                                    followButton.setVisibility(View.GONE);
                                }
                                break;
                        }

                        // Returning false lets Glide set the drawable on bgImage with the
                        // crossfade.
                        return false;
                    }
                });
				thumbnailRequest.into(bgImage);


				bgImage.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        try {
                            // A non-numeric template throws here, and the catch below ignores the
                            // tap.
                            actionType = Integer.parseInt(ads.get(0).getTemplate());
                            // an ad pointing at the current member is handled as type 12
                            if (ads.get(0).getFunData().equals(SessionStore.getMemberId())){
                                actionType = 12;
                            }
                            switch(actionType) {
                                // Template 8: function 3 closes the ad and hands control to the
                                // host; any other function opens the comment action through
                                // Navigator with the ad's link, function and fun_data, then
                                // closes.
                                case 8:
                                    int funAdCase = Integer.parseInt(ads.get(0).getFunction());
                                    switch(funAdCase) {
                                        case 3:
                                            dialog.dismiss();
                                            jumpListener.onJump();
                                            break;
                                        default:
                                            new Navigator(activity).openCommentAction(actionType, ads.get(0).getLink2(), Integer.parseInt(ads.get(0).getFunction()), ads.get(0).getFunData());
                                            dialog.dismiss();
                                            break;
                                    }
                                    break;
                                // Function 1 closes and jumps, function 2 opens the comment action
                                // but leaves the ad open, and any other function does nothing.
                                case 12:
                                    int funAdCase2 = Integer.parseInt(ads.get(0).getFunction());
                                    switch(funAdCase2) {
                                        case 1:
                                            dialog.dismiss();
                                            jumpListener.onJump();
                                            break;
                                        case 2:
                                            new Navigator(activity).openCommentAction(actionType, ads.get(0).getLink2(), Integer.parseInt(ads.get(0).getFunction()), ads.get(0).getFunData());
                                            break;
                                        default:

                                            break;
                                    }
                                    break;
                                default:
                                    // Any other template opens the ad's link through Navigator and
                                    // leaves the dialog open.
                                    new Navigator(getActivity()).openLink(actionType, ads.get(0).getLink2());
                                    break;
                            }
                       }catch (Exception e) {

                        }
                    }
                });
	}

	/**
	 * Returns without showing anything when no host activity is set or an error dialog is already
	 * up, so repeated failures produce one dialog; the host must be a FragmentActivity.
	 */
	private void showApiError(String errorCode, String errorMessage) {
		if (activity == null) {
			return;
		}
		
		if (ApiErrorDialogFragment.getInstance().isShowing()) {
			return;
		}
		
		FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
		Bundle args = new Bundle();
		args.putString("api_error_number", errorCode);
		args.putString("api_error_msg", errorMessage);
		ApiErrorDialogFragment.newInstance(args).show(fm, "hlApiErrorDialogFragment");
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
	
	public void setJumpListener(JumpListener jumpListener) {
		this.jumpListener = jumpListener;
	}
	
	/**
	 * One parsed ad entry kept as raw strings; numeric fields such as template, function and
	 * full_ad_time are parsed where they are used.
	 */
	private class AdItem {
		private String picUrl;
		private String link;
		private String template;
		private String sgId;
		private String adType;
		private String function;
		private String adTime;
		private String followCheck;
		private String funData;

		// the value is not kept
		public void setNum(String value) {
		}
		
		// the value is not kept
		public void setContent(String value) {
		}
		
		public void setPicUrl(String value) {
			picUrl = value;
		}
		
		public void setLink(String value) {
			link = value;
		}
		
		public void setTemplate(String value) {
			template = value;
		}
		
		// the value is not kept
		public void setEventType(String value) {
		}
		
		public void setSgId(String value) {
			sgId = value;
		}
		
		public void setAdType(String value) {
			adType = value;
		}
		
		public void setFunction(String value) {
			function = value;
		}
		
		public void setFollowCheck(String value) {
			followCheck = value;
		}

		public void setFunData(String value) {
			funData = value;
		}

		/**
		 * Returns followCheck rather than link; showAd compares it with "0" to decide on the
		 * follow button.
		 */
		public String getLink() {
			return followCheck;
		}
		
		public String getPicUrl() {
			return picUrl;
		}
		
		/**
		 * The ad's link field, passed to Navigator when the picture is tapped.
		 */
		public String getLink2() {
			return link;
		}
		
		public String getTemplate() {
			return template;
		}
		
		public String getSgId() {
			return sgId;
		}
		
		public String getAdType() {
			return adType;
		}
		
		public String getFunction() {
			return function;
		}
		
		public void setAdTime(String value) {
			adTime = value;
		}
		
		public String getAdTime() {
			return adTime;
		}

		public String getFunData() {
			return funData;
		}
	}
}
