/*
 * Runs a one-account FTP server on its own daemon thread. startServer binds the listening socket
 * and starts the thread, and run accepts one control connection at a time and hands it to a
 * Session. The Session reads command lines, enforces login and dispatches each command to handle.
 * Session paths stay virtual, rooted at "/", and realPath maps them onto the account's home
 * directory; file commands work through VirtualFile objects built by file. Other threads follow
 * progress through the SDProcListener status and isCompleteServer, and end everything with
 * stopServer.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * A small FTP server that receives the scanned files an MFP sends to the phone. It serves one
 * account whose home directory is the virtual root "/", and one client session at a time.
 */
public class FTPDaemon extends Thread {
  /**
   * Milliseconds (30 seconds) to wait for a client to reach a passive listener, and to connect out
   * to a PORT address.
   */
  private static final int DATA_TIMEOUT = 30 * 1000;

  private final ServerSocket serverSocket;
  private final FTPDUser user;
  private final Charset charset;
  private final SDProcListener listener = new SDProcListener();
  /**
   * Set by stopServer, then checked by both the accept loop and each session's read loop, so both
   * of them exit.
   */
  private volatile boolean stopped = false;
  /**
   * Set only when serve returns true, which means a session that logged in ended by QUIT or end of
   * stream; a session ending in an IOException leaves it unchanged, and nothing resets it.
   */
  private volatile boolean completeServer = false;
  /**
   * The current control socket is kept in a field so stopServer can close it from another thread
   * and break the session's blocked read.
   */
  private volatile Socket client;
  /**
   * Pending PASV listener, shared by the session and stopServer; null when no PASV is waiting.
   */
  private volatile ServerSocket passive;

  private FTPDaemon(ServerSocket serverSocket, FTPDUser user, Charset charset) {
    this.serverSocket = serverSocket;
    this.user = user;
    this.charset = charset;
    // A daemon thread does not keep the JVM alive on its own.
    setDaemon(true);
  }

  /**
   * Starts a server listening on bindAddr:port.
   * @return the running server, or null if it could not start
   */
  public static FTPDaemon startServer(int port, String userName, String password, String homeDir,
                                      InetAddress bindAddr, String charset) {
    Charset cs;
    // An unknown or illegal charset name falls back to ISO-8859-1 instead of failing the start.
    try {
      cs = Charset.forName(charset);
    } catch (RuntimeException e) {
      cs = Charset.forName("ISO-8859-1");
    }
    ServerSocket ss = null;
    try {
      ss = new ServerSocket();
      // Address reuse lets a new server bind the port right after an earlier one closed it, while
      // old connections are still in TIME_WAIT.
      ss.setReuseAddress(true);
      ss.bind(new InetSocketAddress(bindAddr, port));
      FTPDaemon daemon = new FTPDaemon(ss, new FTPDUser(userName, password, homeDir), cs);
      daemon.start();
      return daemon;
    } catch (IOException | RuntimeException e) {
      // On a bind or start failure the socket is closed so the port is not held, and the caller
      // only gets null.
      if (ss != null) {
        try { ss.close(); } catch (IOException ignore) { }
      }
      return null;
    }
  }

  public SDProcListener getListner() {
    return listener;
  }

  /** True once a logged-in client session has ended. */
  public boolean isCompleteServer() {
    return completeServer;
  }

  public void stopServer() {
    // Closing the sockets makes the blocked accept or readLine throw, which is how run and serve
    // see the stopped flag; interrupt alone does not unblock socket I/O.
    stopped = true;
    closeQuietly(serverSocket);
    closeQuietly(client);
    closeQuietly(passive);
    interrupt();
  }

  /**
   * Replaces a leading "~" or "~user" of a file pattern by the home directory.
   */
  public String homeSubstitution(String pattern, String userName) {
    // The "~user" form is tested first so the user name is stripped along with the tilde; with
    // home /h and user bob, "~bob/x" and "~/x" both become "/h/x".
    if (pattern.startsWith("~" + userName)) {
      return user.getHomeDir() + pattern.substring(1 + userName.length());
    } else if (pattern.startsWith("~")) {
      return user.getHomeDir() + pattern.substring(1);
    }
    return pattern;
  }

