package io.github.eldarix.utils;

import java.util.ArrayList;
import java.util.List;

//: mimic of file matching: *, **; no support to []
// default seperator : `.'
public class ClassMatcher {

  private String[][] segsArray = null; // pattern item split to segments
  private int[][] segFlagsArray = null; // segments type flags
  private Integer[] posNegArray = null; // if exprArray is positive or negative
  private char sp = '.'; // separator

  private int max = 0; // max segment size
  private boolean negAll = true;
  private boolean posAll = true;
  
  // segment flags
  private final static int T_ALL = 0x01; // *
  private final static int T_PART = 0x02; // +
  private final static int T_HEADING = 0x04; // "xyz". xyz is heading node
  private final static int T_CONST = 0x00; // "xyz" : general string
  private final static int T_TAILING = 0x08; // "xyz". xyz is tailing node
  private final static int T_TH = T_TAILING | T_HEADING;

  // exps: pattern array, '*' means any one level, '**' means at least one
  // level,
  // "+" means PartialNode ?
  // "abc" means "abc"
  // "+abc" means "*abc"
  // "abc.xyz" means "abc+xyz" which can mean abc**xyz in file match to mimic ?
  //
  // positive and negative match
  // result matches any of positive match and not_negative match
  public ClassMatcher(String[] exps) {
    this(exps, '.');
  }

  // exps: pattern array, '*' means any one level, '**' means at least one
  // level,
  // "+" means PartialNode ?
  // "abc" means "abc"
  // "+abc" means "*abc"
  // "abc.xyz" means "abc+xyz" which can mean abc**xyz in file match to mimic ?
  //
  // positive and negative match
  // result matches any of positive match and not_negative match
  public ClassMatcher(String[] exps, char splitter) {
    sp = splitter;
    if (exps != null && exps.length > 0) {
      List<String[]> segsList = new ArrayList<String[]>();
      List<int[]> segsFlags = new ArrayList<int[]>();
      List<Integer> posNegList = new ArrayList<Integer>();
      String[] segArray = null;
      int[] flags = null;
      char c = ' ';
      // calculate matching array
      // sub-array means the && match, array means ||
      for (String exp : exps) {
        // A null or blank pattern parses to [null], which matches only the empty string.
        if (exp == null) {
          exp = "";
        } else {
          exp = exp.trim();
        }
        // posAll stays true only if every pattern is positive, and negAll only if every pattern is
        // negative.
        if (exp.startsWith("-")) {
          posNegList.add(Integer.valueOf(0));
          exp = exp.substring(1);
          posAll = false;
        } else {
          if (exp.startsWith("+")) { // '+' at the begin equals to '*'
            exp = exp.substring(1);
          }
          posNegList.add(Integer.valueOf(1));
          negAll = false;
        }
        segsList.add(segArray = parseExp(exp, splitter));
        flags = new int[segArray.length];
        segsFlags.add(flags);
        // calculate segment type flags
        int cnt = 0;
        // Segments are compacted in place. cnt never passes i + 1, so no unread entry is
        // overwritten.
        for (int i = 0; i < flags.length; i++) {
          exp = segArray[i];
          if (exp == null) {
            segArray[cnt++] = null;
            break;
          }
          c = exp.charAt(0);
          if (c == '*') {
            flags[cnt] = T_ALL;
            segArray[cnt++] = exp;
          } else if (c == '+') {
            flags[cnt] = T_PART;
            segArray[cnt++] = exp;
          } else {
            // A separator right after a '*' segment flags that wildcard T_HEADING and is dropped
            // from the constant.
            if (c == sp && cnt > 0 && (flags[cnt - 1] & T_ALL) != 0) {
              flags[cnt - 1] |= T_HEADING;
              exp = exp.substring(1);
            }
            // split tailing '.' to a separate segment
            if (exp.length() > 0 && 
                exp.charAt(exp.length() - 1) == sp &&
                i < flags.length - 1 &&
                segArray[i + 1] != null &&
                segArray[i + 1].charAt(0) == '*'  ) {
              exp = exp.substring(0, exp.length() - 1); // skip tailing '.'
              if (exp.length() > 0) {
                segArray[cnt] = exp;
                flags[cnt++] = T_CONST;
              }
              segArray[cnt] = "*";
              flags[cnt++] = T_TH;
              i++;
            }else if (exp.length() > 0) {
              segArray[cnt] = exp;
              flags[cnt++] = T_CONST;
            }
          }
        }
        // max sizes the index array shared by all patterns in one match call.
        if (cnt > max) {
          max = cnt;
        }
      }
      if (segsList.size() > 0) {
        segsArray = new String[segsList.size()][];
        posNegArray = new Integer[segsList.size()];
        segFlagsArray = new int[segsList.size()][];
        segsList.toArray(segsArray);
        posNegList.toArray(posNegArray);
        segsFlags.toArray(segFlagsArray);
        segsList.clear();
        posNegList.clear();
      }
    }
  }

