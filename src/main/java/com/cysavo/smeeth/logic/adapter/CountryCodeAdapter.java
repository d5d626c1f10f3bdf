/*
 * Lists country entries carried in Credentials objects, with getAccountId shown in the country
 * view and getToken in the code view. When a row is tapped, both values and getSecret as an int
 * are passed to a ResultCallback.
 */
package com.cysavo.smeeth.logic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.holders.CountryCodeViewHolder;
import com.cysavo.smeeth.logic.listener.ResultCallback;
import com.jakewharton.rxbinding3.view.RxView;

import io.reactivex.functions.Consumer;

import api.model.Credentials;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CountryCodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Created in the constructor and filled only through addItem.
     */
    private ArrayList<Credentials> items;
    private ResultCallback listener;
    private Context context;

    public CountryCodeAdapter(Context context) {

        this.items = new ArrayList<Credentials>();
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.recyclerview_country_code, parent, false);

        return new CountryCodeViewHolder(view);
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Each addition rebinds every row through notifyDataSetChanged rather than announcing a single
     * insertion.
     */
    public void addItem(Credentials country) {
        items.add(country);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Credentials credentials = items.get(position);

        if(holder instanceof CountryCodeViewHolder) {

            CountryCodeViewHolder countryCodeViewHolder = (CountryCodeViewHolder)holder;

            countryCodeViewHolder.country.setText(credentials.getAccountId());
            countryCodeViewHolder.code.setText(credentials.getToken());
            // The whole countryGroup view is the tap target. Clicks within 1000 ms of an accepted
            // click are dropped.
            RxView.clicks(countryCodeViewHolder.countryGroup).throttleFirst(1000, TimeUnit.MILLISECONDS)
                    .subscribe(new Consumer<kotlin.Unit>() {
                        @Override
                        public void accept(kotlin.Unit unit) {

                            if(listener == null) {
                                return;
                            }
                            // getSecret must hold a decimal integer such as "12"; otherwise
                            // Integer.parseInt throws NumberFormatException inside the click
                            // handler. If no listener is set, the tap does nothing.
                            listener.onResult(credentials.getAccountId(),
                                    credentials.getToken(), Integer.parseInt(credentials.getSecret()));
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {

        if(items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
}
