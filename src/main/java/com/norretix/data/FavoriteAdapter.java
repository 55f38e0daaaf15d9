/*
 * Shows a list of FavoriteData records in a RecyclerView. Each row is inflated from the
 * list_history layout and shows only the favorite's name. Data arrives through setData or
 * updateFavoriteList, and only the latter calls notifyDataSetChanged, so the list redraws only
 * after it. A tap on a row reaches the registered OnFavoClickListener with the adapter position.
 * The caller can then read that row's index, name, addresses and coordinates through the
 * position-based getters.
 */
package com.norretix.data;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norretix.R;

import java.util.ArrayList;

public class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ItemViewHolder> {

    /**
     * Held by reference. getItemCount and every getter call into it without a null check, so a
     * list must be set before the RecyclerView lays out.
     */
    private ArrayList<FavoriteData> favoriteData;

    //아답터에게 데이터 전달
    public void setData(ArrayList<FavoriteData> data) {
        // Only swaps the reference and sends no notify call, so rows already drawn keep showing
        // the previous contents.
        this.favoriteData = data;
    }

    @NonNull
    //크리에이트 뷰 홀더 데이터바인딩코드를 삽입하기 위해 뷰 홀더 이벤트 재정의
    @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflatet = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's params are applied.
        View view = inflatet.inflate(R.layout.list_history, parent, false);

        return new ItemViewHolder(view);
    }
    //실제 동작이 이루어 지는 부분. Data를 불러와서 binding처리 한다.
    @Override public void onBindViewHolder(ItemViewHolder holder, int posistion){
        holder.onBind(favoriteData.get(posistion));
    }


    //목록 데이터를 교체하고 화면 갱신
    public void updateFavoriteList(ArrayList<FavoriteData> favoriteData){
        this.favoriteData = favoriteData;
        notifyDataSetChanged();
    }


     //=======RecyclerView Click EventListener
    public interface OnFavoClickListener {
        void onItemClick(View v, int position);
    }
    private FavoriteAdapter.OnFavoClickListener mListener = null ;

    public void setOnItemClicklistener(OnFavoClickListener listener) {
        this.mListener = listener;
    }
    //=======Favorite Data 을 가지고옴.
    public String getIndex(int position){
        // Concatenating with an empty string turns the int index into text, e.g. index 7 gives
        // "7".
        return favoriteData.get(position).getIndex()+"";
    }
    public String getFavName(int position){
        return favoriteData.get(position).getFav_name()+"";
    }

    public String getAddr1(int position){
        return favoriteData.get(position).getAddr1()+"";
    }

    public String getAddr2(int position){
        return favoriteData.get(position).getAddr2()+"";
    }

    /**
     * The coordinates come back as the stored strings, with no conversion.
     */
    public String getLatitude(int position){
        return favoriteData.get(position).getLatitude();
    }

    public String getLongitude(int position){
        return favoriteData.get(position).getLongitude();
    }


    @Override
    public int getItemCount() {
        return favoriteData.size(); // 전체 아이템 개수
    }

    //실제 이벤트를 textview 에 바인딩 하기 위한 함수 재정의
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.list_history_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time rather than captured at bind, so a recycled
                    // holder reports the row it shows now. Taps that return NO_POSITION, while the
                    // item is being removed or a layout is pending, are dropped.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        if (mListener != null) {
                            mListener.onItemClick(view, position);
                        }
                    }
                }
            });
        }

        void onBind(FavoriteData favoriteData){
            // Only the name is bound; the other fields are reached through the adapter getters.
            txtTitle.setText(favoriteData.getFav_name());
        }
    }
}
