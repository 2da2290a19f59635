package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.File;
import java.io.IOException;

/**
 * The one account of the FTP server: its name, password and home directory. It may read and
 * write only inside its home directory.
 */
public class FTPDUser {
  private final String name;
  private final String password;
  private final String homeDir;

  FTPDUser(String name, String password, String homeDir) {
    this.name = name;
    this.password = password;
    this.homeDir = canonical(homeDir);
  }

  public String getName() {
    return name;
  }

  boolean checkPassword(String pass) {
    return password.equals(pass);
  }

  String getHomeDir() {
    return homeDir;
  }

  public boolean verifyReadAccess(String path) {
    return isInHome(path);
  }

  public boolean verifyWriteAccess(String path) {
    return isInHome(path);
  }

  private boolean isInHome(String path) {
    String p = canonical(path);
    return p != null && homeDir != null && (p.equals(homeDir) || p.startsWith(homeDir + File.separator));
  }

  private static String canonical(String path) {
    try {
      return new File(path).getCanonicalPath();
    } catch (IOException e) {
      return null;
    }
  }
}
