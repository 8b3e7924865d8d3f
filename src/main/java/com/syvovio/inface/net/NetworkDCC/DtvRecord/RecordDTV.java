/*
 * Tracks the state of a TV recording and exposes its data through a shared memory region so it can
 * be streamed over HTTP. init registers a receiver for start, pause and stop broadcasts. The start
 * broadcast stores the channel details, gets a file descriptor from the TV player, wraps it in a
 * MemoryFile and sets the status to ready. Each broadcast also reports a numbered event to
 * NetworkDCCUtils. prvStatus is written on the receiver's thread and polled by HTTP worker
 * threads, which call read to copy one block at a time while the status is ready.
 */
package com.syvovio.inface.net.NetworkDCC.DtvRecord;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.syvovio.inface.net.NetworkDCC.NetworkDCCUtils;
import com.syvovio.tvos.common.TVManager;
import com.syvovio.tvos.common.exception.TVManagerNotInitException;

import java.io.FileDescriptor;
import java.io.IOException;

public class RecordDTV {

    private final static String TAG="RecordDTV";
    private static final String DCCTAG="DCCLOG ----- devuser ";
    private final static String PVR_START_BROADCAST = "com.syvovio.pvr.start";
    private final static String PVR_PAUSE_BROADCAST = "com.syvovio.pvr.pause";
    private final static String PVR_STOP_BROADCAST = "com.syvovio.pvr.stop";
    
    public static final int READY_RECORD   = 1;
    public static final int PAUSE_RECORD   = 2;
    public static final int STOP_RECORD    = 3;
    public static final int UNKONW_RECORD  = 4;
    
    /**
     * Size of the MemoryFile region, 0x18000 = 98304 bytes; read rejects any caller buffer shorter
     * than this.
     */
    private int bufLen            = 0x18000;
    /**
     * Replaced on every start broadcast and read from HTTP worker threads, hence volatile.
     */
    private volatile MemoryFile mmf;
    
    /**
     * Channel ID from the last start broadcast, -1 if the extra was absent; passed to
     * refreshRecBuffer after each read.
     */
    private int recordID       = 0;
    private String prgname     = "CHANNELName";
    private String url         = "";
    
    /**
     * Start and end times from the START and END extras, -1 when absent; they are only logged
     * here.
     */
    long stime = -1;
    long etime = -1;
    
    /**
     * Fetched from the TV player once and reused by later start broadcasts; only the MemoryFile is
     * rebuilt each time.
     */
    private ParcelFileDescriptor pfd = null;
    /**
     * Once set true, none of these three flags is cleared in this class, so prvStatus is what
     * reflects the latest broadcast.
     */
    private boolean isReadyRecord = false;
    private boolean isPauseRecord = false; 
    private boolean isStopRecord = false;
    
    /**
     * Latest state set by the receiver, one of the four constants above; it starts as
     * UNKONW_RECORD, so HTTP readers wait until the first broadcast.
     */
    private volatile int prvStatus = UNKONW_RECORD;
    
    private Context mContext = null;    
    private static RecordDTV mRecordDTV = null;
    /**
     * Lazily creates the single instance under the class lock; the context from the first call is
     * kept and later contexts are ignored.
     */
    public static RecordDTV getInstance(Context context) {        
        synchronized (RecordDTV.class) {
            if(mRecordDTV == null) {
                Log.d(TAG, DCCTAG+"Create NetworkDCCUtils");
                
                mRecordDTV = new RecordDTV(context);
            }         
        }
        Log.i(TAG, DCCTAG+"call NetworkDCCUtils.getInstance() pid : " + Binder.getCallingPid());
        return mRecordDTV; 
    }
    
    private RecordDTV(Context context) {
        mContext = context;        
    }
    
    /**
     * Must be called before any broadcast can move the status out of UNKONW_RECORD.
     */
    public void init() {
        registerRecordTSRecveiver();
    }
    
    /**
     * Copies jniBufLen bytes from the memory region into buffer, then asks the TV player to
     * refresh the record buffer for recordID. It returns the count from readBytes, or -1 if the
     * copy throws (for instance when mmf is still null). If the buffer check fails, it returns
     * jniBufLen itself.
     */
    public int read(byte[] buffer) throws IOException, TVManagerNotInitException {
        int srcPos = 0;
        int destPos = 0;
        int iret = -1;
        
        int jniBufLen = TVManager.getInstance(mContext).getTVPlayer().getBaseLength();          
        Log.i(TAG, DCCTAG+"[jni]"+jniBufLen);
        
        // A rejected buffer returns jniBufLen rather than a byte count: with jniBufLen 0 the
        // caller gets 0 and nothing is copied, and a 65536-byte buffer fails against bufLen 98304.
        if( (null == buffer)
            ||(buffer.length < bufLen)
            ||(buffer.length < jniBufLen)
            ||(jniBufLen == 0) ) {
            Log.i(TAG, DCCTAG+"bufLen is not right");
            return jniBufLen;
        }
        try {        
            Log.i(TAG, DCCTAG+"[]"+mmf+";"+buffer.toString()+";"+srcPos+";"+destPos+";"+jniBufLen);
            // Both offsets are zero, so every call copies from the start of the region into the
            // start of buffer.
            iret = mmf.readBytes(buffer, srcPos, destPos, jniBufLen); 
            
            Log.i(TAG, DCCTAG+"[jniBufLen]"+jniBufLen+"[iret]"+iret);
            TVManager.getInstance(mContext).getTVPlayer().refreshRecBuffer(recordID);
        }catch(Exception e) {
            Log.i(TAG, DCCTAG+e);
            e.printStackTrace();
        }
        return iret;
    }
    
