/*
 * Fills a ListView with FavoriteData rows from the list_favorite layout. Each row shows the name,
 * the addresses and the first ten characters of the date, with edit and delete buttons. Editing is
 * a two-tap cycle shared by all rows through ingUpdate and updateIdx: the first tap on a row's
 * edit button swaps its name label for a text field, and a second tap on the same favorite passes
 * the typed name to onEdit. Edits and deletes are only reported to the onEventListener; the list
 * itself changes when a new one is passed to updateFavoriteListUpdate.
 */
package com.norretix.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norretix.R;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListAdapter extends BaseAdapter {
    Context mContext = null;
    List<FavoriteData> favoriteDataList = null;
    LayoutInflater mLayoutInflater = null;
    /**
     * The click handlers call this without a null check, so setListener must run before any edit
     * or delete button is pressed.
     */
    public onEventListener listener; //해당 EventListener 사용하기

    public FavoriteListAdapter(Context mContext, List<FavoriteData> favoriteDataList){
        super();
        this.mContext = mContext;
        this.favoriteDataList = favoriteDataList;
        this.mLayoutInflater = LayoutInflater.from(mContext);
    }

    //해당 Listener 사용하기 시작
    public void setListener(onEventListener listener) {
        this.listener = listener;
    }

    public void updateFavoriteListUpdate(ArrayList<FavoriteData> favoriteDataList){
        this.favoriteDataList = favoriteDataList;
        notifyDataSetChanged();

    }


    /**
     * Adapter-wide, not per row, so at most one favorite is in edit mode at a time. updateIdx
     * holds that favorite's stored index, not its list position.
     */
    private boolean ingUpdate = false;
    private int updateIdx = 0;


    @Override
    public int getCount() {
        // A null list counts as empty, but getItem and getView still read the list directly.
        if(favoriteDataList == null){
            return 0;
        }
        return favoriteDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return favoriteDataList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    //삭제 안내 메시지 표시
    public void setDeleteFavorites(int index){

        // Only shows a short toast naming the index; nothing is removed here.
        Toast.makeText(mContext,index+"번을 삭제합니다.",Toast.LENGTH_SHORT).show();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call instead of reusing convertView, so each row's
        // views and listeners belong to one getView call.
        View view = mLayoutInflater.inflate(R.layout.list_favorite, null);
        TextView tvFName = view.findViewById(R.id.tv_fav_savename);
        EditText edtFName = view.findViewById(R.id.edt_fav_savename);
        TextView tvFSaveAddr = view.findViewById(R.id.tv_fav_saveaddr);
        TextView tvFSaveDate = view.findViewById(R.id.tv_fav_savedate);
        Button btnFvUpdate = view.findViewById(R.id.btn_fav_update);
        Button btnFvDelete = view.findViewById(R.id.btn_fav_delete);



        //value Set
        tvFName.setText(favoriteDataList.get(position).getFav_name());
        // Shows the trimmed first address, a closing bracket and a line break, then the second
        // address. For example, " Main St " and "Apt 3" show as "Main St] " above "Apt 3".
        tvFSaveAddr.setText(favoriteDataList.get(position).getAddr1().trim() + "] \n" + favoriteDataList.get(position).getAddr2());
        // Keeps the first ten characters of the stored date, so a value shaped like yyyy-MM-dd
        // HH:mm shows as its yyyy-MM-dd part. A date shorter than ten characters makes substring
        // throw.
        tvFSaveDate.setText(favoriteDataList.get(position).getDate().substring(0,10));

        //btn update 처리하기
        btnFvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no edit running, the tap opens this row for editing. A later tap on the
                // favorite with the same index sends the typed name to onEdit and clears the flag.
                // A tap on any other row while an edit is open only shows a toast.
                if(!ingUpdate){
                    tvFName.setVisibility(View.GONE);
                    edtFName.setVisibility(View.VISIBLE);
                    ingUpdate = true;
                    updateIdx = favoriteDataList.get(position).getIndex();
                } else if (updateIdx == favoriteDataList.get(position).getIndex()){
                    listener.onEdit(updateIdx, edtFName.getText().toString());
                    ingUpdate = false;
                } else {
                    Toast.makeText(mContext,"현재 다른 항목을 수정중입니다.",Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnFvDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.e("ddsds","onTouch");
                // Swaps the background on press and release only. Returning false leaves the event
                // unconsumed, so the click listener below still fires.
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    btnFvDelete.setBackgroundResource(R.drawable.fav_delete_push);
                }
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    btnFvDelete.setBackgroundResource(R.drawable.fav_delete_default);
                }
                return false;
            }
        });

        btnFvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the favorite's stored index, not its list position.
                listener.onDelete(favoriteDataList.get(position).getIndex());
            }
        });



        return view;
    }

    /**
     * Implemented by the hosting screen. Both callbacks receive the index stored in FavoriteData;
     * onEdit also receives the text typed into the row's edit field.
     */
    public interface onEventListener{
        void onDelete(int idx);
        void onEdit(int idx, String name);
    }
}
