/*
 * Shows HistoryData records in a RecyclerView as rows holding only a title, using the same
 * list_history layout as FavoriteAdapter. setData replaces the list without any notify call, so a
 * redraw has to come from the caller. A tap on a row is forwarded with its adapter position to the
 * OnItemClickListener. The caller then reads the chosen record's title, date, time, addresses and
 * coordinates through the position-based getters.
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

//RecyclerView Adapter
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder> {

    /**
     * Held by reference. getItemCount calls size() on it without a null check, so setData must run
     * before the RecyclerView first asks for items.
     */
    private ArrayList<HistoryData> historyData;

    //아답터에게 데이터 전달
    public void setData(ArrayList<HistoryData> data) {
       this.historyData = data;
    }

    @NonNull
    //크리에이트 뷰 홀더 데이터바인딩코드를 삽입하기 위해 뷰 홀더 이벤트 재정의
    @Override public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflatet = LayoutInflater.from(parent.getContext());
        // The row is inflated without attaching, because RecyclerView adds it to the parent
        // itself.
        View view = inflatet.inflate(R.layout.list_history, parent, false);

        return new ItemViewHolder(view);
    }
    //실제 동작이 이루어 지는 부분. Data를 불러와서 binding처리 한다.
    @Override public void onBindViewHolder(ItemViewHolder holder, int posistion){
        // Reads the record at the bound position and hands it to the holder, which shows only its
        // title.
        holder.onBind(historyData.get(posistion));
    }

     //=======RecyclerView Click EventListener
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
    private OnItemClickListener mListener = null ;

    public void setOnItemClicklistener(OnItemClickListener listener) {
        this.mListener = listener;
    }
    //===============================END

    //=======History Data 의 인덱스를 문자열로 반환
    public String getIndex(int position){
        // Concatenating with an empty string makes the int index into text, e.g. 12 becomes "12".
        // The other getters return the stored strings unchanged.
        return historyData.get(position).getIndex()+"";
    }

    //=======History Data 을 가지고옴.
    public String getTitle(int position){
        return historyData.get(position).getTitle();
    }

    public String getDate(int position){
        return historyData.get(position).getDate();
    }
    public String getTime(int position){
        return historyData.get(position).getTime();
    }
    public String getAddr1(int position){
        return historyData.get(position).getAddr1();
    }
    public String getAddr2(int position){
        return historyData.get(position).getAddr2();
    }

    public String getLatitude(int position){
        return historyData.get(position).getLatitude();
    }

    public String getLongitude(int position){
        return historyData.get(position).getLongitude();
    }


    /**
     * Sets a HorizontalViewHolder's title from the record at the given position.
     */
    public void onBindViewHolder(@NonNull HorizontalViewHolder holder, int position) {
        HistoryData item = historyData.get(position);
        holder.title.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return historyData.size(); // 전체 아이템 개수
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
                  // The position is read when the tap happens, so it matches the row this recycled
                  // holder shows now. Taps made during removal or a pending layout return
                  // NO_POSITION and are dropped.
                  int position = getAdapterPosition();
                  if (position != RecyclerView.NO_POSITION) {
                    if (mListener != null) {
                        mListener.onItemClick(view, position);
                    }
                  }
                }
            });
        }

        void onBind(HistoryData historyData){
            // Binds only the title; the other fields are read through the adapter getters.
            txtTitle.setText(historyData.getTitle());
        }
    }
}
