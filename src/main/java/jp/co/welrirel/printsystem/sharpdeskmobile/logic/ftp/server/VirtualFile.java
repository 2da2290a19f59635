package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.Date;
import java.util.Vector;

/**
 * Class for retrieving local files.
 */
public class VirtualFile extends VirtualObject {
  private final File       file;
  private final boolean    readOnly;
  private final String     path;
  private final FTPDUser   user;
  private final FTPDaemon  server;

  /**
    * Construct a VirtualFile by path 'path'.
    * @param path virtual path
    */
  VirtualFile(String path, FTPDUser user, boolean readOnly, FTPDaemon server) {
    this.path = path;
    this.file = new File(this.path.replace('/', File.separatorChar));
    this.readOnly = readOnly;
    this.user = user;
    this.server = server;
  }

  public boolean canList() {
    return (this.file.isDirectory() && this.user.verifyReadAccess(this.path));
  }

  /**
    * outputs directory listing to PrintWriter out. If 'longFormat' flag is true,
    * prints 'ls -l' style listing.
    */
  public void list(PrintWriter out, String patt, boolean longFormat) throws FTPDException {
    String[] list = null;
    if (patt == null) {
      list = file.list();
    } else {
      Vector pattList = new Vector();
      String[] expList = FileMatchingPattern.expand(patt);
      for (int k = 0; k < expList.length; k++) {
        patt = server.homeSubstitution(expList[k], user.getName());
        FileMatchingPattern fmp = new FileMatchingPattern(patt);
        fmp.list(file, pattList);
      }
      list = new String[pattList.size()];
      pattList.copyInto(list);
    }
    if (list == null) return;

    for (int i = 0, n = list.length; i < n; i++) {
      String filename = list[i];
      boolean isAbsolute = filename.startsWith("/") || (filename.length() >= 2 && filename.charAt(1) == ':');
      if (!this.user.verifyReadAccess(isAbsolute ? filename : this.path + "/" + filename)) {
        continue;
      }
      if (longFormat) {
        String accmodes; // r, w, x; repeated for owner, group and other
        File f1;
        if (isAbsolute) {
           //absolute
           f1 = new File(filename.replace('/', File.separatorChar));
        } else {
           //relative
           f1 = new File(this.file, filename.replace('/', File.separatorChar));
        }
        accmodes = (f1.canRead() ? "r" : "-");
        accmodes += (f1.canWrite() ? "w" : "-");
        accmodes += "-"; //we do not support executable
        out.write(formatLsString(f1.isDirectory(), accmodes, "generic", new Date(f1.lastModified()), f1.length(), filename)); 
        out.write("\r\n");
      } else {
        out.write(filename);
        out.write("\r\n");
      }
    }
    out.flush();
  }

  public boolean canRead() {
    return (!this.file.isDirectory() && this.file.canRead() && this.user.verifyReadAccess(this.path));
  }

  /**
    * reads local file in associated with this object.
    */
  public void read(OutputStream out, int transferType, long restOffset) throws IOException, FTPDException {
    byte[] buff = new byte[8192]; // block size (8K); 8*1024 = 8192
    int nRead;
    if (restOffset != 0) { // so use random access
      RandomAccessFile raf = new RandomAccessFile(this.file, "r");
      try {
      raf.seek(restOffset);
      while ((nRead = raf.read(buff)) > 0) {
        out.write(buff, 0, nRead);
      }
      out.flush();
      } finally {
        raf.close();
      }
    } else {
      FileInputStream fis = new FileInputStream(this.file); // FileNotFoundException
      try {
      if (transferType == 0) { // ASCII: convert LF to CRLF
        BufferedOutputStream bos = new BufferedOutputStream(out); // for efficiency
        int no0a0d = 0; // 1 if the previous byte was \r
        while ((nRead = fis.read(buff)) > 0) {
          int s = 0;
          for (int i0 = 0; i0 < nRead; i0++) {
            byte b = buff[i0];
            if (b == 0x0a // \n
                && (no0a0d == 0)) { // don't insert \r between \r\n
              bos.write(buff, s, i0 - s);
              s = i0; // copy buff left
              bos.write(0x0d); // \r
            }
            if (b == 0x0d) {
              no0a0d = 1; // on \r
            } else {
              no0a0d = 0;
            }
          }
          if (s < nRead) {
            // rest buff  or if s < nRead then [s, nRead-1]
            bos.write(buff, s, nRead - s);
          }
        }
        out = bos;
      } else { // binary
        while ((nRead = fis.read(buff)) > 0) {
          out.write(buff, 0, nRead);
        }
      }
      out.flush(); // just in case BufferedOutputStream
      } finally {
        fis.close();
      }
    }
  }

