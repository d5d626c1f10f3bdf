/*
 * Shows the member's coin records in a full-screen dialog whose window is protected from screen
 * capture. onCreateDialog builds the dialog, then initViews binds the back icon, the empty-state
 * text and the list. After that, loadRecords asks ApiClient for the records and appends each
 * record's fields to four parallel lists at the same index. On success the list gets a
 * RecordAdapter, which reads those outer lists directly. With no records or a parse failure the
 * empty-state text is shown instead, and API errors go to a single shared error dialog.
 */
package com.cysavo.smeeth.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cysavo.smeeth.R;
import com.cysavo.smeeth.base.HLApplication;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.ui.dialog.ApiErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyRecordDialogFragment extends DialogFragment {

  /**
   * Cleared in onDetach so that showError can tell the fragment has left its host.
   */
  private Activity activity;
  private Dialog dialog;
  private ImageView backIcon;
  private TextView noDataView;
  private RecyclerView recordList;
  private RecordAdapter adapter;
  /**
   * The server's raw count string. It stays null until a response with returnValue "0" has been
   * parsed.
   */
  private String recordCount;
  /**
   * Filled by loadRecords: index i of titles, times, coins and types all belong to the same record
   * i.
   */
  private ArrayList<String> titles = new ArrayList<>();
  private ArrayList<String> times = new ArrayList<>();
  private ArrayList<String> coins = new ArrayList<>();
  private ArrayList<String> types = new ArrayList<>();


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
  public void onDetach() {
    super.onDetach();
    activity = null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    dialog = new Dialog(getContext(), R.style.SmeethDialogFragment) {
      @Override
      public void onBackPressed() {
        super.onBackPressed();

      }
    };
    dialog.setContentView(R.layout.setting_buy_recorde);
    // FLAG_SECURE goes on the dialog's own window and ends with the dialog.
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    initViews();
    // loadRecords must come after initViews, because its callback touches noDataView and
    // recordList.
    loadRecords();
    return dialog;
  }

  private void showError(String errorNumber, String errorMsg) {
    // Returns silently once detached, for example when the response arrives after the dialog has
    // closed.
    if (activity == null) {
      return;
    }
    // Only one API error dialog is shown at a time; a second error while the shared instance is
    // showing is dropped.
    if (ApiErrorDialogFragment.getInstance().isShowing()) {
      return;
    }
    FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
    Bundle bundle = new Bundle();
    bundle.putString("api_error_number", errorNumber);
    bundle.putString("api_error_msg", errorMsg);
    ApiErrorDialogFragment.newInstance(bundle).show(fm, "hlApiErrorDialogFragment");
  }

  private void loadRecords(){
    ApiClient.getInstance().fetchCoins(SessionStore.getMemberId(), SessionStore.getDecodedPayload(), new ApiClient.ResponseCallback() {
      @Override
      public void onSuccess2(String dataBytes) {
        try {
          JSONObject jsonObject = new JSONObject(dataBytes);
          String returnValue = jsonObject.getString("returnValue");
          // Only returnValue "0" fills the lists. Any other value leaves recordCount null, so the
          // empty-state text is shown.
          switch(returnValue) {
            case "0":
              JSONObject jsonObject1 = jsonObject.getJSONObject("returnData");
                  recordCount = jsonObject1.getString("count");
                  // Reading with getString and then parsing accepts the record field either as a
                  // nested array or as a string holding one, since org.json's getString returns a
                  // non-string value as its JSON text.
                  JSONArray jsonArray = new JSONArray(jsonObject1.getString("record"));
                  for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                    coins.add(jsonObject2.getString("coin"));
                    titles.add(jsonObject2.getString("title"));
                    times.add(jsonObject2.getString("time"));
                    types.add(jsonObject2.getString("type"));
                  }
              break;
          }
          // Example: count "0", or a response that filled nothing, shows the empty text; count "3"
          // builds the adapter and list.
          if(recordCount == null || recordCount.equals("0")){
            noDataView.setVisibility(View.VISIBLE);
          }else{
            LinearLayoutManager layoutManager = new LinearLayoutManager(HLApplication.getAppContext());
            adapter = new RecordAdapter(getContext(),recordCount);
            recordList.setLayoutManager(layoutManager);
            recordList.setAdapter(adapter);
          }
        } catch (JSONException e) {
          // A missing key or malformed JSON lands here. The adapter is not set, so entries already
          // appended are never shown, and the empty text appears.
          e.printStackTrace();
          noDataView.setVisibility(View.VISIBLE);
        }
      }
      @Override
      public void onError(String errMsg1, String errMsg2) {
        // The two error strings become the error dialog's number and message, in that order.
        showError(errMsg1,errMsg2);
      }
    });
  }

  private void initViews(){
    backIcon = dialog.findViewById(R.id.ivAbr_ToolbarBack);
    Glide.with(activity).load(R.drawable.toolbar_back).into(backIcon);
    noDataView = dialog.findViewById(R.id.tv_record_nodata);
    recordList = dialog.findViewById(R.id.rl_record);
    backIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
  }

  public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
    private Context context;
    private String count;
    /**
     * The count stays the server's string and is parsed again on each getItemCount call.
     */
    public RecordAdapter(Context context,String recordCount) {
      this.context = context;
      this.count = recordCount;
    }

    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(context).
                      inflate(R.layout.recyclerview_record_item, parent, false);
      return new RecordViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecordAdapter.RecordViewHolder holder, int position) {
      // Indexing the outer lists is in range because getItemCount never exceeds titles.size(), and
      // each parsed record added one entry to every list.
      holder.titleView.setText(titles.get(position));
      holder.timeView.setText(times.get(position));
      // Type "1" rows get the rounded translucent background. Other types have none, also when
      // a recycled row had it.
      if(types.get(position).equals("1")){
       holder.backgroundLayout.setBackgroundResource(R.drawable.fillet_tl_tr_4cffffff_radius18);
      } else {
       holder.backgroundLayout.setBackgroundResource(0);
      }
    }

    // The item count is the "count" value sent by the server, capped at the loaded records
    @Override
    public int getItemCount() {
      // parseInt needs count to be decimal integer text. Example: count "5" with 3 parsed records
      // gives 3 rows, and count "2" with 3 records gives 2 rows.
      return Math.min(Integer.parseInt(count), titles.size());
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder {
      private TextView titleView,timeView;
      private ConstraintLayout backgroundLayout;
      public RecordViewHolder(@NonNull View itemView) {
        super(itemView);
        // The views are looked up once per holder and reused when RecyclerView recycles the row.
        backgroundLayout = itemView.findViewById(R.id.cl_record_background);
        titleView = itemView.findViewById(R.id.tv_record_title);
        timeView = itemView.findViewById(R.id.tv_record_time);
      }
    }
  }

}
