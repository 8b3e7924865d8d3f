/*
 * Binds a server socket and feeds accepted connections to RequestProcessor workers. run starts
 * three workers that share RequestProcessor's static queue, then loops forever handing each
 * accepted socket to processRequest.
 */
package com.syvovio.inface.net.NetworkDCC.HttpServer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class WebServer extends Thread {

    private final static String TAG="WebServer";
    private static final String DCCTAG="DCCLOG ----- devuser ";
    private File documentRootDirectory;
    private String indexFileName = "log.txt";
    private ServerSocket server;
    private int numThreads = 3;
    
    private Context mContext = null;
    
    /**
     * Requires an existing directory and binds the port at construction, so a port already in use
     * throws IOException here rather than in run.
     */
    public WebServer(Context context, File documentRootDirectory, int port, String indexFileName)
        throws IOException {      
        mContext = context;
        if(!documentRootDirectory.isDirectory()) {
            throw new IOException(documentRootDirectory+"does not exist as a directory");
        }
        this.documentRootDirectory = documentRootDirectory;
        this.indexFileName = indexFileName;
        this.server = new ServerSocket(port);
    }
    
    public WebServer(Context context, File documentRootDirectory, int port) throws IOException {
        this(context, documentRootDirectory, port, "log.txt");
    }
    
    /**
     * Port 8060 is the one RecordDTV puts in its stream addresses.
     */
    public WebServer(Context context, File documentRootDirectory) throws IOException {
       this(context, documentRootDirectory, 8060, "log.txt");
    }
    
    @Override
    public void run() {
        // All workers are started before the first accept, so queued sockets always have a thread
        // waiting for them.
        for(int i = 0; i < numThreads; i++) {
            Thread t = new Thread(new RequestProcessor(mContext, documentRootDirectory, indexFileName));
                t.start();
        }
        Log.i(TAG, DCCTAG+"Accepting connectiongs on port "+server.getLocalPort());
        Log.i(TAG, DCCTAG+"Document Root: "+documentRootDirectory);
        
        while(true) {
            try {
                // Accept failures are ignored, and the loop keeps accepting.
                Socket request = server.accept();
                RequestProcessor.processRequest(request);
            }catch (IOException ex) {

            }
        }
    }
}