  private static String[] parseExp(String exp, char sp) {
    String[] segs = null;
    if (exp == null || (exp = exp.trim()).length() < 1) {
      return new String[] { null };
    }
    if (exp.endsWith("*")) { // 'aaa.*' will first be split to ['aaa','*']
      exp += " ";
    }
    // String.split drops trailing empty pieces, which is why a space is appended above. Without
    // it, "aaa.*" would split to ["aaa."] and lose its star.
    segs = exp.split("\\*"); // use regex
    if (segs.length < 2) {
      segs[0] = segs[0].trim();
      return segs;
    }
    List<String> segList = new ArrayList<String>();
    String last = null;
    String seg = segs[0].trim(); // first segment
    if (seg.length() > 0) {
      last = seg;
      segList.add(last);
    }
    for (int i = 1; i < segs.length; i++) {
      seg = segs[i];
      // After a wildcard token no second token is added, so "***" collapses to one.
      if (last != null && (last.charAt(0) == '*' || last.charAt(0) == '+')) {
        // pass '.' seperator
      } else if (seg.length() == 0 && last != null && last.length() == 1 && last.charAt(0) == sp && segList.size() >1 && segList.get(segList.size()-2).charAt(0) == '*'){ 
        // skip tailing seperator ('.'), for **.*
        segList.remove(segList.size()-1);
        last = "*";
      } else {
        // A single '*' becomes a "+" token and a run of two or more becomes a "*" token.
        last = (seg.length() == 0) ? "*" : "+";
        segList.add(last);
      }
      seg = seg.trim();
      if (seg.length() > 0) {
        last = seg;
        segList.add(last);
      }
    }
    // One extra slot is left null to mark the end of the pattern.
    segs = new String[segList.size() + 1];
    segList.toArray(segs);
    segList.clear();
    return segs;
  }

  public boolean matchSingle(String cls) {
    if (segsArray == null || cls == null) {
      return false;
    }
    // This array is reused for every pattern, since matchClassInternal resets it first.
    int[] idx = new int[max];
    boolean matched = false;
    for (int i = 0; i < segsArray.length; i++) {
      if (matchClassInternal(segsArray[i], idx, segFlagsArray[i], cls)) {
        // Any negative match rejects at once, whatever the pattern order.
        if (posNegArray[i].intValue() <= 0) {
          return false;
        }
        if (posAll) {
          return true;
        }
        matched = true;
      }
    }
    // When all patterns are negative, a name that hits none of them is accepted.
    return matched || negAll;
  }

  public String[] match(String[] clses) {
    if (segsArray == null || clses == null) {
      return null;
    }
    int[] idx = new int[max];
    ArrayList<String> ret = new ArrayList<String>();
    int i = 0;
    int segCount = segsArray.length;
    boolean matched = false;
    for (String cls : clses) {
      if (cls == null) {
        continue;
      }
      matched = false;
      for (i = 0; i < segCount; i++) {
        if (matchClassInternal(segsArray[i], idx, segFlagsArray[i], cls)) {
          // A negative hit, or any hit when all patterns are positive, settles the name. The break
          // leaves i below segCount, so the check after the loop never adds it twice.
          if (posNegArray[i].intValue() < 1 || posAll) {
            if (posAll){
              ret.add(cls);
            }
            break;
          }
          matched = true;
        }
      }
      if (i >= segCount && (matched || negAll)) {
        ret.add(cls);
      }
    }
    String[] r = null;
    if (ret.size() > 0) {
      r = new String[ret.size()];
      ret.toArray(r);
      ret.clear();
    }
    // Returns null, not an empty array, when nothing matches.
    return r;
  }

  public String[] match(List<String> clses) {
    if (segsArray == null || clses == null) {
      return null;
    }
    int[] idx = new int[max];
    ArrayList<String> ret = new ArrayList<String>();
    int i = 0;
    int segCount = segsArray.length;
    boolean matched = false;
    for (String cls : clses) {
      if (cls == null) {
        continue;
      }
      matched = false;
      for (i = 0; i < segCount; i++) {
        if (matchClassInternal(segsArray[i], idx, segFlagsArray[i], cls)) {
          if (posNegArray[i].intValue() < 1 || posAll) {
            if (posAll){
              ret.add(cls);
            }
            break;
          }
          matched = true;
        }
      }
      if (i >= segCount && (matched || negAll)) {
        ret.add(cls);
      }
    }
    String[] r = null;
    if (ret.size() > 0) {
      r = new String[ret.size()];
      ret.toArray(r);
      ret.clear();
    }
    return r;
  }
  
