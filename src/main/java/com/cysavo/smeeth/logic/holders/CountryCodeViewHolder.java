/*
 * Caches the group layout and the country and code text views of one list row, looking each one up
 * once by resource id so that binding code can reuse them whenever the row is recycled.
 */
package com.cysavo.smeeth.logic.holders;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.smeeth.R;

public class CountryCodeViewHolder extends RecyclerView.ViewHolder {
    public ConstraintLayout countryGroup;
    public TextView country;
    public TextView code;

    public CountryCodeViewHolder(View itemView) {
        super(itemView);

        countryGroup = itemView.findViewById(R.id.clRccGroup);
        country = itemView.findViewById(R.id.tvRccCountry);
        code = itemView.findViewById(R.id.tvRccCode);
        TextView codeHorizontalLine = itemView.findViewById(R.id.tvRccCodeHorizontalLine);
    }
}
