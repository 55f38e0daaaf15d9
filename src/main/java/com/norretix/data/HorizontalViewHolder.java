/*
 * Holds one row's title view from the list_history layout. Taps on the row are forwarded, with the
 * holder's current adapter position, to its own OnItemClickListener when one is present.
 */
package com.norretix.data;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norretix.R;

public class HorizontalViewHolder extends RecyclerView.ViewHolder {
    public TextView title;

    public HorizontalViewHolder(View itemView){
        super(itemView);

        title = itemView.findViewById(R.id.list_history_title);

        itemView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                // NO_POSITION means the holder is detached or its item is being removed, so the
                // tap is ignored.
                if (pos != RecyclerView.NO_POSITION){
                    if(mListener != null){
                        mListener.onItemClick(v, pos);
                    }
                }
            }
        });
    }
    private OnItemClickListener mListener = null;


    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
