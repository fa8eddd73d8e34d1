/*
 * Application object that sets up the C2C connection handle and the media codec when the process
 * starts, and tears both down on terminate. It offers pass-through methods so other classes can
 * open and stop camera connections, send commands, set push notifications and drive video
 * decoding. It also implements NTILCallback: every video, audio, command and event callback it
 * receives is forwarded to whichever callback was last registered through setSIPServiceInterface.
 * Nothing is forwarded until that registration happens.
 */
package ntil.application;

import android.app.Application;

import com.jalnelin.CommonUtilities;
import com.norvevia.c2c.C2CHandle;
import com.norvevia.c2c.C2CListener;
import com.norvevia.codec.MediaCodec;
import com.norvevia.codec.VideoCallback;
import com.norvevia.codec.VideoInfo;
import com.cynonix_message.MessageDefinition;

import ez.see.R;

import ntil.hikari.NtilRegPrefMgr;

import ntut.ntil.viewer.NTILCallback;
import ntut.ntil.viewer.NTILCore;

// 接收 NTILCallback 的訊號後將其送回自己要求服務的 Class。
public class NtilApplication extends Application implements NTILCallback {
	
	static String TAG = "NtilApplication";
	
	/**
	 * Created in onCreate; the listener, connection and notification methods dereference it
	 * directly, so they assume onCreate has run.
	 */
	C2CHandle mC2CHandle = null;
	MediaCodec mediaCodec = null;
	/**
	 * Target for forwarded NTIL callbacks; null until setSIPServiceInterface is called, and while
	 * null every callback is dropped.
	 */
	NTILCallback mNtilCallback = null;
	NTILCore mNtilCore = null;					
	NtilRegPrefMgr prefMgr = null;
	MessageDefinition msgDef = null;
	public Boolean isRegisterDone = false;
	
	@Override 
	public void onCreate() {
		super.onCreate();
		
		// The handle and prefMgr must exist before getRegId/getRegPw run, since both pass
		// mC2CHandle to prefMgr to look up the stored account.
		mC2CHandle = C2CHandle.getInstance();
		mediaCodec = MediaCodec.getInstance();
		mNtilCore = new NTILCore(this);
		prefMgr = new NtilRegPrefMgr(this, getResources().getString(R.string.app_sharepreferences));
		msgDef = new MessageDefinition();
		
		String strRegAct = getRegId();
		// The password lookup is keyed by the registration id read just above, so these two calls
		// must stay in this order.
		String strRegPwd = getRegPw(strRegAct);
		
		// Connects using the server name from string resources and the stored account obtained
		// above.
		mC2CHandle.initialize(getRegURL(),strRegAct, strRegPwd);
		mediaCodec.Initialize();
	}
	
	@Override 
   public void onTerminate() {
		super.onTerminate();
		// Null checks keep teardown from failing if onCreate did not get as far as creating these
		// objects.
		if(mC2CHandle != null){
			mC2CHandle.deInitialize();
		}
		
		if(mediaCodec != null){
			mediaCodec.Release();
		}

   }
	
	/****************************************************************************
	 * 
	 * 				NTIL 程式所需要取得的 api
	 * 
	 ****************************************************************************/
	public C2CHandle getC2CHandle(){
		// Returns the field as is; this is null only before onCreate has created the handle.
		if(mC2CHandle != null){
			return mC2CHandle;
		}
		return null;
	}
	
	public void addC2CListener(C2CListener listener){
		mC2CHandle.addListener(listener);
	}
	
	public void removeC2CListener(C2CListener listener){
		mC2CHandle.removeListener(listener);
	}
	
	public void createVideoDecode(int line, int width, int height, int codecId, int profile){
		mediaCodec.CreateVideoDecode(line, width, height, codecId, profile);
	}

	public void pushVideoDecodeData(int Line, byte[] Data, int Len, VideoInfo pInfo){
		mediaCodec.PushVideoDecodeData(Line, Data, Len, pInfo);
	}

	public void closeVideoDecode(int line){
		mediaCodec.CloseVideoDecode(line);
	}

