package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

/**
 * Raised by the virtual file system of the FTP server; the message goes into the FTP reply.
 */
public class FTPDException extends Exception {
  public FTPDException(String message) {
    super(message);
  }
}
