package com.zennora;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class TCPClient
{
    private static final String TAG = "TCPClient";

    private volatile boolean mRun = false;

    private PrintWriter mBufOut;
    private BufferedReader mBufIn;
    public boolean isLive = true;
    private Socket socket = null;

    public static final String SERVER_IP = "10.10.10.254"; 
    public static final int SERVER_PORT = 80;

    private String mServerMsg;
    private OnMessageReceived mMessageListener = null;

    public TCPClient(OnMessageReceived listener)
    {
        mMessageListener = listener;
    }

    /**
     * Returns false before run has connected, after stopClient, or once the writer has failed.
     * PrintWriter swallows IO errors, so checkError is the only failure signal.
     */
    public boolean sendMsg(String message)
    {
        boolean sent = false;
        if( mBufOut != null && !mBufOut.checkError())
        {
            mBufOut.println(message);
            sent = true;
        }
        return sent;
    }

    public void stopClient(){

        mRun = false;

        if (mBufOut != null) {
            mBufOut.flush();
            mBufOut.close();
        }

        mBufIn = null;
        mBufOut = null;

    }

    /**
     * Blocks the calling thread until mRun is false, the server closes the connection or the
     * socket fails, so run it off the UI thread.
     */
    public void run()
    {

        mRun = true;

        try {
            InetAddress serverAddr = InetAddress.getByName(System.getProperty("ez.see.camera.host", SERVER_IP));

            socket = new Socket(serverAddr, Integer.getInteger("ez.see.camera.port", SERVER_PORT));

            try {

                // Autoflush is on, so each println goes out at once.
                mBufOut = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

                mBufIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                isLive = true;


                while (mRun) {
                    // readLine blocks, so stopClient takes effect only after the next line or end
                    // of stream. A null line means the server closed the connection, so the loop ends.
                    mServerMsg = mBufIn.readLine();
                    if (mServerMsg == null)
                        break;
                    if (mServerMsg != null && mMessageListener != null) {
                        mMessageListener.messageReceived(mServerMsg);

                    }
                    try{
                        Thread.sleep(500);
                    }
                    catch(InterruptedException e){
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "<<< S: Error", e);
                isLive = false;
            } finally {
                // Reached whenever the socket was created, so socketClosed fires after both a
                // normal stop and an error.
                socket.close();
                isLive = false;
                if(mMessageListener != null){
                    mMessageListener.socketClosed();
                }
                Log.d(TAG, "<<< Socket Closed");
            }

        } catch (Exception e) {
            isLive = false;
            Log.e(TAG, "<<< C: Error", e);
        }

    }

    public boolean isConnected(){
        if(socket != null){
            return socket.isConnected();
        }
        else
            return false;
    }

    public interface OnMessageReceived{
        void messageReceived(String msg);
        void socketClosed();
    }
}