	public void setCodecCallback(VideoCallback callback) {
		if(mediaCodec != null){
			mediaCodec.setVideoCallback(callback);
		}
	}
	
	public String getRegURL(){
		
		return getResources().getString(R.string.c2c_server_name);
	}
	
	public String getRegId(){
		return prefMgr.ntilGetRegId(mC2CHandle);
	}
	
	public String getRegPw(String regId){
		return prefMgr.ntilGetRegPw(mC2CHandle, regId);
	}

	//Set interface from NTILCallback
	public void setSIPServiceInterface(NTILCallback callback){
		mNtilCallback = callback;
	}
	
	public int CPlatformCallOut(String CamID, String Account, String Password){
		return mC2CHandle.startConnection(CamID, Account, Password);
	}
	
	public int CPlatformCallStop(int view){
		return mC2CHandle.terminateConnection(view);
	}
	
	public int CPlatformSendCommand(int lineid, String command, String camPwd, int re_send){
		return mC2CHandle.sendCommandByRtp(lineid, command, camPwd, true);
	}
	
	public int CPlatformSendProtocolCommand(String camId, String strRegAct, String strRegPwd, String optCommand){
		return mC2CHandle.sendCommandByProtocol(camId, strRegAct, strRegPwd, optCommand);
	}
	
	/**
	 * Reads the push registration token first; when it is empty the server is not contacted and 0
	 * is returned.
	 */
	public int CPlatformSetNotification(String camID, int notify_flag){
		
		String strRegKey = CommonUtilities.getRegistrationToken(this);
		if(strRegKey.isEmpty()){
			return 0;
		}
		
		return mC2CHandle.setNotification(strRegKey, camID, notify_flag);
	}
	
	public int CPlatformClearNotification(String strRegKey, String strCamID){
		// Passing 0 as the notify flag turns notification off for that token and camera.
		return mC2CHandle.setNotification(strRegKey, strCamID, 0);
	}
	
	/*CPlatform Function*/
	public int SIP_CPlatformInitial(){
		return mNtilCore.CPlatformInitial();
	}
	
	public int SIP_CPlatformCallOut(String UserAgent, String Password, String CamID, String Location, String Host, int Port, String AppID, String AppName, String UserID, int NetworkType){
		return mNtilCore.CPlatformCallOut(UserAgent, Password, CamID, Location,Host,Port, AppID, AppName, UserID, NetworkType);
	}

	public int SIP_CPlatformCallStop(){
		return mNtilCore.CPlatformCallStop();
	}
	
	public int SIP_CPlatformControl(int Command, int Parameter){
		return mNtilCore.CPlatformControl(Command, Parameter);
	}
	
	public int SIP_CCommandPutIn(String CommandString){
		return mNtilCore.CCommandPutIn(CommandString);
	}
	
	/****************************************************************************
	 * 
	 * 				Echo 收到 NTIL Module 送過來的訊號
	 * 
	 ****************************************************************************/
	@Override
	public void NTILVideoPush(int RTPType, byte[] Data, int DataLen) {
		if(mNtilCallback != null)
			mNtilCallback.NTILVideoPush(RTPType, Data, DataLen);
	}

	@Override
	public void NTILAudioPush(int RTPType, short[] Data, int DataLen) {
		if(mNtilCallback != null)
			mNtilCallback.NTILAudioPush(RTPType, Data, DataLen);
	}

	@Override
	public void NTILCommandPush(byte[] Data, int DataLen) {
		if(mNtilCallback != null)
			mNtilCallback.NTILCommandPush(Data, DataLen);
	}

	@Override
	public void NTILEvent(int Event, int Var0) {
		if(mNtilCallback != null)
			mNtilCallback.NTILEvent(Event, Var0);
	}
	
	@Override
	public int JPushFFMPEGVideo(byte[] Data, int DataSize, int KeyFrame, int payloadtype, int timestamp, int frameId){
		if(mNtilCallback != null)
			return mNtilCallback.JPushFFMPEGVideo(Data, DataSize, KeyFrame, payloadtype, timestamp, frameId);
		else
			return 0;
	}
}
