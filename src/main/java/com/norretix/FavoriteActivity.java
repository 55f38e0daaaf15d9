/*
 * Keeps the list on screen in step with the table by reading the whole favorites table again into
 * fvData after each successful rename or delete and passing that list to the adapter. Each
 * database action opens the file by its absolute path, works on it and closes it again.
 */
package com.norretix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.norretix.data.FavoriteData;
import com.norretix.data.FavoriteListAdapter;

import java.util.ArrayList;

/**
 * Lists saved favorites from the local SQLite file, renames an entry in its row and deletes one
 * after a confirmation popup.
 */
public class FavoriteActivity extends Activity {
    /**
     * The same file is opened by all three methods; it must already exist with a favorites table,
     * since OPEN_READWRITE does not create it.
     */
    private String dbName = "history_db_01.db";
    SQLiteDatabase db;
    Button btn_favCancel;
    ListView lv_favorite;
    ArrayList<FavoriteData> fvData;
    FavoriteListAdapter favorListAdapter;
    /**
     * Holds the id from onDelete until the confirmation popup returns, as the popup result carries
     * no id.
     */
    int selectIdx;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorite);

        lv_favorite = findViewById(R.id.lv_favorite);
        btn_favCancel = findViewById(R.id.btn_favatv_cancel);

        fvData = new ArrayList<>();

        // The list is filled before the adapter is built, so the first draw already shows the
        // rows.
        getFavorList();
        favorListAdapter = new FavoriteListAdapter(getApplicationContext(), fvData);
        favorListAdapter.setListener(new FavoriteListAdapter.onEventListener() {
            @Override
            public void onEdit(int index, String name) {
                if(favoriteRename(index, name)){
                    Toast.makeText(getApplicationContext(), "정상적으로 수정되었습니다.",Toast.LENGTH_SHORT).show();
                    getFavorList();
                    favorListAdapter.updateFavoriteListUpdate(fvData);
                }
                else{
                    Toast.makeText(getApplicationContext(), "수정실패하였습니다.",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDelete(int index) {
                selectIdx = index;
                Intent popup = new Intent(FavoriteActivity.this, PopupDeleteOK.class);
                startActivityForResult(popup, 6000);
            }
        });

        lv_favorite.setAdapter(favorListAdapter);

        btn_favCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6000) {
            // 6001 is the confirm result of PopupDeleteOK; any other result leaves the row in
            // place.
            if (resultCode == 6001) {
                if(favoriteDelete(selectIdx)){
                    Toast.makeText(getApplicationContext(), "정상적으로 삭제되었습니다.",Toast.LENGTH_SHORT).show();
                    getFavorList();
                    favorListAdapter.updateFavoriteListUpdate(fvData);
                }
                else{
                    Toast.makeText(getApplicationContext(), "삭제실패하였습니다.",Toast.LENGTH_SHORT).show();

                }
            }
        }
    }
    private void getFavorList() {
        int idx = 0;
        String t_place = "", t_title = "", c_date = "", b_name = "", n_addr = "", a_name = "", absolute_name = "";
        // Cleared first so a reload does not add the rows a second time to the list the adapter
        // holds.
        fvData.clear();
        String database_path = "/data/data/" + getPackageName() + "/databases/" + dbName;
        // No try block here, so a missing file or table throws out of onCreate or the reload.
        db = SQLiteDatabase.openDatabase(database_path, null, SQLiteDatabase.OPEN_READWRITE);
        String sql = "SELECT * FROM favorites";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                // Columns are read by position, so the table's column order must match: id first,
                // then the six text fields.
                idx = cursor.getInt(0);
                t_place = cursor.getString(1);
                a_name = cursor.getString(2);
                c_date = cursor.getString(3);
                b_name = cursor.getString(4);
                n_addr = cursor.getString(5);
                absolute_name = cursor.getString(6);

                Log.e("db", b_name + " / " + n_addr);
                fvData.add(new FavoriteData(idx, t_place, a_name, c_date, b_name, n_addr, absolute_name));
            }
        }
        db.close();
        cursor.close();
    }
    /**
     * Returns true whenever no exception is thrown, even when no row has that idx, since execSQL
     * reports no row count.
     */
    private boolean favoriteRename(int id, String name) {
        try {
            String database_path = "/data/data/" + getPackageName() + "/databases/" + dbName;
            db = SQLiteDatabase.openDatabase(database_path, null, SQLiteDatabase.OPEN_READWRITE);
            db.execSQL("UPDATE favorites SET fav_name = ? WHERE idx = ?", new Object[]{name, id});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Like favoriteRename, true only means the statement ran, not that a row was removed.
     */
    private boolean favoriteDelete(int id) {
        try {
            String database_path = "/data/data/" + getPackageName() + "/databases/" + dbName;
            db = SQLiteDatabase.openDatabase(database_path, null, SQLiteDatabase.OPEN_READWRITE);

            String sql = "DELETE FROM favorites WHERE idx = " + id;

            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
