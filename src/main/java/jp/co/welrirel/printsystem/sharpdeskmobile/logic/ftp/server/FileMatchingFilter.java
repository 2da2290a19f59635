package jp.co.welrirel.printsystem.sharpdeskmobile.logic.ftp.server;

import java.io.File;
import java.io.FilenameFilter;

class FileMatchingFilter implements FilenameFilter {
  final char[] patt;
  final private int patternLength;

  //
  // matches a single path element; accepted wildcards: '*', '?', "[a-z]", "[^a-z]"
  //
  public FileMatchingFilter(String patt) {
    this.patt = patt.toCharArray();
    this.patternLength = this.patt.length;
  }

  public boolean accept(File file, String name) {
    return match(name.toCharArray(),0,0);
  }

  private boolean match(char[] pname, int name, int patt) {
    while (patt < patternLength) {
      switch (this.patt[patt++]) {
      case '*': {
        do {
          int patt2 = patt;
          if (match(pname, name++, patt2)) return true;
        } while (name <= pname.length);

        return false;
      }

      case '?': {
        if (++name > pname.length) return false;
        break;
      }

      case '[': {
        if (name >= pname.length) { return false; }
        char ch = pname[name++];
        boolean bFirst = true;
        boolean not = false;
        int last = -1;
        int rangeStart = -1;
        while (true) {
          int sc;
          if (patt >= patternLength) return false;
          sc = this.patt[patt++];
          // check for ^ at start
          if (sc == '^' && bFirst && !not) {
            not = true;
            continue;
          }
          // ']' closes the set: accepted only for a negated set
          if (sc == ']' && !bFirst) {
            if (not) {
              patt--;
              break;
            } else {
              return false;
            }
          }
          // '-' means a range of chars starting at the previous char
          if (sc == '-' && last > 0) {
            rangeStart = last;
            continue;
          }
          // check the explicit char or the range just opened
          boolean hit = rangeStart < 0 ? sc == ch : (rangeStart <= ch && ch <= sc);
          if (hit) {
            if (not) return false;
            break;
          }
          bFirst = false;
          if (rangeStart >= 0) {
            // a range is complete; start over without a previous char
            last = -1;
            rangeStart = -1;
          } else {
            last = sc;
          }
        }

        // skip to the end of this pattern
        while (patt < patternLength && this.patt[patt] != ']') { patt++; }
        patt++;

        break;
      }

      default: {
        if (name >= pname.length || pname[name++] != this.patt[patt - 1]) {
          return false;
        }
      }

      }
    }
    return name == pname.length;
  }
}
