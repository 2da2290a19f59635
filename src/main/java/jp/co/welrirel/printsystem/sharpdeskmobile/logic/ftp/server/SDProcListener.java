package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

/**
 * Reports what the FTP server is doing: the last command it handled ("USER", "STOR", "QUIT", ...)
 * or "ERROR" after a failed transfer. Polled from another thread; never null.
 */
public class SDProcListener {
  private volatile String status = "";

  public String getStatus() {
    return status;
  }

  void setStatus(String status) {
    this.status = status;
  }
}
