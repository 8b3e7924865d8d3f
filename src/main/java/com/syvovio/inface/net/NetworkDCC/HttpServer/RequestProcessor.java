/*
 * Serves HTTP requests on sockets handed over by WebServer, using a queue shared by all worker
 * instances. processRequest appends a socket and wakes waiting workers. Each run loop takes the
 * oldest socket, reads the header, and either sends a file found under the document root or
 * streams recording data from RecordDTV until it stops. Non-GET requests get a 404 page, and every
 * connection is closed after one response.
 */
package com.syvovio.inface.net.NetworkDCC.HttpServer;

import android.content.Context;
import android.util.Log;

import com.syvovio.inface.net.NetworkDCC.DtvRecord.RecordDTV;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RequestProcessor implements Runnable {

    private final static String TAG="RequestProcessor";
    private static final String DCCTAG="DCCLOG ----- devuser ";
    /**
     * Static, so all workers share one FIFO queue; the list is also the lock and monitor for the
     * wait/notify handoff.
     */
    private static List<Socket> pool = new LinkedList<Socket>();
    private File documentRootDirectory;
    private String indexFileName = "log.txt";
    private Context mContext = null;
    /**
     * Bounds both the header read and each file-copy chunk; a header longer than 8192 bytes is cut
     * off.
     */
    private static final int BUFSIZE = 8192;

    /**
     * Throws if the path names a file; the root is made canonical when possible, and a null index
     * name keeps "log.txt".
     */
    public RequestProcessor(Context context, File documentRootDirectory, String indexFileName) {
        mContext = context;
        if(documentRootDirectory.isFile()) {
            throw new IllegalArgumentException(
                "documentRootDirectory must be a directory, not a file");
        }
        
        this.documentRootDirectory = documentRootDirectory;
        // If canonicalization fails, the path as given is kept, and isUnderRoot canonicalizes
        // again on every check.
        try {
            this.documentRootDirectory = documentRootDirectory.getCanonicalFile();
        } catch(IOException ex) {
          
        }
        if(indexFileName != null) {
            this.indexFileName = indexFileName;
        }
    }
    
    /**
     * Appends to the tail and wakes all waiting workers; one removes the socket and the rest find
     * the queue empty and wait again.
     */
    public static void processRequest(Socket request) {
        synchronized(pool) {
            pool.add(pool.size(), request);
            pool.notifyAll();
        }
    }
    
    @Override
    public void run() {
        String rootString= documentRootDirectory.getPath();
        Log.i(TAG, DCCTAG+"rootString : "+rootString);

        while (true) {
            Socket connection = null;
            BufferedInputStream bufInStream = null;
            BufferedOutputStream bufOutSteam = null;
            // wait for request
            synchronized(pool) {
                // A loop rather than a single check, so a woken worker that finds the queue
                // already drained waits again; interrupts are ignored.
                while(pool.isEmpty()) {
                    try {
                        pool.wait();
                    } catch(InterruptedException ex) {
                        
                    }
                }
                connection = pool.remove(0);
            }
            
            try {  
                String filename = "";
                              
                bufInStream = new BufferedInputStream(connection.getInputStream(), BUFSIZE);
                bufOutSteam = new BufferedOutputStream(connection.getOutputStream(), 102400);              
                String get = ReadHead(bufInStream);
                System.out.println(get);
                // The header is split on spaces only. For "GET /News HTTP/1.1\r\nHost: x" the
                // third token is "HTTP/1.1\r\nHost:", which still passes the startsWith("HTTP/")
                // checks below. With fewer than three tokens, method stays "" and the request
                // takes the non-GET branch.
                String[] strRequest = get.split(" ");
                String method   = "";
                String version  = "";
                if(strRequest.length>2) {
                    method   = strRequest[0];
                    filename = strRequest[1];
                    version  = strRequest[2];
                }
                if(method.equals("GET")) {
                    Log.i(TAG, DCCTAG+"step1:");
                    // A path ending in "/" serves the index file; with the default name, "/"
                    // becomes "/log.txt".
                    if(filename.endsWith("/")) {
                        filename = filename + this.indexFileName;
                    }
                    String contentType =
                        RequestProcessor.guessContentTypeFromName(filename);
                    File theFile = new File(rootString + filename);
                    // Any path that does not exist, or that resolves outside the root, falls
                    // through to the recording stream below; this is how a stream address such as
                    // "/News" is served.
                    if(theFile.exists() && isUnderRoot(theFile)) {
                        Log.i(TAG, DCCTAG+"step2:");
                        BufferedInputStream bufFileInStream = 
                            new BufferedInputStream(new FileInputStream(theFile));
                        // Headers are sent only for HTTP/ versions; otherwise the raw file bytes
                        // follow directly.
                        if(version.startsWith("HTTP/")) { 
                            Log.i(TAG, DCCTAG+"step3:");
                            write(bufOutSteam, "HTTP/1.1 200 OK\r\n");
                            String now = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC));
                            write(bufOutSteam, "Date: " + now + "\r\n");
                           
                            write(bufOutSteam, "Server: JHTTP/1.0\r\n");
                            write(bufOutSteam, "Content-length: " +
                                                (int)theFile.length() + "\r\n");
                            write(bufOutSteam, "Content-type: " + 
                                                    contentType+"\r\n\r\n");
                            bufOutSteam.flush();
                        }
                        // This copy closes both the file stream and the socket output stream when
                        // it finishes.
                        write(bufFileInStream, bufOutSteam);
                        bufOutSteam.flush();
                    }else {
                        Log.i(TAG, DCCTAG+"step4:");
                        if(version.startsWith("HTTP/")) {   
                            Log.i(TAG, DCCTAG+"step5:");
                            // The body is open-ended, so a fixed Content-length is advertised
                            // instead of a real size. The body is whatever write(bufOutSteam)
                            // copies until the recording stops or the copy fails.
                            write(bufOutSteam, 
                               "HTTP/1.1 200 File OK\r\n"+
                                "Server: JHTTP 1.0\r\n"+
                                "Content-length: 1073741824\r\n"+
                                "Content-type: application/octet-stream\r\n\r\n" );
                            bufOutSteam.flush();
                        }
                        write(bufOutSteam);
                        bufOutSteam.flush(); 
                    }
                }else {  // method  dose not equal "GET"
                    Log.i(TAG, DCCTAG+"step6:");
                    // With no HTTP/ version nothing is written, and the connection is only flushed
                    // and closed.
                    if(version.startsWith("HTTP/")) { 
                        Log.i(TAG, DCCTAG+"step7:");
                        write(bufOutSteam,  
                                "HTTP/1.1 404 File Not Found\r\n"+ 
                                "Server: JHTTP 1.0\r\n"+ 
                                "Content-type: text/html\r\n\r\n"+ 
                                "<HTML>\r\n"+ 
                                "<HEAD><TITLE>File Not Found</TITLE>\r\n"+ 
                                "</HEAD>\r\n"+ 
                                "<BODY>"+ 
                                "<H1>HTTP Error 404: File Not Found</H1>\r\n"+  
                                "</BODY></HTML>\r\n");
                              
                    }
                    bufOutSteam.flush();  
                }
            } catch (Exception ex) {
                Log.i(TAG, DCCTAG+"socket exception ex : " + ex);
            } finally {
                // The socket is closed first, which also closes its streams; the later closes may
                // then throw, and any IOException here is ignored.
                try {
                    if(connection != null) {
                        connection.close();
                    }
                    if(bufInStream != null) {
                        bufInStream.close();
                    }
                    if(bufOutSteam != null) {
                        bufOutSteam.close();
                    }
                } catch (IOException ex) {
                    
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator suffix keeps a root of /srv/www from accepting /srv/www2/x. Any IOException counts
     * as outside the root.
     */
    private boolean isUnderRoot(File file) {
        try {
            String root = documentRootDirectory.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.equals(root) || path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Matches suffixes case-sensitively, so "photo.JPG" falls through to application/octet-stream,
     * the default for unknown names.
     */
    public static String guessContentTypeFromName(String name) {
        if(name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html";
        }else if(name.endsWith(".txt") || name.endsWith(".java")) {
            return "text/plain";
        }else if (name.endsWith(".gif")) {
            return "image/gif";
        }else if (name.endsWith(".class")) {
            return "application/octet-stream";
        }else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }else
            return "application/octet-stream";
    }
   
    /**
     * Exceptions, including the NullPointerException from sendByte, are logged and dropped, so a
     * failed header write does not stop the response. The lock is this instance, and WebServer
     * gives each worker thread its own instance.
     */
    private synchronized void write(BufferedOutputStream bufOutSteam, String strWrite) {
        try { 
            sendString(bufOutSteam, strWrite);
        } catch (Exception ex) {
           Log.i(TAG, DCCTAG+"write data exception : " + ex);
        }
    }
    
    private synchronized  void sendString(BufferedOutputStream bufOutSteam, String msg) throws IOException {
            sendByte(bufOutSteam, msg.getBytes("UTF-8"));
    }
    
    private synchronized  void sendByte(BufferedOutputStream bufOutSteam, byte[] msg) throws IOException {
        if(bufOutSteam == null) {
            Log.i(TAG, DCCTAG+"bufOutSteam is null");
            throw new NullPointerException("bufOutStream is null");
        }
        bufOutSteam.write(msg);
    }
    
    /**
     * Copies in BUFSIZE (8192-byte) chunks until end of stream. Both streams are closed even on
     * error, so the caller's output stream is closed afterwards.
     */
    private synchronized void write(BufferedInputStream bufInStream, BufferedOutputStream bufOutSteam) {
        try {
            int buf_size = BUFSIZE;
            byte[] buffer = new byte[buf_size];
            int length = 0;
            while (-1 != (length = bufInStream.read(buffer,0,buf_size))) {
                Log.i(TAG, DCCTAG+"Socket send data length : " + length);
                bufOutSteam.write(buffer, 0, length);
            }
            bufOutSteam.flush(); 
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bufInStream.close();
                bufOutSteam.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Polls RecordDTV's status in a loop. Ready copies one block and flushes it; pause and unknown
     * sleep 500 ms before polling again; stop ends the loop. A negative read result, or any
     * exception such as a write to a closed client socket, also ends it.
     */
    private synchronized void write(BufferedOutputStream bufOutSteam) {
        
        RecordDTV rdTS = RecordDTV.getInstance(mContext);
        
        
        int buf_size = 102400;
        // 102400 bytes passes RecordDTV.read's check against its 98304-byte bufLen, as long as the
        // player's base length is not larger.
        byte[] buffer = new byte[buf_size];
        int length = 0;
        int size = 0;
        
loop:   while(true) {
            int prvStatus = rdTS.getPrvStatus();
            switch (prvStatus) {
                case RecordDTV.READY_RECORD:
                    try {
                        
                        // A return of 0 writes nothing, and the loop polls again at once.
                        length = rdTS.read(buffer);
                        if (length < 0) {
                            break loop;
                        }
                        bufOutSteam.write(buffer, 0, length);
                        bufOutSteam.flush();
                        size = size + length;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break loop;
                    }
                    break;
                case RecordDTV.PAUSE_RECORD:
                    try {
                        Log.i(TAG, DCCTAG+"record dtv pause !!!");
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                case RecordDTV.STOP_RECORD:
                    Log.i(TAG, DCCTAG+"record dtv stop !!!");
                    break loop;
                case RecordDTV.UNKONW_RECORD:
                    try {
                        Log.i(TAG, DCCTAG+"record dtv unkonw !!!");
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            
        }
    }
      
   
    /**
     * Reads into one BUFSIZE buffer until findHeaderEnd sees a blank line or the buffer is full.
     * Once it is full, the next read asks for 0 bytes, gets 0 and ends the loop. The whole buffer
     * is decoded, so the string holds everything read plus the untouched tail.
     */
    private String ReadHead(BufferedInputStream bufIntStream) throws IOException {
        int splitbyte = 0;
        int rlen = 0;
        int read = -1;
        byte [] buf = new byte[BUFSIZE]; 
        
        try {
            // An exception on the first read leaves read at -1, so the loop is skipped and the
            // string comes from the untouched buffer.
            read = bufIntStream.read(buf, 0, BUFSIZE);
        } catch (Exception e) {
            
        }
        
        
        while (read > 0) {
          rlen += read;
          splitbyte = findHeaderEnd(buf, rlen);
          if (splitbyte > 0)
              break;
          read = bufIntStream.read(buf, rlen, BUFSIZE - rlen);
        }

        return new String(buf, "UTF-8");

    }
    
    /**
     * Scans backward from the last byte received for \r\n\r\n and returns the index just past it,
     * or 0 if there is none. For "GET / HTTP/1.0\r\n\r\n" (18 bytes), the check at splitByte 17
     * sees bytes 14 to 17 and returns 18. Fewer than 4 bytes always give 0.
     */
    private int findHeaderEnd(final byte[] buf, int rlen) {
        int splitByte = rlen - 1;
        while (splitByte > 2) {
            if (buf[splitByte-3] == '\r' && buf[splitByte-2] == '\n' && buf[splitByte-1] == '\r' && buf[splitByte] == '\n') {
                return splitByte + 1;
            }
            splitByte--;
        }
        return 0;
    }
}
