package com.norvevia.c2c;

import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * C2C Manager
 */
public final class C2CHandle {

    private static final String LOG_TAG = C2CHandle.class.getSimpleName();

    public static final String VERSION = "2.1.3";
    public static final int BUILD = 2130003;
    public static final int DEV_CODE = 1603101;

    public static final int ALERT_TYPE_MOTION = 1;
    public static final int ALERT_TYPE_AUDIO = 2;

    public static final int NETWORK_MODE_UDP = 0;
    public static final int NETWORK_MODE_TCP = 1;

    public static final int TRANS_MODE_NONE = -1;
    public static final int TRANS_MODE_P2P = 0;
    public static final int TRANS_MODE_RELAY = 1;
    public static final int TRANS_MODE_LAN = 2;
    public static final int TRANS_MODE_UDP_RELAY = 3;

    public static final int FRAME_TYPE_P = 0;
    public static final int FRAME_TYPE_I = 1;
    public static final int FRAME_TYPE_IDR = 2;

    public static final int RTP_COMMAND_MESSAGE = 128;
    public static final int RTP_COMMAND_ACK = 129;
    public static final int RTP_COMMAND_ERROR = 130;
    public static final int RTP_COMMAND_TIMEOUT = 131;

    /**
     * Deprecated copies of the PayloadType codes; the numbers must stay equal to those in
     * PayloadType.
     */
    @Deprecated
    public static final int JPG = 26;
    @Deprecated
    public static final int JPEG = 26;
    @Deprecated
    public static final int MPEG4 = 30;
    @Deprecated
    public static final int H263 = 34;
    @Deprecated
    public static final int H264 = 35;
    @Deprecated
    public static final int G711_U = 0;
    @Deprecated
    public static final int G711_A = 8;
    @Deprecated
    public static final int PCM_8K = 4;
    @Deprecated
    public static final int ADPCM = 5;
    @Deprecated
    public static final int PCM_11K = 6;
    @Deprecated
    public static final int PCM_16K = 7;
    @Deprecated
    public static final int G711_16 = 9;
    @Deprecated
    public static final int ADPCM_11K = 10;
    @Deprecated
    public static final int ADPCM_16K = 11;
    @Deprecated
    public static final int G729 = 18;
    @Deprecated
    public static final int AAC = 96;

    static {
        // Loaded in the static initializer so every native method below is bound before the class
        // can be used. If the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError and no instance is ever created.
        System.loadLibrary("ntil-android-c2c");
    }

    private static C2CHandle c2cHandle;

    private boolean mLogEnabled;
    private boolean mLocalAuthenticationEnabled;

    private ProtocolMessageCallback mProtocolMessageCallback;
    private StreamCommandCallback mStreamCommandCallback;
    private StreamStateCallback mStreamStateCallback;
    private MediaStreamCallback mMediaStreamCallback;

    /**
     * CopyOnWriteArraySet keeps a listener only once (by equals), and its iterators walk a
     * snapshot, which lets the dispatch loops run while listeners are added or removed.
     */
    private CopyOnWriteArraySet<C2CListener> listenerSet;
    /**
     * Chooses which native entry point sendCommandByProtocol and
     * sendCommandByProtocolViaConnection call. It starts false and is only ever set to true, by
     * enableVersion2.
     */
    private boolean mUseVersion2;

    private C2CHandle() {
        listenerSet = new CopyOnWriteArraySet<>();
        mUseVersion2 = false;
    }

    // **************************************************************************************
    // Private Methods
    // **************************************************************************************

    private void d( String message ) {
        // Each log helper checks mLogEnabled, so nothing is written while logging is off.
        if ( mLogEnabled ) {
            Log.d( LOG_TAG, message );
        }
    }

    private void i( String message ) {
        if ( mLogEnabled ) {
            Log.i( LOG_TAG, message );
        }
    }

    private void w( String message ) {
        if ( mLogEnabled ) {
            Log.w( LOG_TAG, message );
        }
    }

    private void e( String message ) {
        if ( mLogEnabled ) {
            Log.e( LOG_TAG, message );
        }
    }

    // **************************************************************************************
    // Callback Methods
    // **************************************************************************************

    public void enableVersion2() {
        // The Java flag and the native mode are switched together. Calling only _enableVersion2
        // would leave the two protocol send methods on the older native entry points.
        mUseVersion2 = true;
        _enableVersion2();
    }

    /**
     * Set Protocol Message Callback
     *
     * @param callback ProtocolMessageCallback
     */
    public void setProtocolMessageCallback( ProtocolMessageCallback callback ) {
        this.mProtocolMessageCallback = callback;
    }

    /**
     * Set Stream Command Callback
     *
     * @param callback StreamCommandCallback
     */
    public void setStreamCommandCallback( StreamCommandCallback callback ) {
        this.mStreamCommandCallback = callback;
    }

    /**
     * Set Stream State Callback
     *
     * @param callback StreamStateCallback
     */
    public void setStreamStateCallback( StreamStateCallback callback ) {
        this.mStreamStateCallback = callback;
        // Registering a stream state callback also calls _streamingCallback; the other callback
        // setters only store the reference.
        _streamingCallback();
    }

    public void setMediaStreamCallback( MediaStreamCallback callback ) {
        mMediaStreamCallback = callback;
    }