  /**
   * Backtracking matcher. segIdx holds each segment's start, -1 if untried. lastPos == pos means
   * the current segment must start exactly where the previous one ended; lastPos < pos means it
   * only fits further on, so the loop steps back to let an earlier wildcard stretch. The result is
   * true only when every segment is used and pos reaches the end of cls.
   */
  private boolean matchClassInternal(String[] segs, int[] segIdx, int[] segFlags, String cls) {
    int stackIdx = 0;
    int pos = 0, prePos, segLen;
    String seg = null;
    int lastPos = 0;
    int clen = cls.length();
    int flag = 0;
    for (int i = 0; i < segIdx.length; i++) {
      segIdx[i] = -1;
    }
    while (stackIdx >= 0 && stackIdx < segs.length) {
      if (lastPos < pos) { // backtrack
        if (stackIdx < 1){
          return false;
        }
        stackIdx--;
        lastPos = segIdx[stackIdx];
        flag = segFlags[stackIdx];
        seg = segs[stackIdx];
        if (flag == T_CONST) { // heading const matched
          // The constant is searched again from pos minus its length. Its new start is stored and
          // reused by the forward step of T_CONST.
          pos = cls.indexOf(seg, pos - seg.length());
          segIdx[stackIdx] = pos;
          if (pos < 0) {
            return false;
          }
        } else if (flag == T_PART) {
          // move back one node to the *.
          prePos = pos;
          // Pulls pos back to the start of its level, so a '+' wildcard never crosses a separator.
          // If that lands on lastPos, nothing is gained, so matching goes forward again.
          pos = cls.lastIndexOf(sp, pos - 1);
          if (pos < 0) {
            pos = 0;
          } else {
            pos++;
          }
          if (pos < lastPos) { // pre bactrack has changed the lastPos
            pos = lastPos;
          } else {
            segIdx[stackIdx] = pos;
          }
          if (lastPos == pos) { // if all failed, do forword match
            pos = prePos;
            lastPos = prePos;
            stackIdx++;
          }
        } else {
          if ((flag & T_HEADING) != 0) {
            pos = cls.indexOf(sp, pos - 1);
            if (pos < 0) {
              pos = clen;
            }
            // A '**' between constants (com.**.Foo) is followed by a constant that begins with the
            // separator, so the wildcard stops before it.
            if (pos < clen && (flag != T_TH || segs[stackIdx + 1] == null || segs[stackIdx + 1].charAt(0) != sp))
              pos++;
          }
          lastPos = pos;
          stackIdx++;
        }
      } else {
        seg = segs[stackIdx];
        // The null end marker jumps to the end of cls. If the last segment did not end there, the
        // next pass backtracks so a wildcard can take up the rest.
        if (seg == null) { // may fail to match while exceeding the clen
          pos = clen;
          if (lastPos == pos) {
            break;
          }
          continue;
        }
        flag = segFlags[stackIdx];
        segLen = 0;
        if (flag == T_CONST) {
          if (pos >= clen) {
            return false; // end of cls
          }
          // A start stored by an earlier backtrack at or beyond pos is reused instead of searching
          // again.
          prePos = segIdx[stackIdx];
          if (prePos >= pos) {
            pos = prePos;
          } else {
            pos = cls.indexOf(seg, pos);
            if (pos < 0) {
              return false;
            }
          }
          segLen = seg.length();
        } else if (flag != T_PART && flag != T_ALL) {
          flag &= T_TH;
          prePos = pos;
          if ((prePos != 0 || flag != T_HEADING) && 
              (prePos != clen || flag != T_TAILING) 
              ) {
            prePos = prePos < clen ? cls.indexOf(sp, prePos) : -1; // '*'
            if (prePos < 0) {
              // A wildcard that must end at a separator fails when no separator follows.
              if ((flag & T_HEADING) != 0) {
                return false;
              }
              prePos = clen;
            }
          }
          if (flag == T_HEADING) {
            // backup start position and match end
            segIdx[stackIdx] = lastPos;
            segLen = prePos - pos;
            if (pos < clen && (pos > 0 || cls.charAt(pos) == sp)) {
              segLen++; // skip tailing '.'
            }
          } else {
            pos = prePos; // skip .
            if (pos < clen)
              segLen = 1;
          }
        }
        // post match one to avoid empty loop
        if (lastPos == pos) {
          segIdx[stackIdx++] = pos;
          pos += segLen;
          lastPos = pos;
        }
      }
    }
    return lastPos == pos && pos == clen;
  }

  public static String[] matchClasses(String[] exprs, String[] clses) {
    return ClassMatcher.matchClasses(exprs, clses, '.');
  }

  // exprs: patterns separated by '\n'
  public static String[] matchClasses(String exprs, String[] clses) {
    return ClassMatcher.matchClasses(exprs, clses, '.');
  }

  // exprs: patterns separated by '\n'
  public static String[] matchClasses(String exprs, String[] clses, char clsSplitter) {
    if (exprs == null || clses == null) {
      return null;
    }
    // A trailing '\r' on each line is removed by the trim in the constructor.
    return matchClasses(exprs.split("\n"), clses, clsSplitter);
  }

  public static String[] matchClasses(String[] exprs, String[] clses, char clsSplitter) {
    if (exprs == null || clses == null) {
      return null;
    }
    ClassMatcher m = new ClassMatcher(exprs, clsSplitter);
    return m.match(clses);
  }
  
}
