/*
 * Base type for entries in the server's virtual file space, giving defaults that subclasses
 * override. Its permission checks all return false, list, mkdir, delete and renameTo throw
 * FTPDException, and read and write do nothing. It also holds two static helpers for subclasses:
 * one formats an 'ls -l' style listing line and one maps a file name's extension to a MIME type.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the most abstract class representing objects in virtual filesystem space.
 */
public class VirtualObject {
  VirtualObject() {
    ; // do nothing; for use only from classes in this package.
  }

  public boolean canList() {
    return false;
  }

  public void list(PrintWriter out, String patt, boolean extended) throws FTPDException {
    throw new FTPDException("list: not implemented");
  }

  public boolean canRead() {
    return false;
  }

  /**
   * With no override, a read sends no bytes and leaves out untouched.
   */
  public void read(OutputStream out, int transferType, long restOffset) throws IOException, FTPDException {
  }

  public boolean canWrite() {
    return false;
  }

  public void write(InputStream in, int transferType, long restOffset) throws IOException, FTPDException {
  }

  public Reader getAnnotationReader() {
    return null;    // return null when annot. file does not exist etc.
  }

  public long size() throws FTPDException {
    return 0;
  }

  /**
   * Without real metadata the default reports the current time.
   */
  public long lastModified() throws FTPDException {
    return System.currentTimeMillis();
  }

  /**
   * Returns the MIME type of this object such as "image/jpeg".
   */
  public String getMimeType() {
    return "unknown/unknown";
  }

  public void mkdir() throws FTPDException {
    throw new FTPDException(this.getClass().getName() + ": mkdir not implemented");
  }

  public void delete() throws FTPDException {
    throw new FTPDException(this.getClass().getName() + ": delete not implemented");
  }

  public void renameTo(VirtualObject vo) throws FTPDException {
    throw new FTPDException(this.getClass().getName() + ": rename not implemented");
  }

  //currently used by VirtualFile::list()
  //@return
  //"drwxrwxrwx  3 ftp      ftp               512 Dec  7 23:09 java"
  static String formatLsString(boolean isDir, String accModes,
                               String owner, Object lastModified, long size, String fname) {
    StringBuilder sb = new StringBuilder();
    if (owner == null) owner = "unknown";
    // Right-aligns the owner in 20 columns; an owner of 20 or more characters gets no padding.
    for (int i = 0, n = 20 - owner.length(); i < n; i++) sb.append(' ');
    sb.append(owner);

    StringBuilder sb2 = new StringBuilder();
    String size_ = Long.toString(size);
    for (int i = 0, n = 14 - size_.length(); i < n; i++) sb2.append(' ');
    sb2.append(size_);

    Calendar cal = Calendar.getInstance();
    NumberFormat nf = NumberFormat.getInstance();
      nf.setGroupingUsed(false);
      // Two-digit minimum pads day, hour and minute, so day 7 prints as "07".
      nf.setMinimumIntegerDigits(2);
    Date dt;
    // Accepts a Date or a Long of epoch milliseconds; any other value, including null, is taken as
    // the current time.
    if (lastModified instanceof Date) {
      dt = (Date)lastModified;
    } else if (lastModified instanceof Long) {
      dt = new Date(((Long)lastModified).longValue());
    } else {
      dt = new Date();
    }
    cal.setTime(dt);
    String time;
    // 330 days is 28,512,000,000 ms, beyond int range, so the L suffixes keep the product in long;
    // older entries show the year instead of the time of day.
    if (System.currentTimeMillis() - dt.getTime() > (330L * 24L * 60L * 60L * 1000L)) {
      // more than about 330 days ago
      time = uniformMonth[cal.get(Calendar.MONTH)] + " "
        + nf.format(cal.get(Calendar.DAY_OF_MONTH)) + "  " + cal.get(Calendar.YEAR);
    } else {
      time = uniformMonth[cal.get(Calendar.MONTH)] + " "
        + nf.format(cal.get(Calendar.DAY_OF_MONTH)) + " "
        + nf.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + nf.format(cal.get(Calendar.MINUTE));
    }

    // The same r/w/x triplet fills the owner, group and other slots, and the link count is 3 for
    // directories and 1 for files. A 512-byte file with modes "rw-" and owner "generic" gives
    // "-rw-rw-rw-  1 ", 13 spaces plus "generic", a space, 11 spaces plus "512", then the time and
    // name.
    return (isDir ? "d" : "-") + accModes + accModes + accModes + "  "
        + (isDir ? "3 " : "1 ") + sb + " " + sb2 + " " + time + " " + fname;
  }

  /**
   * Indexed by Calendar.MONTH, which counts from 0 for January; the fixed English names keep
   * listings the same in any locale.
   */
  final private static String[] uniformMonth = {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  /**
   * Computes MIME type from the filename extension of 'fname'.
   * @param fname filename as basically obtained by String File::getName().
   * @return correct content-type: MIME type.
   */
  static String getMimeType(String fname){
    // Lowercasing makes the suffix tests case-insensitive, so "PHOTO.JPG" maps to image/jpeg.
    String lowname = fname.toLowerCase();

    if(lowname.endsWith(".ps")){
      return "application/postscript";
    }
    if(lowname.endsWith(".pcl")){
      return "application/x-pcl";
    }
    if(lowname.endsWith(".tif") || lowname.endsWith(".tiff") ||lowname.endsWith(".etx")){
      return "image/tiff";
    }
    if(lowname.endsWith(".gif")){
      return "image/gif";
    }
    if(lowname.endsWith(".jpg")||lowname.endsWith(".jpeg")){
      return "image/jpeg";
   }
    if( lowname.endsWith(".htm")||lowname.endsWith(".html") ){
      return "text/html";
   }
   
   // Any other name with a dot, such as "a.doc", is treated as binary, while "README" or
   // "notes.txt" fall through to text/plain.
   if(! lowname.endsWith(".txt") && lowname.indexOf('.') >= 0){
      return "application/octet-stream";
   }
   return "text/plain";  
  }
}