    /**
     * JNI Callback method
     *
     * @param event    : 事件 ID
     * @param pPayload : 事件資料
     */
    private Object ProtocolMessageCallback( int line, int event, int subEvent, Object... pPayload ) {
        // Called from native code; the name and signature must not change. Returns null when no
        // callback is registered, otherwise whatever receiveProtocolMessage returns. The Bundle is
        // always created and stays empty when pPayload is null or the event is not one of those
        // handled below.
        Object result = null;

        if ( mProtocolMessageCallback != null ) {
            Bundle payload = new Bundle();

            // Each branch reads fixed indexes without checking pPayload.length. Native code must
            // pass at least as many entries as the branch reads, with the types cast here.
            // Otherwise ArrayIndexOutOfBoundsException or ClassCastException is thrown. Null
            // strings become "" and null integers become Integer.MIN_VALUE, so those keys are
            // never null for the receiver.
            if ( pPayload != null ) {
                if( Message.C2C_REGISTER_DONE == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    payload.putString( "token", (String) pPayload[1] == null ? "" : (String) pPayload[1] );

                }else if( Message.C2C_OUTGOING_STATE == event && SubEvent.C2C_PROCESSING == subEvent ){
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    payload.putString( "localId", (String) pPayload[1] == null ? "" : (String) pPayload[1] );
                    payload.putInt( "authLevel",
                            (Integer) pPayload[2] == null ? Integer.MIN_VALUE : (Integer) pPayload[2] );
                    payload.putString( "customInfo", (String) pPayload[3] == null ? "" : (String) pPayload[3] );

                }else if( Message.C2C_INCOMING_STATE == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    payload.putString( "localId", (String) pPayload[1] == null ? "" : (String) pPayload[1] );
                    payload.putInt( "authLevel",
                            (Integer) pPayload[2] == null ? Integer.MIN_VALUE : (Integer) pPayload[2] );
                    payload.putString( "customInfo", (String) pPayload[3] == null ? "" : (String) pPayload[3] );

                }else if( Message.C2C_RELEASE_DONE == event ) {
                    payload.putInt( "socket", (Integer) pPayload[0] == null ?
                            Integer.MIN_VALUE : (Integer) pPayload[0] );
                    payload.putInt( "mode", (Integer) pPayload[1] == null ?
                            Integer.MIN_VALUE : (Integer) pPayload[1] );
                    payload.putInt( "relayCalleePort", (Integer) pPayload[2] == null ?
                            Integer.MIN_VALUE : (Integer) pPayload[2] );
                    payload.putInt( "relayCallerPort", (Integer) pPayload[3] == null ?
                            Integer.MIN_VALUE : (Integer) pPayload[3] );
                    payload.putString( "peerIPAddr", (String) pPayload[4] == null ?
                            "" : (String) pPayload[4] );
                    payload.putInt( "peerPort", (Integer) pPayload[5] == null ?
                            Integer.MIN_VALUE : (Integer) pPayload[5] );

                }else if( Message.C2C_COMMAND_MESSAGE == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    payload.putString( "msg", (String) pPayload[1] == null ? "" : (String) pPayload[1] );

                }else if( Message.C2C_COMMAND_ERROR == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );

                }else if( Message.C2C_COMMAND_ACK == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    // Unlike the other string fields, msg is stored as received here and can be
                    // null.
                    payload.putString( "msg", (String) pPayload[1] );

                }else if( Message.C2C_RECV_ALERT == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    payload.putString( "msg", (String) pPayload[1] == null ? "" : (String) pPayload[1] );
                    payload.putString( "appendix", (String) pPayload[2] == null ? "" : (String) pPayload[2] );

                }else if( Message.C2C_BYTE_ERROR == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );

                }else if( Message.C2C_BYTE_MESSAGE == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    // Byte arrays are stored as received, with no replacement for null.
                    payload.putByteArray( "msg", (byte[]) pPayload[1] );

                }else if( Message.C2C_BYTE_ACK == event ) {
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );
                    payload.putByteArray( "msg", (byte[]) pPayload[1] );

                }else if( Message.C2C_SETUP_ERROR == event ){
                    payload.putString( "peerId", (String) pPayload[0] == null ? "" : (String) pPayload[0] );

                    // The error code is added only for C2C_ERROR_OCCUR; other setup-error
                    // sub-events carry peerId alone.
                    if( SubEvent.C2C_ERROR_OCCUR == subEvent ) {
                        payload.putInt( "error", (Integer) pPayload[1] == null ? Integer.MIN_VALUE : (Integer) pPayload[1] );
                    }
                }
            }

            d( "[ProtocolMessageCallback] callback to 'receiveProtocolMessage' method" );

            result = mProtocolMessageCallback.receiveProtocolMessage( line, event, subEvent, payload );
        }

        return result;
    }

    /**
     * JNI Callback method
     *
     * @param type : Command 類別
     * @param tag  : 命令碼名稱
     * @param msg  : 訊息內容
     */
    private String StreamCommandCallback( int lineId, int type, String tag, String msg ) {
        // Called from native code. Returns null when no callback is set, otherwise the callback's
        // reply string.
        String result = null;

        if ( mStreamCommandCallback != null ) {
            d( "[StreamCommandCallback] callback to 'receiveCommandStream' method" );

            result = mStreamCommandCallback.receiveCommandStream( lineId, type, tag, msg );
        }

        return result;
    }

    /**
     * JNI Callback method
     *
     * @param lineId : 視訊線號
     */
    private void StreamStartCallback( int lineId ) {
        // Called from native code; the notification is dropped when no StreamStateCallback is set.
        if ( mStreamStateCallback != null ) {
            d( "[StreamStartCallback] callback to 'onStreamStart' method" );

            mStreamStateCallback.onStreamStart( lineId );
        }
    }

    /**
     * JNI Callback method
     *
     * @param lineId : 視訊線號
     */
    private void StreamCloseCallback( int lineId ) {
        // Called from native code; dropped when no StreamStateCallback is set.
        if ( mStreamStateCallback != null ) {
            d( "[StreamCloseCallback] callback to 'onStopStart' method" );

            mStreamStateCallback.onStreamStop( lineId );
        }
    }

    /**
     * Called from native code once per video frame; frames are dropped when no MediaStreamCallback
     * is set. With logging on, a debug line is written for every frame.
     */
    private void VideoStreamCallback( int lineId, byte[] data, int length,
                                      int payloadType, int timestamp, int frameRate, int frameType, int syncSeq ) {
        if ( mMediaStreamCallback != null ) {
            d( "[VideoStreamCallback] callback to 'receiveVideoStream' method" );

            mMediaStreamCallback.receiveVideoStream( lineId, data, length, payloadType, timestamp, frameRate, frameType, syncSeq );
        }
    }

    /**
     * Called from native code once per audio frame; dropped when no MediaStreamCallback is set.
     */
    private void AudioStreamCallback( int lineId, byte[] data, int length,
                                      int payloadType, int timestamp, int syncSeq ) {
        if ( mMediaStreamCallback != null ) {
            d( "[VideoStreamCallback] callback to 'receiveAudioStream' method" );

            mMediaStreamCallback.receiveAudioStream( lineId, data, length, payloadType, timestamp, syncSeq );
        }
    }

    // **************************************************************************************
    // Public Methods
    // **************************************************************************************

    /**
     * 取得 local handle
     */
    public static C2CHandle getInstance () {

        // Created on the first call and kept for the life of the process; nothing in this class
        // replaces or clears it.
        if ( c2cHandle == null ) {
            c2cHandle = new C2CHandle();
        }

        return c2cHandle;
    }

    /**
     * 取得 Log 狀態
     */
    public boolean isLogEnabled() {
        return mLogEnabled;
    }

    /**
     * 設定 Log 顯示與否
     *
     * @param enable : 是否取用
     */
    public void setLogEnabled( boolean enable ) {
        // The flag is set before logging, so the enable message is printed and the disable message
        // never is.
        mLogEnabled = enable;

        if ( enable ) {
            i( "enabled the log to print." );
        } else {
            i( "disabled the log to print" );
        }
    }

    /**
     * C2C 初始化
     */
    public int initialize() {
        // Passes three empty strings, not null, to the native initializer.
        int ret = _initialize( "", "", "" );
        i( String.format( "initialize without parameters, return = %d", ret ) );
        return ret;
    }

    /**
     * C2C 初始化
     *
     * @param svr_ip_port : 伺服器 ip & Port
     * @param reg_account : 帳號
     * @param reg_pwd     : 密碼
     */
    public int initialize( String svr_ip_port, String reg_account, String reg_pwd ) {
        int ret = _initialize( svr_ip_port, reg_account, reg_pwd );
        i( String.format( "initialize, return = %d, server = %s, account = %s, password = ***", ret, svr_ip_port, reg_account ) );
        return ret;
    }

    /**
     * C2C 初始化
     *
     * @param initInfo : 初始化資訊與緩衝池設定資訊
     */
    public int initialize( C2CInitInfo initInfo ) throws NullPointerException {
        // Both objects are checked before the native call, so a null argument fails with
        // NullPointerException and native code is never reached.
        if( initInfo == null ) {
            throw new NullPointerException( "C2CInitInfo could not is null" );
        }

        C2CAVBufferSetup bufferSetup = initInfo.avBufferSetup;

        if( bufferSetup == null ) {
            throw new NullPointerException( "C2CAVBufferSetup could not is null" );
        }

        int ret = _initialize2( initInfo );

        // The password is written as *** and never in clear text; keep that when changing this
        // message.
        String returnMsg = ", return = " + ret;
        String maxLineMsg = "\n>> max line = " + initInfo.getMaxLine();
        String serverMsg = "\n>> server = " + initInfo.serverAddr;
        String accountMsg = "\n>> account = " + initInfo.regAccount;
        String passwordMsg = "\n>> password = ***";
        String maxVFrameMsg = "\n>> max video frames = " + bufferSetup.getMaxVideoFrames();
        String maxVSizeMsg = ", max video size = " + bufferSetup.getMaxVideoSize();
        String maxAFrameMsg = "\n>> max audio frames = " + bufferSetup.getMaxAudioFrames();
        String maxASizeMsg = ", max audio size = " + bufferSetup.getMaxAudioSize();

        i( "initialized" + returnMsg + maxLineMsg + serverMsg + accountMsg + passwordMsg + maxVFrameMsg +
                maxVSizeMsg + maxAFrameMsg + maxASizeMsg );

        return ret;
    }

    @Deprecated
    public int initialize2( C2CInitInfo initInfo ) {
        return initialize( initInfo );
    }

    /**
     * C2C 終止
     */
    public int deInitialize() {
        int ret = _deInitialize();
        i( "deInitialized, return = " + ret );
        return ret;
    }

    /**
     * 設定註冊帳號的控制權限
     *
     * @param authAcc   : 認證帳號
     * @param authPwd   : 認證密碼
     * @param authLevel : 認證權限
     */
    public int setLocalAuthentication( String authAcc, String authPwd, int authLevel ) {
        int ret = _setLocalAuthentication( authAcc, authPwd, authLevel );
        i( "set local authentication, return = " + ret + ", account = " + authAcc + ", password = ***" +
                ", id = " + authLevel );
        return ret;
    }

    public boolean isLocalAuthenticationEnabled() {
        return mLocalAuthenticationEnabled;
    }

    /**
     * 啟動/關閉 控制帳號權限
     *
     * @param enable : 是否啟動
     */
    public void setLocalAuthenticationEnabled( boolean enable ) {
        // Native state is changed first. The Java flag only records the last value requested
        // through this method and is never read back from native code.
        _enableLocalAuthentication( enable );
        mLocalAuthenticationEnabled = enable;
        i( "set local authentication enabled is " + enable );
    }

    @Deprecated
    public void enableLocalAuthentication( boolean enable ) {
        setLocalAuthenticationEnabled( enable );
    }

    /**
     * 啟動註冊認證流程
     */
    public int startRegisterProcess( String suffix_length, String prefix, String domainId ) {
        int ret = _startRegisterProcess( suffix_length, prefix, domainId );
        i( "start register process, server = " + suffix_length + ", account = " + prefix + ", password = ***" );
        return ret;
    }

    /**
     * 啟動註冊認證流程
     *
     * @param svr_ip_port : 伺服器 ip & Port
     * @param reg_account : 帳號
     * @param reg_pwd     : 密碼
     * @param configInfo  : 設定資訊
     */
    public int startRegisterProcess( String svr_ip_port, String reg_account, String reg_pwd, String configInfo ) {
        int ret = _startRegisterProcess2( svr_ip_port, reg_account, reg_pwd, configInfo );
        i( "start register process, server = " + svr_ip_port + ", account = " + reg_account + ", password = ***" +
                ", token = " + configInfo );
        return ret;
    }

    /**
     * 斷開線路
     *
     * @param lineId : 欲中斷的線號
     */
    public int terminateConnection( int lineId ) {
        int ret = _terminateConnection( lineId );
        i( "terminate connection, return = " + ret + ", lineId = " + lineId );
        return ret;
    }

    /**
     * 開始撥號
     *
     * @param peerId       : 對端 Peer Id
     * @param authAccount  : 撥號帳號
     * @param authPassword : 撥號密碼
     */
    public int startConnection ( String peerId, String authAccount, String authPassword ) {
        // Defaults to no call message and no forced relay.
        return startConnection( peerId, authAccount, authPassword, null, false );
    }

    public int startConnection ( String peerId, String authAccount, String authPassword, String callMsg ) {
        return startConnection( peerId, authAccount, authPassword, callMsg, false );
    }

    /**
     * 開始撥號
     *
     * @param peerId       : 對端 Peer Id
     * @param account      : 撥號帳號
     * @param password     : 撥號密碼
     * @param message      : 撥號訊息
     * @param enforceRelay : 強制 relay
     */
    public int startConnection ( String peerId, String account, String password, String message, boolean enforceRelay ) {
        int ret;
        // Both branches log the password as *** only.
        if ( enforceRelay ) {
            ret = _startConnectionEnforceRelay( peerId, account, password, message );
            String returnMsg = "\n>> return = " + ret;
            String peerIdMsg = "\n>> peerId = " + peerId;
            String mAccountMsg = "\n>> account = " + account;
            String mPasswordMsg = "\n>> password = ***";
            String messageMsg = "\n>> message = " + message;
            i( "start connection enforce relay" +
                    returnMsg + peerIdMsg + mAccountMsg + mPasswordMsg + messageMsg );

        } else {
            ret = _startConnection( peerId, account, password, message );
            String returnMsg = "\n>> return = " + ret;
            String peerIdMsg = "\n>> peerId = " + peerId;
            String mAccountMsg = "\n>> authAccount = " + account;
            String mPasswordMsg = "\n>> authPassword = ***";
            String callMsgMsg = "\n>> callMsg = " + message;
            i( "start connection" + returnMsg + peerIdMsg + mAccountMsg + mPasswordMsg + callMsgMsg );
        }

        return ret;
    }

    /**
     * Get Registration UID
     */
    public String getRegistrationUID( String suffix, String domainId ) {
        String result = _getRegistrationUID( suffix, domainId );
        i( "get registration uid = " + result + ", suffix = " + suffix + ", domain = " + domainId );
        return result;
    }

    /**
     * Generate Registration Password
     * <p/>
     * @param uid : 該帳戶序號ID
     */
    public String getRegistrationPassword( String uid ) {
        String result = _getRegistrationPassword( uid );
        i( "get registration password = ***, uid = " + uid );
        return result;
    }

    /**
     * 取得等級
     *
     * @param lineId : 欲取得等級的線號
     */
    public int getAuthLevel( int lineId ) {
        return _getAuthLevel( lineId );
    }

    /**
     * 重置通知機制
     */
    public int resetAllNotification() {
        return _resetAllNotification();
    }

    /**
     * 發送通知給指定的用戶
     *
     * @param peerUID        : 對端 Peer's UID
     * @param peerPWD        : 對端密碼
     * @param priority       ：設定的推播宣告等級
     * @param executeCommand : 命令碼
     */
    public int sendNotification2DesignatedUser( String peerUID, String peerPWD, int priority, String executeCommand ) {
        return _sendNotification2DesignatedUser( peerUID, peerPWD, priority, executeCommand );
    }

    /**
     * Send byte command to designated user
     *
     * @param peerId   : device peer id
     * @param account  : login account
     * @param password : login password
     * @param cmdMsg   : command byte array message
     * @param cmdSize  : command byte array length
     */
    public int sendByteCommand( String peerId, String account, String password, byte[] cmdMsg, int cmdSize ) throws NullPointerException {
        // Checks run in this order. peerId and cmdMsg must be non-null (NullPointerException).
        // account and password may be null and are then sent as empty strings with a warning.
        // cmdSize must satisfy 0 <= cmdSize <= cmdMsg.length. Example: a 10-byte array with
        // cmdSize 12 throws IndexOutOfBoundsException, while cmdSize 0 is accepted. Each error is
        // logged before it is thrown, which shows only with logging enabled.
        if ( peerId == null ) {
            String message = "sendByteCommand : peerId is null";
            e( message );
            throw new NullPointerException( message );
        }
        if ( account == null ) {
            account = "";
            w( "sendByteCommand : account is null" );
        }
        if ( password == null ) {
            password = "";
            w( "sendByteCommand : password is null" );
        }
        if ( cmdMsg == null ) {
            String message = "sendByteCommand : cmdMsg is null";
            e( message );
            throw new NullPointerException( message );
        }
        if ( cmdSize < 0 ) {
            String message = "sendByteCommand : cmdSize is negative, cmdSize = " + cmdSize;
            e( message );
            throw new IllegalArgumentException( message );
        }
        if ( cmdSize > cmdMsg.length ) {
            String message = "sendByteCommand : cmdMsg size over cmdMsg array, array length = "
                    + cmdMsg.length + ", cmdSize = " + cmdSize;
            e( message );
            throw new IndexOutOfBoundsException( message );
        }

        int ret = _sendByteCommand( peerId, account, password, cmdMsg, cmdSize );

        d( "send byte command, return = " + ret + ", peerId = " + peerId + ", account = " + account +
                ", password = ***, cmdSize = " + cmdSize );

        return ret;
    }

    public int sendByteCommandViaConnection( int line, byte[] cmdMsg, int cmdSize ) {
        // No argument checks here; the line, array and size go straight to native code.
        int ret = _sendByteCommandViaConnection( line, cmdMsg, cmdSize );
        d( "send byte command via connection, return = " + ret + ", line = " + line +", cmdSize = "+cmdSize );
        return ret;
    }

    /**
     * 傳送RTP Command至通道對端
     *
     * @param lineId         : linen id
     * @param executeCommand : 命令碼
     * @param cmdContent     : 須傳送的控制內容
     */
    public int sendCommandByRtp( int lineId, String executeCommand, String cmdContent, boolean rtcp ) {
        // The native result is returned unchanged and nothing is logged.
        return _sendCommandByRtp( lineId, executeCommand, cmdContent, rtcp );
    }

    @Deprecated
    public int sendCommandByRtp( int lineId, String executeCommand, String cmdContent ) {
        // Always uses the older native entry point, whatever enableVersion2 has set.
        return sendCommandByRtp_StringArgs( lineId, executeCommand, cmdContent );
    }

    @Deprecated
    public int sendCommandByRtp( int lineId, int kind, byte[] data, int size ) {
        return sendCommandByRtp_ByteArgs( lineId, kind, data, size );
    }

    /**
     * 當對端無連線時，以本端帳號代為發送命令至對端
     *
     * @param peerId     : peerId
     * @param loginAcc   : 註冊帳號
     * @param loginPwd   : 註冊密碼
     * @param cmdContent : 須傳送的控制內容
     */
    public int sendCommandByProtocol( String peerId, String loginAcc, String loginPwd, String cmdContent ) {
        int result;

        // mUseVersion2 is true only after enableVersion2 has been called.
        if ( mUseVersion2 ) {
            result = _sendCommandByProtocol( peerId, loginAcc, loginPwd, cmdContent );

        } else {
            result = sendCommandByProtocol_StringArgs( peerId, loginAcc, loginPwd, cmdContent );
        }

        return result;
    }

    @Deprecated
    public int sendCommandByProtocol( String peerId, String loginAccount, String loginPasswd, int kind, byte[] data, int type ) {
        return sendCommandByProtocol_ByteArgs( peerId, loginAccount, loginPasswd, kind, data, type );
    }

    /**
     * SIP 換發Command Via Connection
     *
     * @param lineId     : 線號
     * @param cmdContent : 命令內容
     */
    public int sendCommandByProtocolViaConnection( int lineId, String cmdContent ) {
        int result;
        if ( mUseVersion2 ) {
            result = _sendCommandByProtocolViaConnection( lineId, cmdContent );

        } else {
            result = sendCommandByProtocolViaConnection_StringArgs( lineId, cmdContent );
        }

        return result;
    }

    @Deprecated
    public int sendCommandByProtocolViaConnection( int lineId, int kind, byte[] data, int size ) {
        return sendCommandByProtocolViaConnection_ByteArgs( lineId, kind, data, size );
    }

    /**
     * Send Command
     *
     * @param channel : Channel 類別
     * @param command : Command 類別
     */
    @Deprecated
    public int sendCommand( C2CChannel channel, C2CCommand command ) throws RuntimeException {
        // A null channel or command fails the instanceof checks and raises ClassCastException, not
        // NullPointerException. The route is picked by the number from getChannel(), not by the
        // class: 1 uses the RTP fields, 2 and 3 use the protocol fields. That number must agree
        // with the class, and so must the command type (1 string, 2 byte array). The cast variable
        // for the other class stays null.
        int result = 0;

        RTPChannel rtpChannel = null;
        ProtocolChannel protocolChannel = null;
        StringCommand strCommand = null;
        ByteArrayCommand byteCommand = null;

        if ( channel instanceof RTPChannel ) {
            rtpChannel = (RTPChannel) channel;
        } else if ( channel instanceof ProtocolChannel ) {
            protocolChannel = (ProtocolChannel) channel;
        } else {
            throw new ClassCastException( "Could not find \"Channel\" class, you must implement the "
                    + "\"Channel\" class." );
        }

        if ( command instanceof StringCommand ) {
            strCommand = (StringCommand) command;
        } else if ( command instanceof ByteArrayCommand ) {
            byteCommand = (ByteArrayCommand) command;
        } else {
            throw new ClassCastException( "Could not find \"Command\" class, you must implement the "
                    + "\"Channel\" class." );
        }

        int channelType = channel.getChannel();
        int commandType = command.getCommandStructure();

        switch ( channelType ) {
            case 1: // Channel : RTP
                switch ( commandType ) {
                    case 1: // Channel : RTP, Command : String
                        // A string command over RTP goes through the deprecated three-argument
                        // overload, so tag and command are sent without the rtcp flag.
                        result = sendCommandByRtp( rtpChannel.getLine(),
                                strCommand.getTag(), strCommand.getCommand() );
                        break;
                    case 2: // Channel : RTP, Command : Byte[]
                        result = sendCommandByRtp( rtpChannel.getLine(),
                                byteCommand.getDataType(), byteCommand.getData(), byteCommand.getLength() );
                        break;
                    default:
                        throw new IllegalArgumentException( "Could not find the command "
                                + "identification, you must define the command type" );
                }
                break;
            case 2: // Channel : Protocol
                switch ( commandType ) {
                    case 1: // Channel : Protocol, Command : String
                        result = sendCommandByProtocol( protocolChannel.getPeerId(),
                                protocolChannel.getLoginAccount(),
                                protocolChannel.getLoginPassword(), strCommand.getCommand() );
                        break;
                    case 2: // Channel : Protocol, Command : Byte[]
                        // The byte command's data type goes in as kind and its length as the last
                        // argument of the deprecated overload.
                        result = sendCommandByProtocol( protocolChannel.getPeerId(),
                                protocolChannel.getLoginAccount(),
                                protocolChannel.getLoginPassword(), byteCommand.getDataType(),
                                byteCommand.getData(), byteCommand.getLength() );
                        break;
                    default:
                        throw new IllegalArgumentException( "Could not find the command "
                                + "identification, you must define the command type" );
                }
                break;
            case 3: // Channel : ProtocolConn
                switch ( commandType ) {
                    case 1: // Channel : ProtocolConn, Command : String
                        // Channel type 3 sends over the existing line held by the ProtocolChannel;
                        // its peer id and login are not used.
                        result = sendCommandByProtocolViaConnection( protocolChannel.getLine(), strCommand.getCommand() );
                        break;
                    case 2: // Channel : ProtocolConn, Command : Byte[]
                        result = sendCommandByProtocolViaConnection( protocolChannel.getLine(),
                                byteCommand.getDataType(), byteCommand.getData(), byteCommand.getLength() );
                        break;
                    default:
                        throw new IllegalArgumentException( "Could not find the command "
                                + "identification, you must define the command type" );
                }
                break;
            default:
                throw new IllegalArgumentException( "Could not find the channel identification, you must " +
                        "define the channel type" );
        }

        return result;
    }

    @Deprecated
    public int prepareGetResource( String peerId, String loginAcc, String loginPwd ) {
        // A fixed call message is sent with the connection request; callers cannot supply their
        // own.
        return startConnection( peerId, loginAcc, loginPwd, "p=2;" );
    }

    @Deprecated
    public int startGetResource( int lineId, String fileName ) {
        // The file name is sent as the command content over the existing line.
        return sendCommandByProtocolViaConnection( lineId, fileName );
    }

    public String getSDKVersion() {
        // Comes from the native library, while getModuleVersion returns the Java VERSION constant;
        // nothing checks one against the other.
        return getVersionString();
    }

    @Deprecated
    public String getModuleVersion() {
        return VERSION;
    }

    // Enable CSBC lib
    public void enableCSBCLib() {
        _enableCSBCLib();
    }

    /**
     * 想要監聽C2C Message, 必須先加入監聽者
     *
     * @param listener : 監聽者物件
     */
    public synchronized void addListener( C2CListener listener ) {
        // Adding the same listener twice keeps one entry, so it is still called once per dispatch.
        listenerSet.add( listener );
    }

    /**
     * 移除監聽者
     *
     * @param listener : 監聽者物件
     */
    public synchronized void removeListener( C2CListener listener ) {
        // Removing a listener that was never added changes nothing.
        listenerSet.remove( listener );
    }

    /**
     * 是否已加入監聽者
     *
     * @param listener : 監聽者物件
     */
    public synchronized boolean isAddedListener( C2CListener listener ) {
        return listenerSet.contains( listener );
    }

    /**
     * 監聽C2C單一訊息, 由 jni 回傳
     *
     * @param line       : 線號
     * @param message    : 事件
     * @param subMessage : 事件原因
     */
    private void onMessage( int line, int message, int subMessage ) {
        // Called from native code, so the name and parameter types must stay as they are. The loop
        // keeps the last C2CEvent whose intValue() equals message. message must match one of them,
        // because infoEvent is used without a null check.
        C2CEvent infoEvent = null;
        C2CSubEvent infoSubEvent = null;

        for ( C2CEvent event : C2CEvent.values() ) {
            if ( event.intValue() == message ) {
                infoEvent = event;
            }
        }

        // The found event object itself is updated with the line and sub-event before it is handed
        // to listeners.
        infoEvent.setLine( line );

        // A subMessage of 0, or a code that matches no C2CSubEvent, sets the sub-event to null,
        // so no reason from an earlier dispatch stays on the event.
        if ( subMessage != 0 ) {
            for ( C2CSubEvent event : C2CSubEvent.values() ) {
                if ( event.code == subMessage ) {
                    infoSubEvent = event;
                }
            }
        }
        infoEvent.setSubEvent( infoSubEvent );

        callbackEvent( infoEvent );
    }

    /**
     * 監聽C2C音訊資料, 由 jni 回傳
     *
     * @param line         : 線號
     * @param data         : 資料內容
     * @param length       : 資料長度
     * @param payloadType  : 音訊類別
     * @param timestamp    : 時間戳
     * @param frameIndex   : 影格計數值
     */
    private void onAudioFrame( int line, byte[] data, int length,
                               int payloadType, int timestamp, int frameIndex ) {
        // The fully qualified name selects the top-level com.norvevia.c2c.PayloadType, which the
        // nested PayloadType interface of this class would otherwise shadow. A code with no match
        // keeps UNKNOWN.
        com.norvevia.c2c.PayloadType infoPayloadType = com.norvevia.c2c.PayloadType.UNKNOWN;
        for ( com.norvevia.c2c.PayloadType type : com.norvevia.c2c.PayloadType.values() ) {
            if ( type.code == payloadType ) {
                infoPayloadType = type;
            }
        }

        MediaFrame frame =
                new BaseAudioFrame( line, data, length, infoPayloadType, timestamp, frameIndex );

        // Media dispatch takes no lock, so frames can be delivered while listeners change.
        // Snapshot iteration of CopyOnWriteArraySet keeps this from throwing
        // ConcurrentModificationException. Every listener receives the same frame object.
        for ( C2CListener listener : listenerSet ) {
            listener.receiveAudio( frame );
        }
    }

    /**
     * 監聽C2C視訊資料, 由 jni 回傳
     *
     * @param line         : 線號
     * @param data         : 資料內容
     * @param length       : 資料長度
     * @param payloadType  : 視訊類別
     * @param timeStamp    : 時間戳
     * @param frameRate    : 影格率
     * @param frameType    : 影格類別
     * @param frameIndex   : 影格流水號
     */
    private void onVideoStreamProcess( int line, byte[] data, int length,
                                       int payloadType, int timeStamp, int frameRate, int frameType, int frameIndex ) {
        // Unlike the audio path, the default here is null, so an unmatched payload code reaches
        // BaseVideoFrame as null.
        com.norvevia.c2c.PayloadType infoPayloadType = null;
        for ( com.norvevia.c2c.PayloadType type : com.norvevia.c2c.PayloadType.values() ) {
            if ( type.code == payloadType ) {
                infoPayloadType = type;
            }
        }

        MediaFrame frame =
                new BaseVideoFrame( line, data, length, frameType, infoPayloadType, timeStamp, frameIndex, frameRate );

        for ( C2CListener listener : listenerSet ) {
            listener.receiveVideo( frame );
        }
    }

    /**
     * 監聽從 RTP 接收的 String Command, 由 jni 回傳
     *
     * @param line    : 線號
     * @param type    : Command 類別
     * @param tag     : 命令碼名稱 ( RTCP )
     * @param content : 訊息內容 ( RTCP )
     */
    private void onRecvRtpStringCommand( int line, int type, String tag, String content ) {

        // RTP string commands keep their tag; the protocol path builds StringCommand from the
        // content alone.
        C2CChannel rtpChannel = new RTPChannel( line );
        StringCommand strCommand = new StringCommand( tag, content );
        strCommand.setCommandType( type );

        callbackCommand( rtpChannel, strCommand );
    }

    /**
     * 監聽從 RTP 接收的 Byte Command, 由 jni 回傳
     *
     * @param line     : 線號
     * @param type     : Command 類別
     * @param dataType : byte Array 類別
     * @param data     : Byte Array
     * @param length   : Byte Array 長度
     */
    private void onRecvRtpByteCommand( int line, int type, int dataType, byte[] data, int length ) {

        RTPChannel rtpChannel = new RTPChannel( line );

        C2CCommand byteCommand = new ByteArrayCommand( type, dataType, data, length );
        callbackCommand( rtpChannel, byteCommand );
    }

    /**
     * 監聽從 Protocol 接收的 String Command, 由 jni 回傳
     *
     * @param line    : 線號
     * @param type    : Command 類別
     * @param peerId  : Peer Id
     * @param content : Command 內容
     */
    private void onRecvProtocolStringCommand( int line, int type, String peerId, String content ) {

        C2CChannel protocolChannel = new ProtocolChannel( line, peerId );
        StringCommand strCommand = new StringCommand( content );
        strCommand.setCommandType( type );

        callbackCommand( protocolChannel, strCommand );
    }

    /**
     * 監聽從 Protocol 接收的 Byte Command, 由 jni 回傳
     *
     * @param line     : 線號
     * @param type     : Command 類別
     * @param peerId   : Peer Id
     * @param dataType : byte Array 類別
     * @param data     : Byte Array
     * @param length   : Byte Array 長度
     */
    private void onRecvProtocolByteCommand( int line, int type, String peerId, int dataType, byte[] data, int length ) {
        C2CChannel protocolChannel = new ProtocolChannel( line, peerId );
        C2CCommand byteCommand = new ByteArrayCommand( type, dataType, data, length );

        callbackCommand( protocolChannel, byteCommand );
    }

    /**
     * Called from native code. Notifications always reach listeners as C2C_RECV_ALERT, with the
     * line and packet set on that event.
     */
    private void ProtocolMessageNotification( int line, String remoteUid, String msg ) {
        NotificationPacket packet = new NotificationPacket( line, remoteUid, msg );

        C2CEvent event = C2CEvent.C2C_RECV_ALERT;
        event.setLine( line );
        event.setNotificationPacket( packet );

        callbackEvent( event );
    }


    /**
     * 監聽C2CObject 的 Fail Code, 由 jni 回傳
     *
     * @param line    : 線號
     * @param message : 事件
     * @param errCode : 事件原因
     */
    private void callback_C2CObject( int line, Object object, int message, int errCode ) {
        // Called from native code. The event depends on the object's class. C2CCallInfo looks the
        // event up from message. C2CResourceInfo always dispatches C2C_RELEASE_DONE and
        // C2CExtraInfo always dispatches C2C_REGISTER_DONE, whatever message is. Any other object,
        // including null, dispatches nothing.
        if ( object instanceof C2CCallInfo ) {
            C2CCallInfo callInfo = (C2CCallInfo) object;
            C2CEvent infoEvent = null;

            // As in onMessage, message must match some C2CEvent, since infoEvent is used without a
            // null check.
            for ( C2CEvent event : C2CEvent.values() ) {
                if ( message == event.intValue() ) {
                    infoEvent = event;
                }
            }

            infoEvent.setLine( line );

            // errCode only matters when it equals the C2C_PROCESSING code; any other value clears
            // the sub-event here.
            if ( C2CSubEvent.C2C_PROCESSING.code == errCode ) {
                infoEvent.setSubEvent( C2CSubEvent.C2C_PROCESSING );
            } else {
                infoEvent.setSubEvent( null );
            }

            infoEvent.setCallInfo( callInfo );
            callbackEvent( infoEvent );
        } else if ( object instanceof C2CResourceInfo ) {
            C2CResourceInfo resourceInfo = (C2CResourceInfo) object;
            C2CEvent infoEvent = C2CEvent.C2C_RELEASE_DONE;
            infoEvent.setLine( line );
            infoEvent.setResourceInfo( resourceInfo );
            callbackEvent( infoEvent );
        } else if ( object instanceof C2CExtraInfo ) {
            C2CExtraInfo extraInfo = (C2CExtraInfo) object;
            C2CEvent infoEvent = C2CEvent.C2C_REGISTER_DONE;
            infoEvent.setLine( line );
            infoEvent.setExtraInfo( extraInfo );
            callbackEvent( infoEvent );
        }
    }

    /**
     * 啟動 Callback C2CEvent
     */
    private synchronized void callbackEvent( C2CEvent event ) {
        // Synchronized on the handle, as are addListener, removeListener and isAddedListener. A
        // listener change from another thread therefore waits until the current event has reached
        // every listener. A listener may add or remove listeners from inside its callback on the
        // same thread, because the monitor is reentrant and the set iterates over a snapshot. Such
        // changes apply from the next dispatch.
        for ( C2CListener listener : listenerSet ) {
            listener.receiveMessage( event );
        }
    }

    /**
     * 啟動 Callback C2CCommand
     */
    private synchronized void callbackCommand( C2CChannel channel, C2CCommand command ) {
        // Same locking rule as callbackEvent; commands and events never interleave their delivery.
        for ( C2CListener listener : listenerSet ) {
            listener.receiveCommand( channel, command );
        }
    }

    /**
     * JNI 方法, 初始化 C2C Connection
     */
    private native int _initialize( String svr_ip_port, String reg_account, String reg_pwd );

    /**
     * JNI 方法, 初始化 C2C Connection
     *
     * @param initParm : 初始化資訊與緩衝池設定資訊
     */
    private native int _initialize2( C2CInitInfo initParm );

    /**
     * JNI 方法, 關閉 C2C Connection
     */
    private native int _deInitialize();

    /**
     * JNI 方法, 設定帳戶控制權限
     *
     * @param loginAcc  : 帳號
     * @param loginPwd  : 密碼
     * @param authLevel : 權限
     */
    private native int _setLocalAuthentication( String loginAcc, String loginPwd, int authLevel );

    /**
     * JNI 方法, 啟用帳戶控制權限
     *
     * @param enable : 啟用
     */
    private native void _enableLocalAuthentication( boolean enable );

    /**
     * JNI 方法, 啟用 Version2 格式
     */
    private native void _enableVersion2();

    /**
     * JNI 方法, 執行註冊認證流程
     */
    private native int _startRegisterProcess( String parm1, String parm2, String parm3 );

    /**
     * JNI 方法, 執行註冊認證流程
     */
    private native int _startRegisterProcess2( String svr_ip_port, String reg_account, String reg_pwd, String configInfo );

    /**
     * JNI 方法, 中斷目前連線連接
     *
     * @param line : 欲中斷的線號
     */
    private native int _terminateConnection( int line );

    /**
     * JNI 方法, 啟動連線
     *
     * @param peerId   : 對端 Peer Id
     * @param account  : 撥號帳號
     * @param password : 撥號密碼
     * @param message  : 撥號訊息
     */
    private native int _startConnection( String peerId, String account, String password, String message );

    /**
     * JNI 方法, 啟動連線(強制 Relay)
     *
     * @param peerId   : 對端 Peer Id
     * @param account  : 撥號帳號
     * @param password : 撥號密碼
     * @param message  : 撥號訊息
     */
    private native int _startConnectionEnforceRelay( String peerId, String account, String password, String message );


    /**
     * JNI 方法, 取得註冊UID
     *
     * @param sn_length : 序號的長度
     * @param prefix    :前置碼
     */
    private native String _getRegistrationUID( String sn_length, String prefix );


    /**
     * JNI 方法, 產生與註冊UID對應的註冊密碼
     * <p/>
     * @param uid : 該帳戶序號ID
     */
    private native String _getRegistrationPassword( String uid );

    /**
     * JNI 方法, 取得等級
     *
     * @param line : 欲取得等級的線號
     */
    private native int _getAuthLevel( int line );

    /**
     * JNI 方法, 重置通知機制
     */
    private native int _resetAllNotification();

    /**
     * JNI 方法, 發送通知給指定的用戶
     *
     * @param peerUID        : 對端 Peer's UID
     * @param peerPWD        : 對端密碼
     * @param notifyTime     : 指定推播發送時間 (Absolute Value)
     * @param executeCommand : 命令碼
     */
    private native int _sendNotification2DesignatedUser( String peerUID, String peerPWD, int notifyTime, String executeCommand );

    /**
     * JNI 方法, 傳送 byte Command 至對端裝置
     *
     * @param peerId   : 設備登陸碼
     * @param account  : 用戶帳號
     * @param password : 用戶密碼
     * @param cmdMsg   : 傳送之資料內容
     */
    private native int _sendByteCommand( String peerId, String account, String password, byte[] cmdMsg, int cmdSize );

    private native int _sendByteCommandViaConnection( int line, byte[] cmdMsg, int cmdSize );

    /**
     * JNI 方法, 傳送 RTCP Command 至通道對端
     *
     * @param line      : line id
     * @param tag       : 命令碼名稱
     * @param content   : 訊息內容
     */
    private native int _sendCommandByRtp( int line, String tag, String content, boolean rtcp );

    /**
     * Reached only through the deprecated three-argument sendCommandByRtp.
     */
    @Deprecated
    private native int sendCommandByRtp_StringArgs( int line, String tag, String content );

    @Deprecated
    private native int sendCommandByRtp_ByteArgs( int line, int kind, byte[] data, int size );

    /**
     * JNI 方法, 當對端無連線時，以本端帳號代為發送命令至對端
     *
     * @param peerId   : 對端裝置的 Peer's UID
     * @param loginAcc : 註冊帳號
     * @param loginPwd : 註冊密碼
     * @param cmdMsg   : command 內容
     */
    private native int _sendCommandByProtocol( String peerId, String loginAcc, String loginPwd, String cmdMsg );

    /**
     * JNI 方法, 當對端無連線時，以本端帳號代為發送命令至對端
     *
     * @param peerId   : 對端裝置的 Peer's UID
     * @param loginAcc : 註冊帳號
     * @param loginPwd : 註冊密碼
     * @param cmdMsg   : command 內容
     */
    private native int sendCommandByProtocol_StringArgs( String peerId, String loginAcc, String loginPwd, String cmdMsg );

    /**
     * Reached only through the deprecated byte overload of sendCommandByProtocol.
     */
    private native int sendCommandByProtocol_ByteArgs( String peerId, String loginAccount, String loginPasswd,
                                                      int kind, byte[] data, int type );

    /**
     * JNI 方法, 經由既有連線發送命令至對端
     *
     * @param line   : 線號
     * @param cmdMsg : command 內容
     */
    private native int _sendCommandByProtocolViaConnection( int line, String cmdMsg );

    /**
     * JNI 方法, 經由既有連線發送命令至對端
     *
     * @param line   : 線號
     * @param cmdMsg : command 內容
     */
    private native int sendCommandByProtocolViaConnection_StringArgs( int line, String cmdMsg );


    /**
     * Reached only through the deprecated byte overload of sendCommandByProtocolViaConnection.
     */
    private native int sendCommandByProtocolViaConnection_ByteArgs( int line, int kind, byte[] data, int size );

    /**
     * JNI 方法, 取得 C2C SDK 版本號
     */
    private native String getVersionString();

    /**
     * JNI 方法, 監聽 Received frame 標記檔
     */
    private native void _streamingCallback();

    /**
     * JNI 方法, 啟用 CSBC Lib
     */
    private native void _enableCSBCLib();

    /**
     * JNI 方法, 由使用者端送出視訊資料
     */
    public native int videoPutInData( int line, byte[] data, int length,
                                      int payloadType, int timeStamp, int frameRate, int videoFrameType,
                                      int frameSeq, int syncFrame, int sendCallback );

    /**
     * JNI 方法, 由使用者端送出音訊資料
     */
    public native int audioPutInData( int line, byte[] data, int length, int payloadType,
                                      int frameRate, int frameSeq, int sendCallback );

    /**
     * JNI 方法, 取得當前裝置時鐘
     */
    public native long getCurrentTimestamps();

    /**
     * JNI 方法, 取得 SDK 可設置之最大線路數
     */
    public native int getMaxSupportedMediaLine();

    /**
     * JNI 方法, 取得 SDK 預設 socket buffer 大小
     */
    public native int getDefaultSocketBufferSize();

    /**
     * JNI 方法, 設定 SDK socket buffer 大小
     */
    public native int setDefaultSocketBufferSize( int socketSize );

    /**
     * JNI 方法, 發送 Alert Message
     *
     * @param targetUid  : 對端 Peer's UID
     */
    public native int sendAlert( String targetUid, int targetCode, String message );

    /**
     * JNI 方法, 設置通知機制
     *
     * @param peerUID        : 對端 Peer's UID
     * @param peerPWD        : 對端密碼
     * @param priorityInSecs : 設定在 <後者> 秒數內發送通知
     */
    public native int setNotification( String peerUID, String peerPWD, int priorityInSecs );

    /**
     * JNI 方法, 取得 SDK 允許最大 Byte Command 長度
     */
    public native int getMaxByteCommandSize();

    /**
     * JNI 方法, 取得 SDK 允許最大 RTP Command 長度
     */
    public native int getMaxRtpCommandSize();

    /**
     * JNI 方法, 查詢是否為每台裝置的專屬 IP，且綁定在同一個 Domain 下
     */
    public native int queryNotification( String peerId, String domainId );

    /**
     * JNI 方法, 取得允許最大等待至裝置回應Alert之秒數
     */
    public native int getMaxValidFeedbackSize();

    /**
     * JNI 方法, 取得對端目前的傳輸模式
     *
     * @param line : 欲取得傳輸模式的線號
     */
    public native int queryTransmissionMode( int line );

    /**
     * JNI 方法, 強制釋放目前連線線路
     *
     * @param line : 欲中斷的線號
     */
    @Deprecated
    public native int releaseSocketControl( int line );

    public native int getReferenceRandomString( int resultType, String groupCode, int length );

    public native void enableExtension();

    public native int rejectCurrentRequest( int line );

    public native int acceptCurrentRequest( int line );

    public native int redoRegistration();

    public native boolean isRegistrationDone();

    public native int setPacketLossEventTriggerDuration( int seconds );

    public native boolean showDebugMessage( boolean flag );

    public native int setC2CNotification( String peerId, String password, int ext );

    public native int setTcpRelayFirst( boolean flag );

    public native int setLowBandwidthMode( int line, boolean enable );

    public native int setStrictnessOfQoS( int line, int qos_level );

    public native int setRegistrationPollingMode( int mode );

    public native void stopMediaSession( int line );

    public native void stopAllMediaSession();

    public native boolean isAnyMediaSessionAlive();

    public native boolean isMediaSessionAlive( int line );

    public native void mediaBufferReset( int line );

    /**
     * These codes are compared with event numbers that come from native code, so the values must
     * not change. They are not in numeric order, for example C2C_RECV_404 is 0x000C and
     * C2C_RECV_BUSY is 0x000D. Look codes up by value, not by position.
     */
    public interface Message {
        /************************* Registraion Event ***************************************************************************************/
        public static final int C2C_REGISTERING = 0x0001;        // 註冊中
        public static final int C2C_REGISTER_AGAIN = 0x0002;        // 重新註冊（UID重複）
        public static final int C2C_REGISTER_DONE = 0x0003;        // 完成註冊
        public static final int C2C_REGISTER_FAIL = 0x0004;        // 註冊失敗

        /************************* Establish Event ***************************************************************************************/
        public static final int C2C_OUTGOING_STATE = 0x0005;        // 嘗試撥號
        public static final int C2C_OUTGOING_ERROR = 0x0006;        // 撥號出現錯誤
        public static final int C2C_INCOMING_STATE = 0x0007;        // 偵測到來電
        public static final int C2C_INCOMING_ERROR = 0x0008;        // 來電處理中發生錯誤
        public static final int C2C_REMOTE_RSP = 0x0009;        // 已從對端取得媒體資訊
        public static final int C2C_P2P_MODE = 0x000A;        // P2P 連線建立
        public static final int C2C_RELAY_MODE = 0x000B;        // RELAY 連線建立
        public static final int C2C_RECV_BUSY = 0x000D;        // 對端忙線
        public static final int C2C_RECV_404 = 0x000C;        // 無效的被呼者
        public static final int C2C_CALL_TERMINATED = 0x0010;        // 終止連線
        public static final int C2C_CONNECT_TIMEOUT = 0x0011;        // 連線逾時
        public static final int C2C_LAN_SCAN_TIMEOUT = 0x0012;        // L2 搜尋逾時
        public static final int C2C_LAN_SCAN_ERROR = 0x0013;        // L2 發生錯誤
        public static final int C2C_NOANSWER = 0x000E;        // 對端未回應
        public static final int C2C_PACKET_LOSS = 0x000F;        // 封包遺失率過高
        public static final int C2C_QOS_LEVEL_DOWN = 0x0017;
        public static final int C2C_QOS_LEVEL_UP = 0x0018;

        public static final int C2C_CONNECT_STATE = 0x002A;
        public static final int C2C_CONNECT_ERROR = 0x002B;
        public static final int C2C_CONNECT_P2P = 0x002C;
        public static final int C2C_CONNECT_RELAY = 0x002D;
        /************************* Servcie Information************************************************************************************/
        public static final int C2C_LOGOUT_BY_SVR = 0x0019;        // 非正常登出伺服器(被踢下線)
        public static final int C2C_RELEASE_DONE = 0x001A;        // C2C實現釋放
        public static final int C2C_RELEASE_FAIL = 0x001B;        // C2C登出伺服器失敗
        public static final int C2C_RECV_ALERT = 0x001C;        // 接收到對端alert
        public static final int C2C_SETUP_DONE = 0x001D;        // 完成連線建置，且交換完 Network Info 訊息
        public static final int C2C_SETUP_ERROR = 0x001E;        // 在連線註冊發生錯誤
        public static final int C2C_RECV_4XX = 0x001F;        // 伺服器回應錯誤
        public static final int C2C_ARDT_DONE = 0x0020;        // 轉接成功, 但不會進入 connection control
        public static final int C2C_ARDT_FAIL = 0x0021;        // 轉接失敗, 但不會進入 connection control
        public static final int C2C_RELEASE_REQ = 0x0022;        // 即將釋放佔線機制
        public static final int C2C_ARDT_REQ = 0x0023;
        public static final int C2C_REQ_CANCELED = 0x0024;        //本地Request 已經被收回
        public static final int C2C_INFO_MSG = 0x0025;        // 收到 SIP info 訊息
        public static final int C2C_INFO_ACK = 0x0026;        // 收到 SIP info ACK 訊息
        public static final int C2C_BYTE_MESSAGE = 0x0027;        // 收到 Byte info 訊息
        public static final int C2C_BYTE_ACK = 0x0029;        // 收到 Byte info ACK 訊息
        public static final int C2C_BYTE_ERROR = 0x0028;

        /*********************** Command Information*****************************************************************************************/
        public static final int C2C_COMMAND_MESSAGE = 0x0014;        // 收到 RTP Command 訊息
        public static final int C2C_COMMAND_ERROR = 0x0015;        // 發生 RTP Command 錯誤
        public static final int C2C_COMMAND_ACK = 0x0016;        // 收到 RTP Command ACK 訊息
    }

    /**
     * Sub-event codes arrive from native code together with an event. 0 means success, and
     * onMessage skips the sub-event lookup for it.
     */
    public interface SubEvent {
        public static final int C2C_SUCCESS = 0;
        public static final int C2C_ERROR_OCCUR = 1;        // 發生預料之外錯誤
        public static final int C2C_UNAUTHORIZED = 2;        // 帳號密碼錯誤
        public static final int C2C_INVALID_ACCOUNT = 3;        // 無效帳號
        public static final int C2C_SRV_DISCONNECT = 4;        // 伺服器主動路線
        public static final int C2C_SRV_NO_RESP = 5;        // 伺服器連線逾時
        public static final int C2C_NEED_AUTH = 6;
        public static final int C2C_PROCESSING = 7;
        public static final int C2C_REMOTE_BUSY = 8;    //對端忙線(其他訊息已經被對端接收)
        public static final int C2C_REMOTE_UNREACHED = 9;    //對端不存在(沒有訊息能發給對端)
        public static final int C2C_REMOTE_NO_RESP = 10;
        public static final int C2C_LOCAL_BUSY = 11;
        public static final int C2C_MESSAGE_TOO_LARGE = 12;
        public static final int C2C_FORBIDDEN = 13;
        public static final int C2C_TIMEOUT = 14;  // 逾時
        public static final int C2C_RELAY_FAIL = 15;  // 轉發失敗
        public static final int C2C_RELAY_NO_RESP = 16;  // 轉發逾時
        public static final int C2C_UNAVAILABLE = 17;  // Service Unavailable
        public static final int C2C_INVALID_ARGS = 18;  // Invalid Arguments
        public static final int C2C_INVALID_STATE = 19;  //無效狀態
        public static final int C2C_SOCKET_ERROR = 20;  // Relay Socket not alive
        public static final int C2C_STARTUP_FAIL = 21;  // 開啟失敗
        public static final int C2C_GET_INFO_FAIL = 22;  // 取得讀取資訊失敗
        public static final int C2C_NOT_ALLOWED = 23;  // 不被允許
        public static final int C2C_BAD_FORMAT = 24;
        public static final int C2C_OUT_OF_MEMORY = 25;
        public static final int C2C_INVALID_FRAME = 26;                          // 無效的資料封包
        public static final int C2C_BUFFER_OVERFLOW = 27;                        // 緩衝池超限
        public static final int C2C_REDIRECT = 28;
        public static final int C2C_OP_DENIED = 29;                        //Operation denied, try again later
        public static final int C2C_NO_RESOURCE = 30;
        public static final int C2C_SVR_FAIL = 31;
        public static final int C2C_TRYING = 32;                        //連線較長時間需要通知
    }

    /**
     * JPG and JPEG are two names for the same code 26. The deprecated constants at the top of the
     * class repeat these values.
     */
    public interface PayloadType {

        /************************* Video Payload Types *********************************************************************************/
        public static final int JPG = 26;        // MJPEG
        public static final int JPEG = 26;        // MJPEG
        public static final int MPEG4 = 30;
        public static final int H263 = 34;        // H.263
        public static final int H264 = 35;        // H264

        /************************* Audio Payload Types *********************************************************************************/
        public static final int G711_U = 0;        // G.711_U
        public static final int G711_A = 8;        // G.711_A
        public static final int PCM_8K = 4;        // PCM_8K Sampling Rate (in Hz)
        public static final int ADPCM = 5;        // ADPCM_8K
        public static final int PCM_11K = 6;        // PCM_11K
        public static final int PCM_16K = 7;        // PCM_16K
        public static final int G711_16 = 9;        // G.711 16 bit linear PCM
        public static final int ADPCM_11K = 10;       // ADPCM_11K
        public static final int ADPCM_16K = 11;       // ADPCM_16K
        public static final int G729 = 18;       // G.729
        public static final int AAC = 96;       // AAC

    }

    /**
     * Same values as the RTP_COMMAND_* constants on C2CHandle; the two sets must stay equal.
     */
    public interface StreamCommandCallback {
        /************************* RTP Command Type *****************************************************************************************/
        public static final int RTP_COMMAND_MESSAGE = 128;    // 收到 RTP command 訊息
        public static final int RTP_COMMAND_ACK = 129;    // command 回應
        public static final int RTP_COMMAND_ERROR = 130;    // 發生 RTP Command 錯誤
        public static final int RTP_COMMAND_TIMEOUT = 131;    // 已送出的command未在時限內收到對方回應

        String receiveCommandStream( int line, int type, String tag, String msg );
    }

    public interface StreamStateCallback {
        void onStreamStart( int line );

        void onStreamStop( int line );
    }

    /**
     * Extends PayloadType so implementers can use the payload codes by simple name when reading
     * payloadType.
     */
    public interface MediaStreamCallback extends PayloadType {

        /************************* Video Frame Type *****************************************************************************************/
        public static final int FRAME_TYPE_P = 0;        // VIDEO_P_FRAME
        public static final int FRAME_TYPE_I = 1;        // VIDEO_I_FRAME
        public static final int FRAME_TYPE_IDR = 2;        // VIDEO_IDR_FRAME

        void receiveVideoStream( int lineId, byte[] data, int length,
                                 int payloadType, int timeStamp, int frameRate, int videoFrameType, int frameSeq );

        void receiveAudioStream( int lineId, byte[] data, int length,
                                 int payloadType, int frameRate, int frameSeq );
    }

    /**
     * Extends Message and SubEvent so the event and sub-event codes passed to
     * receiveProtocolMessage are reachable by simple name.
     */
    public interface ProtocolMessageCallback extends Message, SubEvent {
        /**
         * 接收 Protocol 訊息
         */
        Object receiveProtocolMessage( int lineId, int event, int subEvent, Bundle payload );
    }
}
