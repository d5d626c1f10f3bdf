/*
 * Shows the signed-in member's block list in a dialog and lets each row be removed. onCreateDialog
 * marks the host window secure, finds the views and requests the list; the reply fills four
 * parallel lists (ids, nicknames, faceUrls, introductions) that share indexes, and only then is
 * the adapter created and attached. Each row's button sends a delete request through
 * LockDeleteClickListener, and DeleteCallback removes the same index from all four lists. The
 * adapter holds the same ids list object, so its item count follows the fragment's list.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockListDialogFragment extends DialogFragment {
	
	/**
	 * Set by onAttach; showApiError and its adapter copy return early while it is null.
	 */
	private Activity activity;
	private Dialog dialog;
	private ImageView backButton;
	private RecyclerView recyclerView;
	private LockListAdapter adapter;
	/**
	 * Passed by reference into the adapter, whose getItemCount reads its size.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Package-visible so DeleteCallback can remove entries through adapter.fragment; each list
	 * must stay aligned with ids index for index and be the same length.
	 */
	ArrayList<String> nicknames = new ArrayList<String>();
	ArrayList<String> faceUrls = new ArrayList<String>();
	ArrayList<String> introductions = new ArrayList<String>();
	
	public LockListDialogFragment() {
		
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (Activity) context;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Unlike the ad dialog, the back key closes this one through the default behavior.
		dialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
			@Override
		    public void onBackPressed() {
		        super.onBackPressed();
		    }
		};

		dialog.setContentView(R.layout.setting_lock);

		// blocks screenshots of the host activity
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		// initViews must run before loadLockList, because the reply handler uses the recyclerView
		// that initViews looks up.
		initViews();
		loadLockList();
		
		return dialog;
	}
	
	/**
	 * Inner class, so it reads the fragment's nicknames, faceUrls and introductions directly while
	 * taking ids as a constructor argument.
	 */
	public class LockListAdapter extends RecyclerView.Adapter<LockListAdapter.LockItemViewHolder> {
		
		private Context context;
		ArrayList<String> ids;
		LockListDialogFragment fragment;
		/**
		 * Returns false in both callbacks, so Glide handles success and failure as usual.
		 */
		private RequestListener<Drawable> glideListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object o, Target<Drawable> target, boolean b) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                return false;
            }
        };

		public LockListAdapter(Context context, ArrayList<String> ids) {
			this.context = context;
			this.ids = ids;
			// Exposes the fragment so DeleteCallback, in its own file, can reach the three other
			// parallel lists.
			fragment = LockListDialogFragment.this;

			// built but never applied
			RequestOptions options = (RequestOptions) new RequestOptions()
					.centerCrop()
					.placeholder(R.drawable.downloading_square)
					.error(R.drawable.downloading_square)
					.priority(Priority.HIGH)
					.diskCacheStrategy(DiskCacheStrategy.ALL);
		}
		
		@Override
		public LockListAdapter.LockItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View postView = LayoutInflater.from(context).inflate(R.layout.recyclerview_lock_item, viewGroup, false);
			LockListAdapter.LockItemViewHolder postItemViewHolder = new LockListAdapter.LockItemViewHolder(postView);
			
			return postItemViewHolder;
		}
		
		@Override
		public void onBindViewHolder(LockListAdapter.LockItemViewHolder viewHolder, final int position) {
			
			// Avatars load with a circle crop through the application context, so the request is
			// tied to the application's lifecycle rather than this dialog's.
			RequestBuilder<Drawable> requestBuilder = Glide
					.with(HLApplication.getAppContext())
					.load(faceUrls.get(position))
					.apply(RequestOptions.circleCropTransform());
            requestBuilder.listener(glideListener);
            requestBuilder.into(viewHolder.faceImage);

			viewHolder.nameText.setText(nicknames.get(position));
			viewHolder.infoText.setText(introductions.get(position));
			// A new listener is created on every bind, fixing the row index it will delete at bind
			// time.
			viewHolder.lockButton.setOnClickListener(new LockDeleteClickListener(this, position));
		}

		@Override
		public int getItemCount() {
			return ids.size();
		}
		
		public class LockItemViewHolder extends RecyclerView.ViewHolder {
			private ImageView faceImage;
			private TextView nameText;
			private TextView infoText;
			private Button lockButton;
			
			public LockItemViewHolder(View view) {
				super(view);
				
				faceImage = (ImageView) view.findViewById(R.id.iv_face);
				nameText = (TextView) view.findViewById(R.id.tv_name);
				infoText = (TextView) view.findViewById(R.id.tv_info);
				lockButton = (Button) view.findViewById(R.id.btn_lock);
			}
		}

		/**
		 * Adapter-level copy of the fragment's error display, reachable from DeleteCallback; skips
		 * when there is no activity or an error dialog is already showing.
		 */
		void showApiError(String errorCode, String errorMessage) {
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
	}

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
	
	private void loadLockList() {
		ApiClient.getInstance().fetchLockList(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
            @Override
			public void onSuccess2(String responseData) {
				try {
					JSONObject jsonObj = new JSONObject(responseData);
					// list is read as a string and parsed again as an array, so either a JSON
					// array or a string holding one is accepted.
					JSONArray list = new JSONArray(jsonObj.getJSONObject("returnData").getString("list"));
					for (int i = 0; i < list.length(); i ++) {
						JSONObject eachItem = (JSONObject) list.getJSONObject(i);
						
						String id = eachItem.getString("id");
						String nickName = eachItem.getString("nickName");
						String faceUrl = eachItem.getString("faceURL");
						String introduction = eachItem.getString("introdoction");
						ids.add(id);
						nicknames.add(nickName);
						faceUrls.add(faceUrl);
						introductions.add(introduction);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				LinearLayoutManager layoutManager = new LinearLayoutManager(HLApplication.getAppContext());
				// The adapter is created only after a successful reply, so the list is empty until
				// then and an error reply never attaches one.
				adapter = new LockListAdapter(getContext(), ids);
				recyclerView.setLayoutManager(layoutManager);
				recyclerView.setAdapter(adapter);
			}
			
            @Override
			public void onError(String errorCode, String errorMessage) {
				showApiError(errorCode, errorMessage);
			}
		});
	}
	
	private void initViews() {
		backButton = (ImageView) dialog.findViewById(R.id.iv_setting_back);
		Glide.with(activity).load(Integer.valueOf(R.drawable.toolbar_back)).into(backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		
		recyclerView = (RecyclerView) dialog.findViewById(R.id.mRecyclerView);
	}
}
