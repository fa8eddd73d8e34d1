/*
 * Lists the saved cameras so the user can mark rows and delete them from preferences. onCreate
 * binds the views and creates the PrefManager and the DelAdapter. onStart reloads the rows from
 * PrefManager into the adapter, and onResume sizes the navigation bar, banners, middle area and
 * rows from the screen metrics. The Done button runs delete, which removes every row whose adapter
 * flag is false and goes back to MainActivity. Two back presses within two seconds close the app.
 */
package ntil.hikari;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ez.see.R;

import java.util.ArrayList;

import ntil.util.BannerLayout;

public class DelCam extends ListActivity {
    private BannerLayout bl;
    private PrefManager prefMgr;
    private LinearLayout ll_Nav;
    private ImageView imgTop;
    private ImageView imgBtm;
    private LinearLayout ll_Mid;
    private TextView txtEzSee;
    Button btnDone;
    Button btnEmpty;
    private DelAdapter adptDel;
    /**
     * Set by the first back press and cleared 2000 ms later by a posted runnable.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //非全螢幕, 並去除標題列
        this.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delete_cam);

        findViews();
        initData();
        setListener();

    }

    @Override
    protected void onStart() {
        // Reloading on every start shows accounts that changed while this screen was stopped; the
        // adapter is attached after the reload.
        RefreshListView();
        setListAdapter(adptDel);
        super.onStart();
    }

    @Override
    public void onResume () {
        super.onResume();
        renderUI();


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        releaseObject();
        super.onDestroy();
    }

    private void findViews() {
        ll_Nav = (LinearLayout)findViewById(R.id.del_cam_navi);
        ll_Mid = (LinearLayout)findViewById(R.id.delete_cam_list_middle);
        txtEzSee = (TextView)findViewById(R.id.del_cam_ez_see);
        btnDone = (Button)findViewById(R.id.done_btn);
        imgTop = (ImageView)findViewById(R.id.del_cam_topbanner);
        imgBtm = (ImageView)findViewById(R.id.del_cam_btmbanner);
    }
    private void initData() {
        bl = new BannerLayout();
        prefMgr = new PrefManager(DelCam.this, getResources().getString(R.string.name_sharepreferences));
        adptDel = new DelAdapter(DelCam.this);
    }
    private void setListener(){
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
                // delete() has already returned to the main screen when the list has rows.
                if (!isFinishing()) {
                    // Reached when the list is empty, because delete then does nothing.
                    RefreshListView();
                    return2main();
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        // A second press while the flag is still set closes the app; otherwise the press only
        // shows the exit warning.
        if (doubleBackToExitPressedOnce) {
            Func.closeAPP(this);
            super.onBackPressed();
        }else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this,
                    getResources().getString(R.string.exit_app) ,
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2000);
        }
    }
    public void renderUI () {

        // 取得螢幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int mWidth = dm.widthPixels;
        final int mHeight = dm.heightPixels;

        // 取得上下欄與標題列寬度

        bl.setScreenSz(mWidth, mHeight);
        final int top_pix = bl.result_top();
        final int btm_pix = bl.result_btm();
        final int nav_pix = bl.result_nav(mWidth);

        // The adapter sizes its rows from these values, so they must be set before the rows are
        // laid out.
        adptDel.setScreenSize(mWidth,mHeight);
        naviBarSetup (mWidth, nav_pix);
        bannerSetup (mWidth, top_pix, btm_pix);
        // The middle list gets the height left after the status bar, banners and nav bar, e.g.
        // 1920 - 75 - 200 - 150 - 200 = 1295 px.
        midSetup (mWidth,mHeight,Func.getStatusBarH(this),top_pix,nav_pix,btm_pix);
    }

    public void naviBarSetup (int w, int n) {
        ll_Nav.getLayoutParams().width = w;
        ll_Nav.getLayoutParams().height = n;

        // ------------- 取代 xml 定義內容----------------
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((w/10)*2, n);

        // The Empty button is looked up here rather than in findViews, so it is set again on every
        // resume; both side buttons share this one LayoutParams.
        btnEmpty = (Button)findViewById(R.id.empty_btn);
        btnEmpty.setTextColor(Color.WHITE);
        btnEmpty.setLayoutParams(lp);
        btnDone.setText(Func.getString(this, R.string.done));
        btnDone.setTextSize(Func.px2dip(this, (w/10*2)/5));
        btnDone.setTextColor(Color.WHITE);
        btnDone.setLayoutParams(lp);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w-(w/10*4),n);
        txtEzSee.setTextSize(Func.px2dip(this, (w-(w/10*4))/12));
        txtEzSee.setGravity(Gravity.CENTER);
        txtEzSee.setLayoutParams(l);

    }
    public void bannerSetup(int w, int t, int b) {
        imgTop.getLayoutParams().width = w;
        imgTop.getLayoutParams().height = t;

        imgBtm.getLayoutParams().width = w;
        imgBtm.getLayoutParams().height = b;
    }
    public void midSetup (int w, int h, int s, int t, int n, int b) {
        ll_Mid.getLayoutParams().width = w;
        ll_Mid.getLayoutParams().height = h-s-t-n-b;
        ll_Mid.setLayoutParams(ll_Mid.getLayoutParams());
    }
    private void releaseObject() {
        bl = null;
        prefMgr = null;
        adptDel=null;
    }
    private void RefreshListView() {

        int row_num = prefMgr.getItemCount();
        // One buffer is reused for every row; ItranetCamInfo copies its values into a new string,
        // so later reads do not change rows already added.
        String[] data_str = new String[row_num];

        //取得列表項
        adptDel.removeall();
        for (int i = 0; i < prefMgr.Count(); i++) {

            if (prefMgr.ReadData(i, data_str)) {
                adptDel.addItem(data_str, false);


            }
        }
        adptDel.notifychange();
    }
    public void return2main () {
        Intent intent = new Intent();
        intent.setClass(DelCam.this, MainActivity.class);
        // CLEAR_TOP brings back a MainActivity already in the task and closes the activities above
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    private void cancelNotification(ArrayList<String> list ,ArrayList<String> noti){
    }
    public void delete(){


        ArrayList<Boolean> delete_info = adptDel.getList();
        int j = delete_info.size();
        ArrayList<Integer> table = new ArrayList<Integer>();
        ArrayList<String> del = new ArrayList<String>();
        ArrayList<String> del_noti = new ArrayList<String>();
        if(j>0){
            for(int i =0;i<j;i++){
                // A false flag marks the row for deletion; its index goes into table.
                if(!delete_info.get(i)){
                    table.add(i);
                String [] temp = null;
                    temp = adptDel.getItem(i).toString().split("<cut>");
                    // The id must not be empty, or charAt throws; only ids starting with '2' are
                    // collected, while field 4 is collected for every marked row.
                    if(temp[0].charAt(0)=='2') {
                        del.add(temp[0]);
                    }
                    del_noti.add(temp[4]);
                }
            }

            if(table.size()>0) {
                // Indices are copied in ascending order, as found, into the int array that
                // DeleteAccounts takes with its count.
                int[] delete_list = new int[table.size()];
                for (int i =0; i<table.size();i++) {
                    delete_list[i] = table.get(i);
                }
                cancelNotification(del,del_noti);
                prefMgr.DeleteAccounts(delete_list, table.size());

                RefreshListView();
                return2main();
            }
            else{
                // With nothing marked, every flag is reset to keep before leaving.
                adptDel.cancel();
                return2main();
            }

        }

    }

}
