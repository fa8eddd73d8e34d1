/*
 * Lets the user change the account and password of one saved camera. The camera id, account,
 * password and three more fields arrive as intent extras. onStart sizes the layout from the screen
 * metrics and fills the id, account and password views from those extras. Save checks that both
 * entries hold only letters and digits, writes all six fields back through PrefManager.EditData
 * and returns to MainActivity, while Cancel returns without saving. Two back presses within two
 * seconds close the app.
 */
package ntil.hikari;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.CustomDialog;
import com.dialog.DialogMgmt;

import ez.see.R;

import java.util.regex.Pattern;

import ntil.util.BannerLayout;

public class EditCam extends Activity {
    private DialogMgmt dialogMgmt;
    PrefManager prefMgr;
    BannerLayout bl;
    LinearLayout llNav;
    ImageView imgTop;
    ImageView imgBtm;
    LinearLayout llID;
    TextView txtID;
    TextView txtUID;
    LinearLayout llACC;
    TextView txtACC;
    EditText editACC;
    LinearLayout llPW;
    TextView txtPW;
    EditText editPW;
    TextView txtTitle;
    TextView txtNTitle;
    TextView txtNote;
    Button btnCancel;
    Button btnSave;
    String strID;
    String origACC;
    String origPW;
    String origName;
    String origNoti;
    String origLoc;
    int itemCount;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //非全螢幕, 並去除標題列
        this.getWindow().addFlags (WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        this.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);

        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.main_new);

        // The last setContentView call replaces the earlier layout, so every view found below
        // comes from edit_cam.
        setContentView(R.layout.edit_cam);

        
        findViews();
        initData();
        setListener();

    }

    @Override
    protected void onStart() {
        renderUI();
        // fillTxt runs on every start, so text typed before the screen was stopped is replaced by
        // the values from the intent.
        fillTxt();
        super.onStart();
    }

    @Override
    protected void onResume () {
        super.onResume();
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
        releaseData();
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // The flag is set by the first press and cleared 2000 ms later, so only a second press
        // inside that window closes the app.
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

    private void findViews() {

        llNav = (LinearLayout)findViewById(R.id.edit_nav);
        llID = (LinearLayout)findViewById(R.id.edit_ll_id);
        llACC = (LinearLayout)findViewById(R.id.edit_ll_acc);
        llPW = (LinearLayout)findViewById(R.id.edit_ll_pw);
        btnCancel = (Button)findViewById(R.id.edit_cel);
        btnSave = (Button)findViewById(R.id.edit_save);

        txtTitle = (TextView)findViewById(R.id.edit_ez_see);
        txtID = (TextView)findViewById(R.id.edit_text_uid);
        txtACC = (TextView)findViewById(R.id.edit_text_loginid);
        txtPW = (TextView)findViewById(R.id.edit_text_password);
        txtUID = (TextView)findViewById(R.id.edit_edittext_id);
        editACC = (EditText)findViewById(R.id.edit_edittext_acc);
        editPW = (EditText)findViewById(R.id.edit_edittext_pw);
        txtNTitle = (TextView)findViewById(R.id.edit_text_title);
        txtNote = (TextView)findViewById(R.id.edit_text_note);
        imgTop = (ImageView)findViewById(R.id.edit_topbanner);
        imgBtm = (ImageView)findViewById(R.id.edit_btmbanner);

    }

    private void initData() {
        // Extras are read first; without any extras, strID and every orig field stay null.
        getBundle();
        prefMgr = new PrefManager( this, getResources().getString(R.string.name_sharepreferences));
        bl = new BannerLayout();
        dialogMgmt = new DialogMgmt(this);

        // Sets the size of the array built in actSave, which writes indexes 0 to 5, so the count
        // must be at least 6.
        itemCount = prefMgr.getItemCount();
    }
    private void getBundle() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            strID = bundle.getString("CameraID");
            origACC = bundle.getString("Account");
            origPW = bundle.getString("Password");
            origName = bundle.getString("Describe");
            origNoti = bundle.getString("Profile");
            origLoc = bundle.getString("Location");
        }
    }

    private void setListener() {
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return2main();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actSave();
            }
        });
    }

    private void renderUI () {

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

        renderNav (mWidth, nav_pix);
        renderBanner (mWidth, top_pix, btm_pix);
        // Each form row is three quarters of the top banner height, e.g. a 200 px banner gives 150
        // px rows.
        renderID (mWidth, top_pix);
        renderACC (mWidth, top_pix);
        renderPW (mWidth, top_pix);
        renderNote (mWidth, top_pix);

    }
    private void renderNav (int w, int n){
        llNav.getLayoutParams().width = w;
        llNav.getLayoutParams().height = n;

        // ------------- 取代 xml 定義內容----------------
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((w/10)*2, n);
        btnCancel.setText(Func.getString(this, R.string.cancel));
        btnCancel.setTextSize(Func.px2dip(this, (w/10*2)/6));
        btnCancel.setTextColor(Color.WHITE);
        btnCancel.setLayoutParams(lp);
        btnSave.setText(Func.getString(this, R.string.save));
        btnSave.setTextSize(Func.px2dip(this, (w/10*2)/6));
        btnSave.setTextColor(Color.WHITE);
        btnSave.setLayoutParams(lp);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w-(w/10*4),n);
        txtTitle.setTextSize(Func.px2dip(this, (w-(w/10*4))/12));
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setLayoutParams(l);
    }
    private void renderBanner (int w, int t, int b){
        imgTop.getLayoutParams().width = w;
        imgTop.getLayoutParams().height = t;

        imgBtm.getLayoutParams().width = w;
        imgBtm.getLayoutParams().height = b;
    }
    private void renderID (int w, int t){
        llID.getLayoutParams().width = w;
        llID.getLayoutParams().height = t/4*3;
        // The px-to-dp-to-px round trip makes the label about ten times its text size: at 1080 px
        // wide the text is 324/8 = 40 px, so the label is about 400 px.
        txtID.getLayoutParams().width = Func.dip2px(this,Func.px2dip(this, w/10*3/8))*10;
        txtID.setText(Func.getString(this, R.string.id));
        txtID.setTextSize(Func.px2dip(this, (w/10*3)/8));

        // The value view takes the rest of the row less 20 px, e.g. 1080 - 400 - 20 = 660 px.
        txtUID.getLayoutParams().width = w - txtID.getLayoutParams().width -20;
        txtUID.getLayoutParams().height = t/4*3;
        txtUID.setTextSize(Func.px2dip(this, (w/10*3)/8));
    }
    private void renderACC (int w, int t){
        llACC.getLayoutParams().width = w;
        llACC.getLayoutParams().height = t/4*3;
        txtACC.getLayoutParams().width = Func.dip2px(this,Func.px2dip(this, w/10*3/8))*10;
        txtACC.setText(Func.getString(this, R.string.user_name));
        txtACC.setTextSize(Func.px2dip(this, (w/10*3)/8));

        // Same split as the id row: the label is about ten text sizes wide and the entry takes the
        // rest less 20 px.
        editACC.getLayoutParams().width = w - txtACC.getLayoutParams().width -20;
        editACC.getLayoutParams().height = t/4*3;
        editACC.setTextSize(Func.px2dip(this, (w/10*3)/8));
    }
    private void renderPW (int w, int t){
        llPW.getLayoutParams().width = w;
        llPW.getLayoutParams().height = t/4*3;
        txtPW.getLayoutParams().width = Func.dip2px(this,Func.px2dip(this, w/10*3/8))*10;
        txtPW.setText(Func.getString(this, R.string.pwd));
        txtPW.setTextSize(Func.px2dip(this, (w/10*3)/8));

        // Same split again, so the three value columns line up.
        editPW.getLayoutParams().width = w - txtPW.getLayoutParams().width -20;
        editPW.getLayoutParams().height = t/4*3;
        editPW.setTextSize(Func.px2dip(this, (w/10*3)/8));

    }
    private void renderNote (int w, int t) {
        txtNTitle.setTextSize(Func.px2dip(this, (w/10*3)/8));
        // The note uses a tenth instead of an eighth, so at 1080 px its text is 32 px against 40
        // px for the note title.
        txtNote.setTextSize(Func.px2dip(this, (w/10*3)/10));
    }
    private void fillTxt() {
        txtUID.setText(strID);
        editACC.setText(origACC);
        editPW.setText(origPW);
    }
    private void return2main (){

        // Starts MainActivity with no intent flags and then closes this screen.
        Intent main_intent = new Intent (EditCam.this, MainActivity.class);
        startActivity(main_intent);
        finish();

    }
    private void actSave () {

        // Accepts one or more ASCII letters or digits and nothing else, so an empty entry, a space
        // or a symbol is rejected.
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]+$");
        // 0: id; 1: loginID; 2: Passward; 3: Alias;
        String[] data = new String[itemCount];

        data[0] = strID;
        data[1] = editACC.getText().toString();
        data[2] = editPW.getText().toString();
        // Fields 3 to 5 go back unchanged from the intent, so only the account and password can
        // change.
        data[3] = origName;
        data[4] = origNoti;
        data[5] = origLoc;
        // Both entries must match before anything is written; otherwise the dialog is shown,
        // nothing is saved and the screen stays open.
        if( pattern.matcher(data[1]).matches() && pattern.matcher(data[2]).matches() ) {
            prefMgr.EditData(data);
            return2main();
        } else {
            // show custom alert dialog
            dialogMgmt.showCustomDialog(CustomDialog.SAVE_DATA, 3000, "");
        }
    }
    private void releaseData() {
        if(prefMgr!=null) {
            prefMgr = null;
        }
        if(dialogMgmt!=null) {
            dialogMgmt = null;
        }
        bl = null;
    }
}
