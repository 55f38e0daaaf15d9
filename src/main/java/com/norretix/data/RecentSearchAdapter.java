/*
 * Lists RecentSearchData rows in a ListView from the list_recent_search layout, each with a title,
 * an address and a delete button. The adapter removes nothing itself. A delete tap reports the
 * record's idx to the onRSEventListener. The list changes only when a new one is passed to
 * updateRecentSearchesList, which replaces the reference and redraws.
 */
package com.norretix.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.norretix.R;

import java.util.ArrayList;

public class RecentSearchAdapter extends BaseAdapter {

    Context mContext = null;
    LayoutInflater mLayoutInflater = null;
    /**
     * Held by reference. getCount has no null check, so the constructor and the update method must
     * receive a non-null list.
     */
    ArrayList<RecentSearchData> recentSearchData = null;
    /**
     * The delete handler calls this without a null check, so setRSListener must run before any
     * delete button is tapped.
     */
    public onRSEventListener listener; //해당 EventListener 사용하기

    public RecentSearchAdapter(Context mContext, ArrayList<RecentSearchData> recentSearchData) {
        super();
        this.mContext = mContext;
        this.recentSearchData = recentSearchData;
        this.mLayoutInflater = LayoutInflater.from(mContext);
    }
    //EventListener
    public void setRSListener(onRSEventListener listener) {
        this.listener = listener;
    }


    public void updateRecentSearchesList(ArrayList<RecentSearchData> searchData){
        this.recentSearchData = searchData;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return recentSearchData.size();
    }

    @Override
    public Object getItem(int i) {
        return recentSearchData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call without reusing the passed-in view, so each row gets
        // its own fresh listeners bound to its position.
        View rowView = mLayoutInflater.inflate(R.layout.list_recent_search, null);
        TextView txt_titleListView = rowView.findViewById(R.id.txt_title_listview);
        TextView txt_roadAdressListView = rowView.findViewById(R.id.txt_road_address_listview);
        Button btnDeleteData = rowView.findViewById(R.id.btn_rsdelete); //List 삭제 버튼


        txt_titleListView.setText(recentSearchData.get(position).getRs_title());
        txt_roadAdressListView.setText(recentSearchData.get(position).getRs_addr());


        //해당 삭제 버튼 눌렀을때 변형되게
        btnDeleteData.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Changes the background only on press and release. Returning false lets the click
                // listener below still receive the tap.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    btnDeleteData.setBackgroundResource(R.drawable.recentsrc_delete_push);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    btnDeleteData.setBackgroundResource(R.drawable.recentsrc_delete_default);
                }
                return false;
            }
        });

        //삭제 버튼 클릭, 내부에서 함수가 동작하므로 해당 클래스의 EventListner 사용하여 정의된 함수 호출
        btnDeleteData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //현재 클릭한 포지션의 idx 를 넘겨줌 삭제처리를 위해
                listener.onDelete(recentSearchData.get(position).getIdx());
            }
        });

        return rowView;
    }

    /**
     * Implemented by the hosting screen. It receives the RecentSearchData idx, not the list
     * position.
     */
    public interface onRSEventListener{
        void onDelete(int idx);
    }
}
