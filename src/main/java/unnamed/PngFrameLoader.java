/*
 * Cuts single PNG images out of one resource that holds several PNG files laid end to end. The
 * resource is cached in static fields and reloaded only when a different path is asked for.
 * setOwnerClass must be called before getFrame, because it supplies the class used for the
 * resource lookup and sets sheetPath non-null. release nulls sheetPath, so setOwnerClass is needed
 * again before the next getFrame.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngFrameLoader {
    
    private static byte[] sheetData;
    private static int sheetLength;
    private static Class ownerClass;
    private static String sheetPath;
           
    public static void setOwnerClass(Class setClass) {ownerClass = setClass; sheetPath = "";}
    
    public static Image getFrame(String setSheetPath, int frame) {         
        int index = 0;
        int offset = 0;
        int length = 0;
        boolean found = false;
        
        // The non-short-circuit | evaluates compareTo even when sheetData is null, which is why
        // sheetPath must not be null here.
        if (sheetData == null | sheetPath.compareTo(setSheetPath) != 0) loadSheet(setSheetPath);
        
        // find the PNG signature that starts the requested frame, then the one that starts the next frame
        for (int i = 0; i < sheetLength - 7 && index <= frame; i++)
            if (sheetData[i] == -119 && sheetData[i + 1] == 80 && sheetData[i + 2] == 78 && sheetData[i + 3] == 71 &&
                sheetData[i + 4] == 13 && sheetData[i + 5] == 10 && sheetData[i + 6] == 26 && sheetData[i + 7] == 10) {index++; offset = i;}
        // Scans on from just past the chosen frame's signature. For frame 0 with signatures at 0
        // and 812, offset is 0 and length is 812.
        for (int i = offset + 1; i < sheetLength - 7 && !found; i++)
            if (sheetData[i] == -119 && sheetData[i + 1] == 80 && sheetData[i + 2] == 78 && sheetData[i + 3] == 71 &&
                sheetData[i + 4] == 13 && sheetData[i + 5] == 10 && sheetData[i + 6] == 26 && sheetData[i + 7] == 10) {length = i - offset; found = true;}
        // The last frame, or an index past the last signature, runs to the end of the data.
        if (!found) length = sheetLength - offset;
        
        return Image.createImage(sheetData, offset, length);
    }
    
    private static void loadSheet(String setSheetPath)
    {
        try
        {
            int value;
            
            InputStream stream = ownerClass.getResourceAsStream(setSheetPath);
            
            // The sheet must fit in this fixed 16000-byte buffer.
            sheetData = new byte[16000];
            sheetLength = 0;
            
            while ((value = stream.read()) != -1) {sheetData[sheetLength] = (byte)value; sheetLength++;}
            stream.close();
            // Set only after a complete read, so after an IOException the old path stays recorded.
            sheetPath = setSheetPath;
        }
        catch (IOException ex) {ex.printStackTrace();}
    }
   
    public static void release() {sheetData = null; ownerClass = null; sheetPath = null; System.gc();}

}
