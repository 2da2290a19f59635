/*
 * Expands wildcard path patterns into matching file paths. The constructor splits a pattern on '/'
 * into one FileMatchingFilter per path element, and list walks the directories one level per
 * element, adding each full match to the caller's Vector as a '/'-separated string. The static
 * expand step turns brace alternatives into plain patterns before they are built.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.File;
import java.util.Vector;

class FileMatchingPattern {
  private final FileMatchingFilter[] patt;
  /**
   * Null for a relative pattern; otherwise the root to start from, either the platform separator
   * or a drive prefix such as "C:" plus the separator.
   */
  private String absolute;

  public FileMatchingPattern(String name) {
    Vector vPatt = new Vector();
    int i = 0;

    // check semi-absoluteness
    if (name.startsWith("/")) {
      absolute = java.io.File.separator;
    } else if (name.length() >= 2 && name.charAt(1) == ':') {
      absolute = name.substring(0, 2) + java.io.File.separator;
      name = name.substring(2);
    }
    // Starting at index 1 skips the leading '/', so the first element is not empty; after a drive
    // prefix is cut off it skips the character that followed the colon.
    if (absolute != null) { i = 1; }

    // make pattern list
    int j;
    do {
      j = name.indexOf("/", i);
      int end = j < 0 ? name.length() : j;

      vPatt.addElement(new FileMatchingFilter(name.substring(i, end)));
      i = j + 1;
    } while (j >= 0);

    patt = new FileMatchingFilter[vPatt.size()];
    vPatt.copyInto(patt);
  }

  public void list(File file, Vector result) {
    if (absolute != null) {
      list(new File(absolute), 0, result, absolute.replace(File.separatorChar, '/'));
    } else {
      list(file, 0, result, "");
    }
  }

  private void list(File dir, int pNum, Vector result, String path) {
    String[] contents = dir.list(patt[pNum]);
    // A null listing falls back to the element's literal text as a name, kept only if that name
    // exists under dir.
    if (contents == null) {
      contents = new String[]{new String(patt[pNum].patt)};
      if (!(new File(dir, contents[0])).exists()) {
        return;
      }
    }
    // Only the last element adds results; earlier ones recurse into each match with the path
    // extended by the name and "/".
    if ((pNum + 1) == patt.length) {
      for (int i = 0, n = contents.length; i < n; i++) {
        result.addElement(path + contents[i]);
      }
    } else {
      for (int i = 0, n = contents.length; i < n; i++) {
        list(new File(dir, contents[i]), pNum + 1, result, path + contents[i] + "/");
      }
    }
  }

  public static String[] expand(String path) {
    if (path.indexOf('{') < 0) {
      return new String[]{path};
    } else {
      Vector v = new Vector();
      expandAcc(path, v);
      String[] res = new String[v.size()];
      v.copyInto(res);
      return res;
    }
  }

  private static void expandAcc(String path, Vector result) {
    // ex. a{b,c{1,2}d,e}f
    int pos0 = path.indexOf('{');
    char[] chs = path.toCharArray();
    String pref = new String(chs, 0, pos0);
    Vector v = new Vector();
    int i = pos0 + 1;
    int j = i;
    int bracks;
    // bracks counts nested braces, so commas split alternatives only at depth zero; the loop stops
    // one past the '}' that takes bracks to -1, leaving i at the start of the suffix.
    for (bracks = 0; i < chs.length && bracks >= 0; i++) {
      if (bracks > 0) {
        if (chs[i] == '}') { // inside '{' '}'
          bracks--;
        } else if (chs[i] == '{') {
          bracks++;
        }
      } else {
        switch (chs[i]) {
        case '{':
          bracks++;
          break;
        case '}':
          bracks--;
          v.addElement(new String(chs, j, i - j));
          break;
        case ',':
          v.addElement(new String(chs, j, i - j));
          j = i + 1;
          break;
        }
      }
    }
    String suff = new String(chs, i, chs.length - i);
    // For the example, pref is "a", v holds "b", "c{1,2}d" and "e", suff is "f", giving abf,
    // ac1df, ac2df and aef in that order.
    for (i = 0; i < v.size(); i++) {
      String newPath = pref + v.elementAt(i) + suff;
      if (newPath.indexOf('{') >= 0) {
        expandAcc(newPath, result); // recursively
      } else {
        result.addElement(newPath);
      }
    }
  }
}