  @Override
  public void run() {
    // Sessions run one after another on this thread, so a second client waits in the accept
    // backlog until the current session ends.
    while (!stopped) {
      try {
        client = serverSocket.accept();
      } catch (IOException e) {
        // An accept that fails because stopServer closed the socket ends quietly; any other
        // failure sets ERROR and ends the server thread.
        if (!stopped) {
          listener.setStatus("ERROR");
        }
        return;
      }
      boolean loggedIn = false;
      try {
        loggedIn = new Session(client).serve();
      } catch (IOException e) {
        // the client went away; what it stored so far stays
      } finally {
        // Runs however the session ended, so a leftover passive listener never outlives its
        // session.
        closeQuietly(client);
        closeQuietly(passive);
      }
      if (loggedIn) {
        completeServer = true;
      }
    }
  }

  private static void closeQuietly(java.io.Closeable c) {
    if (c != null) {
      try { c.close(); } catch (IOException ignore) { }
    }
  }

  /** One control connection. */
  private class Session {
    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;
    /**
     * Name from the last USER command; PASS compares it with the account name.
     */
    private String userName = null;
    /**
     * Every USER command resets this, so the client must send PASS again.
     */
    private boolean loggedIn = false;
    /**
     * Virtual working directory; it is always absolute and normalized by resolve.
     */
    private String cwd = "/";
    private int transferType = 0; // 0: ASCII, 1: binary
    /**
     * Offset from REST for the next transfer; handle clears it on any other command, and each
     * transfer clears it once read.
     */
    private long restOffset = 0;
    /**
     * Client data address from PORT (active mode); PASV clears it.
     */
    private InetSocketAddress port = null;
    /**
     * Source saved by RNFR; the next RNTO uses it up.
     */
    private VirtualFile renameFrom = null;

    Session(Socket socket) throws IOException {
      this.socket = socket;
      // Both directions use the configured charset, so file names in commands and replies are read
      // and written in it.
      this.in = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
      this.out = new OutputStreamWriter(socket.getOutputStream(), charset);
    }

    /** @return whether the client logged in */
    boolean serve() throws IOException {
      reply("220 FTP server ready.");
      String line;
      // The loop also ends when the client closes the connection and readLine returns null; the
      // login state is then returned just as for QUIT.
      while (!stopped && (line = in.readLine()) != null) {
        // The verb is the text before the first space, upper-cased so lower-case commands work;
        // the rest of the line is the argument, spaces included, so "STOR my file.jpg" gives "my
        // file.jpg".
        int sp = line.indexOf(' ');
        String cmd = (sp < 0 ? line : line.substring(0, sp)).toUpperCase(Locale.US);
        String arg = sp < 0 ? null : line.substring(sp + 1);
        // Before login only USER, PASS and QUIT get through; any other command gets 530 and is not
        // reported to the listener.
        if (!loggedIn && !cmd.equals("USER") && !cmd.equals("PASS") && !cmd.equals("QUIT")) {
          reply("530 Please login with USER and PASS.");
          continue;
        }
        // After a failed transfer sets ERROR, later commands do not overwrite it, so the polling
        // thread still sees it.
        if (!"ERROR".equals(listener.getStatus())) {
          listener.setStatus(cmd);
        }
        if (cmd.equals("QUIT")) {
          reply("221 Goodbye.");
          return loggedIn;
        }
        try {
          handle(cmd, arg);
        } catch (FTPDException e) {
          reply("550 " + e.getMessage());
        }
      }
      return loggedIn;
    }

