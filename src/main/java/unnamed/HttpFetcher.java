/*
 * Fetches one HTTP GET from a fixed server base plus a caller-given path, reading the body either
 * as text into response or as a fixed-size byte block into data. Call configure first, then run it
 * on a thread through run, then poll the public done and failed flags. For modes -1 and -2, the
 * text is also handed to Main's handleResponse or handleRegisterResponse after done is set.
 */
package unnamed;

import Calvetor.Main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher implements Runnable {
    /**
     * Set true at the end of every fetch, including after a failure, so it signals completion
     * rather than success.
     */
    public boolean done;
    public boolean failed;    
    
    private String url;
    public String response;
    
    private Main main;    
    
    /**
     * -3 reads binary into data, -1 and -2 also trigger a Main callback, and any other value only
     * fills response.
     */
    private int mode;
    /**
     * Used only in mode -3 as the length of data. A shorter body leaves the tail zero, so size 100
     * with a 60-byte body leaves data[60..99] at 0.
     */
    private int size;   
    
    public byte[] data;
    
    
    public HttpFetcher (Main manager) {
        main =  manager;        
    }
    
    /**
     * data is not cleared here, so a previous binary result stays until the next mode -3 fetch
     * replaces it.
     */
    public void configure (String parameters, int dataMode, int fileSize) {
        url = parameters;
        failed = false;
        done = false;
        response = null;
        mode = dataMode;
        size = fileSize;
    }
    
    public void fetch() {                 
        System.out.println("------------------------------------------------------");
        System.out.println(url);
                        
        String serverURL = "http://server.example/m/"+url;
        
        HttpConnection connection = null;        
        InputStream in = null;
        StringBuffer result = new StringBuffer();
        int c;
        
        try {        
            connection = (HttpConnection)Connector.open(serverURL, Connector.READ_WRITE);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "x-www-form-urlencoded");                         

            in = connection.openInputStream();

            // Checked after the stream is opened, and the body is still read below even when the
            // status sets failed.
            if (connection.getResponseCode() != 200) {
                failed = true;
            }
            
            // mode -3 reads raw bytes into data, other modes read text into response
            if (mode == -3) {
                data = new byte[size];                
                for (int i = 0; i < size && (c = in.read()) != -1; i++) data[i] = (byte)c;     
            } else {
                while ((c = in.read()) != -1) result.append((char)c);         
                response = result.toString();
            } 
        }
        catch (IOException e) 
        {            
            failed = true;
            e.printStackTrace();
        }
        finally
        {
            try 
            {
                if (in != null) in.close();
                if (connection != null) connection.close();
            } catch (IOException e) {e.printStackTrace();}
            
            // Strips one trailing NUL character. This runs in finally, so response may be null
            // after an IOException.
            if (response != null && response.length() > 0)
                if (response.charAt(response.length() - 1) == 0)
                {
                    StringBuffer sb2 = new StringBuffer(response);
                    sb2.delete(sb2.length() - 1, sb2.length());
                    response = sb2.toString();
                }
            if (mode != -3) System.out.println(response);           
            
            done = true;
            // Runs on the thread that called fetch. After a failure it passes null or a partial
            // response.
            if (mode == -1) main.handleResponse(response); else if (mode == -2) main.handleRegisterResponse(response);        
        }        
        
    } 
    public void run() {        
        this.fetch(); 
    } 
    
}