  public boolean canWrite() {
    return (!this.readOnly && (!this.file.exists() || this.file.canWrite()) && this.user.verifyWriteAccess(this.path));
  }

  /**
    * writes data to local file.
    */
  public void write(InputStream in, int transferType, long restOffset) throws IOException, FTPDException {
    byte[] buff = new byte[8192];
    boolean append = (restOffset < 0);

    if (restOffset <= 0) {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(file.getAbsolutePath(), append);

        int n;
        while ((n = in.read(buff)) > 0) {
          try {
            fos.write(buff, 0, n);
          } catch (IOException e) {
            fos.close();
            System.err.println("exception: " + e);
            throw new FTPDException("file");
          }
        }
        fos.close();
      } catch (IOException e) {
        if (fos != null) {
          fos.close();
        }
        System.err.println("exception: " + e);
        throw new FTPDException("socket");
      }
    } else {
      // REST for write
      RandomAccessFile fos = null;
      try {
        fos = new RandomAccessFile(file, "rw");
        fos.seek(restOffset);
        int n;
        while ((n = in.read(buff)) > 0) {
          try {
            fos.write(buff, 0, n);
          } catch (IOException e) {
            fos.close();
            System.err.println("exception: " + e);
            throw new FTPDException("file");
          }
        }
        fos.close();
      } catch (IOException e) {
        if (fos != null) {
          fos.close();
        }
        System.err.println("exception: " + e);
        throw new FTPDException("socket");
      }
    }
  }

  /**
    * returns Reader on annotation file for this file.
    */
  public Reader getAnnotationReader() {
    File annot = new File(this.file, ".annot");
    if (annot.canRead()) {
      try {
        return new FileReader(annot);
      } catch (Exception e) {
        // ignore errors.
      }
    }
    return null;
  }

  /**
    * returns the size of associated local file.
    */
  public long size() throws FTPDException {
    return this.file.length();
  }

  public long lastModified() throws FTPDException {
    return this.file.lastModified();
  }

  /**
    * returns the MIME type of this file.
    */
  public String getMimeType() {
    return VirtualObject.getMimeType(this.file.getName());
  }

  /**
    * creates associated directory in local.
    */
  public void mkdir() throws FTPDException {
    if (!this.file.mkdir()) {
      throw new FTPDException("'" + file.getName() + "': cannot create.");
    }
  }

  /**
    * deletes associated file in local.
    */
  public void delete() throws FTPDException {
    if (!this.file.delete()) {
      throw new FTPDException("'" + file.getName() + "': cannot delete.");
    }
  }

  /**
    * renames associated file with file/dir 'dest' in local.
    */
  public void renameTo(VirtualObject dest) throws FTPDException {
    if (!(dest instanceof VirtualFile)) {
      throw new FTPDException("Cannot rename File to " + dest.getClass().getName() + ".");
    }
    if (!this.file.renameTo(((VirtualFile)dest).file)) {   // throws SecurityException
      throw new FTPDException("'" + file.getName() + "': cannot rename.");
    }
  }

  public String getFilePath(){
	return file.getAbsolutePath();
}
}