    private void handle(String cmd, String arg) throws IOException, FTPDException {
      // A REST offset applies only to the transfer that follows it, so any other command cancels
      // it.
      if (!cmd.equals("REST") && !cmd.equals("STOR") && !cmd.equals("RETR") && !cmd.equals("APPE")) {
        restOffset = 0;
      }
      switch (cmd) {
        case "USER":
          userName = arg;
          loggedIn = false;
          reply("331 Password required for " + arg + ".");
          break;
        case "PASS":
          // Login needs the name from USER to equal the account name and the password check to
          // pass; a PASS without an argument is checked as an empty string rather than null.
          loggedIn = user.getName().equals(userName) && user.checkPassword(arg == null ? "" : arg);
          reply(loggedIn ? "230 User logged in." : "530 Login incorrect.");
          break;
        case "SYST":
          reply("215 UNIX Type: L8");
          break;
        case "NOOP":
          reply("200 NOOP command successful.");
          break;
        case "PWD":
        case "XPWD":
          reply("257 \"" + cwd + "\" is current directory.");
          break;
        case "CWD":
        case "CDUP": {
          if (arg == null && !cmd.equals("CDUP")) {
            throw new FTPDException("Directory name required.");
          }
          // CDUP resolves ".." against cwd, and at "/" it stays at "/" because resolve cannot
          // climb above the root.
          String dir = resolve(cmd.equals("CDUP") ? ".." : arg);
          File f = new File(realPath(dir));
          // The target must be an existing directory under the home directory; if it is not, cwd
          // stays the same and the client gets 550.
          if (!f.isDirectory()) {
            throw new FTPDException(arg + ": No such directory.");
          }
          cwd = dir;
          reply("250 CWD command successful.");
          break;
        }
        case "TYPE":
          // Only an argument starting with A selects ASCII; I, L 8 or no argument at all select
          // binary.
          transferType = (arg != null && arg.toUpperCase(Locale.US).startsWith("A")) ? 0 : 1;
          reply("200 Type set to " + arg + ".");
          break;
        case "MODE":
        case "STRU":
          reply("200 " + cmd + " set to " + arg + ".");
          break;
        case "PORT": {
          try {
            String[] p = arg.split(",");
            // "h1,h2,h3,h4,p1,p2" gives host h1.h2.h3.h4 and port p1*256+p2, so 192,168,0,5,4,1
            // gives port 4*256+1 = 1025; a missing argument or too few fields throws and is
            // answered with 501.
            port = new InetSocketAddress(p[0] + "." + p[1] + "." + p[2] + "." + p[3],
                Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim()));
          } catch (RuntimeException e) {
            reply("501 Syntax error in parameters.");
            break;
          }
          // Choosing active mode drops any pending passive listener, so openData connects out
          // instead.
          closeQuietly(passive);
          passive = null;
          reply("200 PORT command successful.");
          break;
        }
        case "PASV": {
          // A new PASV replaces any earlier listener and cancels a PORT address.
          closeQuietly(passive);
          port = null;
          // An ephemeral port with a backlog of 1, bound to the address the control connection
          // came in on so the advertised address is reachable.
          passive = new ServerSocket(0, 1, socket.getLocalAddress());
          passive.setSoTimeout(DATA_TIMEOUT);
          // The 227 reply uses PORT's encoding: port 1025 is sent as 4,1 from p>>8 and p&0xff, and
          // the 0xff mask turns signed address bytes into 0..255.
          byte[] a = socket.getLocalAddress().getAddress();
          int p = passive.getLocalPort();
          reply("227 Entering Passive Mode (" + (a[0] & 0xff) + "," + (a[1] & 0xff) + "," + (a[2] & 0xff) + ","
              + (a[3] & 0xff) + "," + (p >> 8) + "," + (p & 0xff) + ").");
          break;
        }
        case "REST":
          try {
            // A missing or non-numeric argument gets 501 and leaves any earlier offset as it was,
            // since handle does not clear the offset for REST.
            restOffset = Long.parseLong(arg.trim());
          } catch (RuntimeException e) {
            reply("501 Syntax error in parameters.");
            break;
          }
          reply("350 Restarting at " + restOffset + ".");
          break;
        case "STOR":
        case "APPE": {
          VirtualFile vf = file(arg);
          // file has already applied the account's read-access check; this adds the write check.
          if (!vf.canWrite()) {
            throw new FTPDException(arg + ": Permission denied.");
          }
          // APPE passes -1 in place of an offset, and STOR passes the REST offset, which is 0 when
          // no REST came before it.
          long offset = cmd.equals("APPE") ? -1 : restOffset;
          // The offset is cleared before the transfer so a failed transfer cannot leave it for a
          // later command.
          restOffset = 0;
          reply("150 Opening data connection for " + arg + ".");
          try (Socket data = openData()) {
            InputStream din = data.getInputStream();
            vf.write(din, transferType, offset);
          } catch (IOException | FTPDException e) {
            listener.setStatus("ERROR");
            reply("451 Transfer aborted.");
            break;
          }
          reply("226 Transfer complete.");
          break;
        }
        case "RETR": {
          VirtualFile vf = file(arg);
          if (!vf.canRead()) {
            throw new FTPDException(arg + ": No such file.");
          }
          long offset = restOffset;
          restOffset = 0;
          reply("150 Opening data connection for " + arg + ".");
          // Closing the data socket when the try block ends is what signals end of file to the
          // client.
          try (Socket data = openData()) {
            vf.read(data.getOutputStream(), transferType, offset);
          } catch (IOException e) {
            reply("426 Transfer aborted.");
            break;
          }
          reply("226 Transfer complete.");
          break;
        }
        case "LIST":
        case "NLST": {
          // options such as "-la" are skipped
          String patt = arg;
          // Leading option words are dropped one at a time: "-la pics" leaves "pics", and "-la"
          // alone leaves null.
          while (patt != null && patt.startsWith("-")) {
            int sp = patt.indexOf(' ');
            patt = sp < 0 ? null : patt.substring(sp + 1).trim();
          }
          VirtualFile dir;
          // An empty pattern, or one that names a directory, lists that directory without a
          // filter; anything else is treated as a name pattern within the current directory.
          if (patt == null || patt.isEmpty() || new File(realPath(resolve(patt))).isDirectory()) {
            dir = file(patt == null || patt.isEmpty() ? "." : patt);
            patt = null;
          } else {
            dir = file(".");
          }
          if (!dir.canList()) {
            throw new FTPDException("Cannot list.");
          }
          reply("150 Opening data connection for file list.");
          try (Socket data = openData()) {
            // The listing is written in the control charset and flushed before try-with-resources
            // closes the socket.
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(data.getOutputStream(), charset));
            dir.list(pw, patt, cmd.equals("LIST"));
            pw.flush();
          } catch (IOException e) {
            reply("426 Transfer aborted.");
            break;
          }
          reply("226 Transfer complete.");
          break;
        }
        case "SIZE":
          reply("213 " + file(arg).size());
          break;
        case "MKD":
          file(arg).mkdir();
          // The reply shows the normalized virtual path; from "/", "a/../b" is reported as "/b".
          reply("257 \"" + resolve(arg) + "\" created.");
          break;
        case "DELE":
        case "RMD":
          file(arg).delete();
          reply("250 " + cmd + " command successful.");
          break;
        case "RNFR":
          renameFrom = file(arg);
          reply("350 Ready for RNTO.");
          break;
        case "RNTO":
          // RNTO without an earlier RNFR gets 503; renameFrom is cleared before the rename, so
          // after a failed rename the client must send RNFR again.
          if (renameFrom == null) {
            reply("503 Bad sequence of commands.");
            break;
          }
          VirtualFile from = renameFrom;
          renameFrom = null;
          from.renameTo(file(arg));
          reply("250 Rename successful.");
          break;
        default:
          reply("502 Command not implemented.");
          break;
      }
    }

    private VirtualFile file(String arg) throws FTPDException {
      // Each file command goes through here; the argument is mapped to a real path, and any path
      // that fails the account's read-access check is rejected with 550, even for writes.
      if (arg == null) {
        throw new FTPDException("File name required.");
      }
      String path = realPath(resolve(arg));
      if (!user.verifyReadAccess(path)) {
        throw new FTPDException(arg + ": Permission denied.");
      }
      return new VirtualFile(path, user, false, FTPDaemon.this);
    }

    /** Virtual absolute path of arg, with "." and ".." resolved; it never leaves "/". */
    private String resolve(String arg) {
      // A relative argument is joined to cwd, and the split drops empty and "." segments; with cwd
      // "/scan", "../img/./a.jpg" becomes "/img/a.jpg".
      String v = arg.startsWith("/") ? arg : cwd + "/" + arg;
      Deque<String> parts = new ArrayDeque<>();
      for (String s : v.split("/")) {
        if (s.isEmpty() || s.equals(".")) {
          continue;
        }
        if (s.equals("..")) {
          // On an empty deque pollLast just returns null, so "/../x" resolves to "/x".
          parts.pollLast();
        } else {
          parts.addLast(s);
        }
      }
      return "/" + String.join("/", parts);
    }

    private String realPath(String virtual) {
      // The root maps to the home directory itself, and other paths are appended to it: home /h
      // with "/a/b" gives "/h/a/b".
      return user.getHomeDir() + (virtual.equals("/") ? "" : virtual);
    }

    private Socket openData() throws IOException {
      // A pending PASV listener takes priority over PORT; it is taken out of the field and closed
      // after one accept, which times out after DATA_TIMEOUT, so each transfer needs a new PASV.
      if (passive != null) {
        ServerSocket ss = passive;
        passive = null;
        try {
          return ss.accept();
        } finally {
          ss.close();
        }
      }
      if (port == null) {
        // With neither PASV nor PORT set, the transfer fails, and the caller answers 451 or 426.
        throw new IOException("no data connection");
      }
      Socket s = new Socket();
      s.connect(port, DATA_TIMEOUT);
      return s;
    }

    private void reply(String msg) throws IOException {
      // Each reply ends in CRLF and is flushed at once, because the client waits for every reply
      // before it sends more.
      out.write(msg + "\r\n");
      out.flush();
    }
  }
}