    public boolean isReady() {
        return isReadyRecord;
    }
    
    public boolean isPause() {
        return isPauseRecord;
    }
    
    public boolean isStop() {
        return isStopRecord;
    }
    
    public int getPrvStatus() {
        return prvStatus;
    }
    
    /**
     * CAPTURE_TV_INPUT is the broadcast permission, so only senders holding it reach the receiver;
     * the null handler makes onReceive run on the main thread.
     */
    private void registerRecordTSRecveiver() {        
        IntentFilter config_filter = new IntentFilter();
        config_filter.addAction(PVR_START_BROADCAST);
        config_filter.addAction(PVR_PAUSE_BROADCAST);
        config_filter.addAction(PVR_STOP_BROADCAST);
        mContext.registerReceiver(new RecordTSReceiver(), config_filter, Manifest.permission.CAPTURE_TV_INPUT, null);
    }
    
    /**
     * Handles the three PVR actions; start and stop match the action ignoring case, while pause
     * matches exactly.
     */
    private class RecordTSReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if(PVR_START_BROADCAST.equalsIgnoreCase(intent.getAction())) {                
                Log.i(TAG, DCCTAG+"[get Action]");
                // Missing extras leave recordID at -1 and prgname and url null; prgname is then
                // used in the stream addresses sent below.
                recordID = intent.getIntExtra("CHANNELID", -1);
                prgname  = intent.getStringExtra("CHANNELName");
                url      = intent.getStringExtra("URL");
                
                Log.i(TAG, DCCTAG+"get dtv poster URL : " + url);

                stime   = intent.getLongExtra("START", -1);
                etime   = intent.getLongExtra("END", -1);
                Log.i(TAG, DCCTAG+"[recordID]"+recordID+"[prgname]"+prgname
                           +"[stime]"+stime+"[etime]"+etime);
                try {
                    // Waits one second before fetching the descriptor; an interrupt only prints
                    // the trace and processing continues.
                    Thread.sleep(1000);
                } catch  (InterruptedException e) {  
                    e.printStackTrace();
                }
                try {  
                    if(null == pfd) {
                        pfd = TVManager.getInstance(mContext).getTVPlayer().getFileDescriptor();  
                    }
                    if(null != pfd) {    
                        FileDescriptor fd = pfd.getFileDescriptor(); 
                        Log.i(TAG, DCCTAG+"[pfd]"+pfd+"[fd]"+fd);
                        try {
                            // Wraps the descriptor as a region of bufLen bytes; if this throws,
                            // mmf keeps its previous value, which is null on the first start.
                            mmf = new MemoryFile(fd, "PVRMemory", bufLen);          
                            Log.i(TAG, DCCTAG+"[mmf]"+mmf);
                        } catch (IOException e) {
                            Log.i(TAG, DCCTAG+"[E]"+e.getMessage());
                        }
                    } else {
                        Log.i(TAG, DCCTAG+"pfd is null");
                    }
                } catch (TVManagerNotInitException e) {    
                    e.printStackTrace();
                }
                // The status becomes ready even when no descriptor or region was obtained; read on
                // a null mmf then returns -1, which ends the streaming loop.
                isReadyRecord = true;
                prvStatus = READY_RECORD;
                
                Log.i(TAG, DCCTAG+"NetworkDCCUtils.getInstance(mContext).getHostIp() : "+NetworkDCCUtils.getInstance(mContext).getHostIp());
                NetworkDCCUtils.getInstance(mContext).DCCSendDTVRecordInfo(NetworkDCCUtils.HDMI_PORT4,
                                                                           1,
                                                                           prgname,
                                                                           url,
                                                                           1);
                NetworkDCCUtils.getInstance(mContext).DCCSendDTVRecordInfo(NetworkDCCUtils.HDMI_PORT4,
                                                                           2,
                                                                           prgname,
                                                                           "http://"+NetworkDCCUtils.getInstance(mContext).getHostIp()+":8060/"+prgname,
                                                                           1);
            } else if(PVR_PAUSE_BROADCAST.equals(intent.getAction())) {
                Log.d(TAG, DCCTAG+"receive pause broadcast!!");
                isPauseRecord = true;
                prvStatus = PAUSE_RECORD;
                
                // Pause reports event code 3 with the same stream address; meanwhile the streaming
                // loop sleeps until the status changes.
                NetworkDCCUtils.getInstance(mContext).DCCSendDTVRecordInfo(NetworkDCCUtils.HDMI_PORT4,
                                                                           3,
                                                                           prgname,
                                                                           "http://"+NetworkDCCUtils.getInstance(mContext).getHostIp()+":8060/"+prgname,
                                                                           1);
            } else if(PVR_STOP_BROADCAST.equalsIgnoreCase(intent.getAction())) {
                Log.d(TAG, DCCTAG+"receive stop broadcast!!");
                isStopRecord = true;
                prvStatus = STOP_RECORD;
                
                // Stop reports code 4; the streaming loop sees STOP_RECORD and ends its response.
                NetworkDCCUtils.getInstance(mContext).DCCSendDTVRecordInfo(NetworkDCCUtils.HDMI_PORT4,
                                                                           4,
                                                                           prgname,
                                                                           "http://"+NetworkDCCUtils.getInstance(mContext).getHostIp()+":8060/"+prgname,
                                                                           1);
            }
        }
    }
}
