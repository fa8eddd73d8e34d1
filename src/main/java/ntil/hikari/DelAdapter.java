/*
 * Keeps a list of saved camera rows that the user can mark for deletion. Rows come in as string
 * arrays through addItem. An ItranetCamInfo joins each one into a "<cut>"-separated string, and
 * getView splits it again to show fields 0 and 3. A parallel listDel holds one flag per row, where
 * true means keep. A touch on a row's button sends a message to the adapter's own handler, which
 * flips that row's flag and redraws the list, and the owning screen reads the flags through
 * getList.
 */
package ntil.hikari;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ez.see.R;

import java.util.ArrayList;

public class DelAdapter extends BaseAdapter {

    public static class ViewHolder {
        public LinearLayout linearLayout = null;
        public ImageButton btnSel = null;
        public Button btnID = null;
    }
    /**
     * Message code shared by TouchListener and the handler callback; the callback ignores any
     * other code.
     */
    private final int BtnUpEvent = 1;

    private ArrayList<String> listCamInfo = null;
    /**
     * Kept in step with the ItranetCamInfo list: each addItem appends true and removeall clears
     * both, so one position indexes both lists.
     */
    private ArrayList<Boolean> listDel = null;
    private Message mMsgUp = null;
    private Handler mHandler = null;
    ItranetCamInfo camInfo;
    private LayoutInflater inflater;
    private Context mCtx;
    /**
     * Both stay 0 until setScreenSize is called, and getView sizes every row from them.
     */
    private int screen_width;
    private int screen_height;
    public DelAdapter(Context c){
        this.mCtx=c;
        inflater = LayoutInflater.from(mCtx);
        listCamInfo = new ArrayList<String>();
        listDel = new ArrayList<Boolean>();
        camInfo = new ItranetCamInfo();
        camInfo.initial();
        // The handler field initializer runs before this constructor body, so mHandler is not null
        // here.
        this.mHandler = this.handler;
        this.mMsgUp = new Message();
        this.mMsgUp.what = this.BtnUpEvent;
    }

    public void addItem(String[] data ,boolean b){
        camInfo.addItem(data, b);
        listDel.add(true);
        // After the first add, listCamInfo refers to the same list that camInfo fills.
        listCamInfo = camInfo.getList();
        // A caller passing true skips the redraw and must notify itself; RefreshListView passes
        // false, so every added row triggers one.
        if(b!= true)
            notifyDataSetChanged();
    }
    public int getCount() {
        return camInfo.getCount();
    }
    public Object getItem(int location) {
        return camInfo.getItem (location);
    }
    public long getItemId(int position) {

        return position;
    }
    public void notifychange(){
        notifyDataSetChanged();
    }
    public void removeall(){
        listCamInfo.clear();
        listDel.clear();
        camInfo.removeAll();
    }
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.delete_list, parent, false);
            holder = new ViewHolder();
            holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.xml_viewer_listview_main_linearout);
            holder.btnSel = (ImageButton) convertView.findViewById(R.id.xml_viewer_listview_image_button);
            holder.btnID = (Button) convertView.findViewById (R.id.xml_viewer_listview_textview_idnum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String[] Cam_info;
        // Each row needs at least four fields, or indexing field 3 throws.
        Cam_info = listCamInfo.get(position).split("<cut>");
        holder.btnID.setText(String.format ("%s: %s",Cam_info[0], Cam_info[3]));
        int imgBtnBG_ID;
            if (listDel.get(position)) {
                imgBtnBG_ID = R.drawable.garbage;
            } else {
                imgBtnBG_ID = R.drawable.garbage_light;
            }

        // Row height is a twelfth of the screen height: at 1920 px that is 160 px, which gives a
        // 106 px square button (160/3*2 with integer division), a 38 px left margin (1920/50) and
        // text sized from 53 px.
        holder.linearLayout.getLayoutParams().width = screen_width;
        holder.linearLayout.getLayoutParams().height = screen_height / 12;
        holder.linearLayout.setLayoutParams(holder.linearLayout.getLayoutParams());

        holder.btnSel.setBackgroundResource(imgBtnBG_ID);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(holder.linearLayout.getLayoutParams().height/3*2, holder.linearLayout.getLayoutParams().height/3*2);
        lp.setMargins(screen_height / 50, 0,0, 0  );
        holder.btnSel.setLayoutParams(lp);

        holder.btnID.setTextSize(TypedValue.COMPLEX_UNIT_SP, Func.px2dip(mCtx, holder.linearLayout.getLayoutParams().height/3));

        // A new listener on every bind ties the touch to the position this recycled view now
        // shows.
        TouchListener listener = new TouchListener(position);
        holder.btnSel.setOnTouchListener(listener);

        return convertView;
    }
    public void setScreenSize(int width,int height){
        screen_width=width;
        screen_height=height;
    }
    /**
     * Resets every row to keep and redraws; with no rows, nothing happens.
     */
    public void cancel(){
        int j = listDel.size();
        if(j>0){
            for(int i=0;i<j;i++){
                listDel.set(i,true);
            }
            notifyDataSetChanged();
        }
    }
    /**
     * Hands back the adapter's own flag list, which DelCam reads to find the marked rows.
     */
    public ArrayList<Boolean> getList(){
        return listDel;
    }
    public class TouchListener implements android.view.View.OnTouchListener
    {
        /**.. 所在的行数*/
        private int position;

        /**.. 建構..*/
        public TouchListener(int position)
        {
            this.position = position;
        }

        /**.. OnTouch 事件..*/
        public boolean onTouch(View v, MotionEvent event) {
            // Only the release posts a toggle, with the row in arg1; returning true for every
            // event consumes the whole touch.
            if(event.getAction() == MotionEvent.ACTION_UP)
            {
                Message msg = mHandler.obtainMessage();
                msg.what = mMsgUp.what;
                msg.arg1 = this.position;
                mHandler.sendMessage(msg);
            }

            return true;
        }
    }
    /**..按下清單中的鈕後, 切換該列的選取狀態..*/
    private void checkListView(int position)
    {
        // For example, true becomes false, which turns the icon from garbage to garbage_light and
        // marks the row for DelCam.delete.
        if (listDel.get(position))
        {

            listDel.set(position, false);
        }
        else
        {

            listDel.set(position, true);
        }
        notifyDataSetChanged();
    }
    /**
     * Built without a Looper argument, so it uses the Looper of the thread that creates the
     * adapter and runs each toggle there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final int position = msg.arg1;
            switch (msg.what) {

                case BtnUpEvent:
                    checkListView(position);
                    break;
            }
            return true;
        }
    });
}
