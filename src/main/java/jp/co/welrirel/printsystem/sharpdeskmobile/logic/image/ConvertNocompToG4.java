/*
 * Compresses a bilevel uncompressed bitmap file into a CCITT Group 4 style bit stream and writes
 * the packed bytes to a new file. convertG4 reads the source bytes and expands them into a string
 * of '0'/'1' characters. It then slices that string into rows of imageWidth pixels and codes each
 * row against the row above, starting from an all-white imaginary row. createLineRecord repeats
 * getPositionMap, checkPattern, getG4String and cutRecord, consuming each row from the left;
 * run-length codes come from whiteMap and blackMap, which setMap fills at construction. WHITE_NUM
 * and BLACK_NUM, fixed by the source type, decide which character counts as white everywhere.
 */
package jp.co.welrirel.printsystem.sharpdeskmobile.logic.image;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpdeskmobile.common.Common;

/**
 * モノクロ非圧縮画像をG4圧縮します。
 */
public class ConvertNocompToG4 {
    /**
     * Keys of the position map built by getPositionMap and read by checkPattern, getG4String and
     * cutRecord; a0 is always stored as 0 because each cut moves the coding start to index 0.
     */
    private static final String A0 = "a0";
    private static final String A1 = "a1";
    private static final String A2 = "a2";
    private static final String B1 = "b1";
    private static final String B2 = "b2";
    /**
     * Marker shared with String.indexOf, which returns -1 when a colour is not found; the position
     * map uses the same -1 for a missing change point.
     */
    private static final int NO_INDEX = -1;
    /**
     * Run length to code-bit-string tables, filled once by setMap in the constructor and never
     * changed afterwards.
     */
    private Map<Integer, String> whiteMap;
    private Map<Integer, String> blackMap;

    /**
     * Pixel characters as they appear in the expanded bit string; final, so the colour meaning
     * stays fixed for the life of the instance.
     */
    private final char WHITE_NUM;
    private final char BLACK_NUM;

    /**
     * コンストラクタです。
     *
     * @param sourceType ファイルタイプ
     */
    public ConvertNocompToG4(Common.FILE_TYPE sourceType) {
        // The tables are filled before the colour characters are chosen; nothing in setMap depends
        // on WHITE_NUM or BLACK_NUM.
        this.setMap();
        if (sourceType == Common.FILE_TYPE.TIFF) {
            // TIFFは白が0、黒が1
            this.WHITE_NUM = '0';
            this.BLACK_NUM = '1';
        } else {
            // TIFF以外は白が1、黒が0
            this.WHITE_NUM = '1';
            this.BLACK_NUM = '0';
        }
    }

    /**
     * 非圧縮画像ファイルをG4圧縮した画像ファイルに変換します。
     *
     * @param pathSrc     変換元パス
     * @param pathDest    変換先パス
     * @param imageWidth  画像の横幅
     * @return 画像変換成功可否
     */
    public boolean convertG4(String pathSrc, String pathDest, int imageWidth) throws Exception {
        // ファイルをbyte配列で取得
        byte[] src;
        try {
            // The whole file is held in memory, so memory use grows with the file size.
            src = this.readFileToByte(pathSrc);
        } catch (IOException e) {
            // The error is printed and rethrown unchanged, so the caller still receives the
            // IOException.
            System.out.println("IOException=" + e.getMessage());
            throw e;
        }

        // 画像をbyte配列から、2値文字列に変換
        String srcBitString = toBinaryString(src);

        // ラインデータを格納
        List<String> lineDataList = new ArrayList<>();

        // 画像横幅の整合性チェック
        if (srcBitString.length() % imageWidth != 0) {
            throw new Exception("width値に誤りがあります");
        }

        // 画像縦幅を設定
        int imageHeight = srcBitString.length() / imageWidth;

        // The first entry of lineDataList is an all-white row of imageWidth pixels, used as the
        // reference for the first real row.
        StringBuilder refCord = new StringBuilder();
        int currentPos = 0;
        for (int i = 0; i < imageWidth; i++) {
            refCord.append(WHITE_NUM);
        }
        lineDataList.add(refCord.toString());
        // Fills rows 1..imageHeight of lineDataList, so the list holds imageHeight + 1 strings;
        // for width 16 the substrings are [0,16), [16,32), and so on.
        for (int i = 1; i <= imageHeight; i++) {
            int nextPos = imageWidth * i;
            lineDataList.add(srcBitString.substring(currentPos, nextPos));
            currentPos = nextPos;
        }
        StringBuilder g4ImageData = new StringBuilder();
        // Each pass codes list entry i+1 against entry i, so every real row is coded exactly once
        // and the last entry is never used as a reference.
        for (int i = 0; i < lineDataList.size(); i++) {
            // ラインを取得
            String refLine = lineDataList.get(i);
            int nextIndex = i + 1;
            // The last entry has no row below it, so the loop stops there.
            if (nextIndex == lineDataList.size()) {
                break;
            }
            String lineData = lineDataList.get(nextIndex);
            String g4Line = this.createLineRecord(refLine, lineData);
            g4ImageData.append(g4Line);
        }
        // 終端符号を追加
        g4ImageData.append("000000000001000000000001");

        // byte配列を取得
        byte[] g4ImageBytes = this.toG4ByteArray(g4ImageData.toString());
        // ファイルを書き込む
        this.writeFileFromByteArray(pathDest, g4ImageBytes);
        // Only true is ever returned; failures leave the method as exceptions.
        return true;
    }

    /**
     * 参照ラインと圧縮ラインから1ライン分のG4符号を生成します。
     *
     * @param ref 比較ライン
     * @param cd 圧縮ライン
     * @return G4符号文字列
     */
    private String createLineRecord(String ref, String cd) throws Exception {
        // Collects the codes of one row in left-to-right order.
        StringBuilder allG4CodingData = new StringBuilder();
        // Only the first step of a row still has the leading padding pixel at index 0, which
        // getG4String must not count in a white run.
        boolean first = true;
        // Both lines get one white pixel at each end, so a row starting with black shows a change
        // at index 1, and the final run always ends in a change before the string ends.
        ref = WHITE_NUM + ref + WHITE_NUM;
        cd = WHITE_NUM + cd + WHITE_NUM;
        // Each pass codes one mode at the front of cd and then cuts the same prefix from both
        // lines, so the two strings stay column-aligned and the next a0 is again index 0.
        while (true) {
            // 圧縮ラインを最後まで処理するまでループ
            Map<String, Integer> positionMap = this.getPositionMap(ref, cd);
            // getG4String and cutRecord each call checkPattern on the same map, and since it is
            // deterministic they agree on the mode.
            allG4CodingData = allG4CodingData.append(this.getG4String(positionMap, cd, first));
            String[] cutted = this.cutRecord(positionMap, ref, cd);
            ref = cutted[0];
            cd = cutted[1];
            // A remaining length of 0 (everything consumed) or 1 (only the trailing pad pixel
            // left) ends the row.
            if (cd.length() <= 1) {
                // 圧縮ラインを最後まで処理した
                break;
            }
            first = false;
        }
        return allG4CodingData.toString();
    }

    /**
     * 符号化済みの部分を比較ラインと圧縮ラインから切り取ります。
     *
     * @param pMap 変動点マップ
     * @param ref 比較ライン
     * @param cd 圧縮ライン
     * @return 切り取り後の比較ラインと圧縮ライン
     * @throws Exception 指定したモードコードがない場合
     */
    private String[] cutRecord(Map<String, Integer> pMap, String ref, String cd) throws Exception {
        // Index 0 holds the cut reference line and index 1 the cut coding line.
        String[] reference = new String[2];
        int a1, a2, b2;
        a1 = pMap.get(A1);
        a2 = pMap.get(A2);
        b2 = pMap.get(B2);
        // The cut point depends on the mode: b2 for Pass, a2 for Horizontal, a1 for every vertical
        // mode, and the whole line for White or for Horizontal without a2.
        Mode mode = this.checkPattern(pMap);
        switch (mode) {
            case Pass:
                // Cutting both strings at the same index keeps the columns of ref and cd aligned
                // for the next getPositionMap call.
                ref = ref.substring(b2);
                cd = cd.substring(b2);
                break;
            case Horizontal:
                if (a2 == -1) {
                    // With no a2 the horizontal code has already covered the rest of the line, so
                    // both strings become empty and createLineRecord stops.
                    ref = ref.substring(ref.length());
                    cd = cd.substring(cd.length());
                } else {
                    ref = ref.substring(a2);
                    cd = cd.substring(a2);
                }
                break;
            case Vertical_0:
                // After this cut, the pixel at a1 becomes the new a0 at index 0 and its colour
                // becomes the colour of the next run.
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case Vertical_L1:
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case Vertical_L2:
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case Vertical_L3:
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case Vertical_R1:
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case Vertical_R2:
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case Vertical_R3:
                ref = ref.substring(a1);
                cd = cd.substring(a1);
                break;
            case White:
                // White mode means the rest of the line is consumed, so both strings become empty.
                ref = ref.substring(ref.length());
                cd = cd.substring(cd.length());
                break;
        }
        reference[0] = ref;
        reference[1] = cd;
        return reference;
    }

    /**
     * G4圧縮文字列を取得します。
     *
     * @param pMap 変動点マップ
     * @param cd 圧縮ライン
     * @param first 最初かどうか
     * @return G4圧縮文字列
     * @throws Exception 指定したモードコードがない場合
     */
    private String getG4String(Map<String, Integer> pMap, String cd, boolean first) throws Exception {
        String g4String = "";
        // The mode is worked out again from the map, so this method and cutRecord must receive the
        // same map.
        Mode mode = this.checkPattern(pMap);
        switch (mode) {
            case Pass:
                // Pass mode writes only this code and no run lengths; cutRecord then moves past
                // b2.
                g4String = "0001";
                break;
            case Horizontal:
                // a0 is always 0 here, so substring(a0, a1) is the first run of cd from its start.
                int a0 = pMap.get(A0);
                int a1 = pMap.get(A1);
                int a2 = pMap.get(A2);
                // Without a2, the remainder of cd is coded as two runs ending at the line end.
                if (a2 == -1) {
                    // a2がない場合はラインの終端までを符号化する
                    if (cd.charAt(0) == WHITE_NUM) {
                        // When cd starts with white and has no a2, the whole remaining cd is a
                        // single white run; on the first step it still holds both pad pixels,
                        // otherwise only the trailing one, and a black run of 0 follows.
                        int white = cd.length();
                        // 最初の場合は前後に付加した白画素を除く
                        if (first) {
                            // Example: a row of 4 white pixels gives cd "000000" (TIFF colours),
                            // length 6, so the white run coded is 6 - 2 = 4.
                            g4String = "001" + this.getWhiteG4(white - 2) + this.getBlackG4(0);
                        } else {
                            g4String = "001" + this.getWhiteG4(white - 1) + this.getBlackG4(0);
                        }
                    } else {
                        // A black first run is coded as is, because the pad pixels are white and
                        // cannot be part of it.
                        String black1 = cd.substring(a0, a1);
                        String white = cd.substring(a1);
                        // 黒のラン長の後に、終端に付加した白画素を除いた白のラン長を続ける
                        g4String = "001" + this.getBlackG4(black1.length()) + this.getWhiteG4(white.length() - 1);
                    }
                } else {
                    // Two runs: a0..a1 in a0's colour and a1..a2 in the opposite colour, coded in
                    // the order they appear.
                    String black1 = cd.substring(a0, a1);
                    String black2 = cd.substring(a1, a2);
                    // Horizontal codes always give a white run first and a black run second, so
                    // the colour at index 0 decides which table codes which run.
                    if (black1.charAt(0) == WHITE_NUM) {
                        int white = black1.length();
                        if (first) {
                            // 先頭に付加した白画素を除く
                            g4String = "001" + this.getWhiteG4(white - 1) + this.getBlackG4(black2.length());
                        } else {
                            g4String = "001" + this.getWhiteG4(white) + this.getBlackG4(black2.length());
                        }
                    } else {
                        // A black first run comes before the white run, so the run lengths go to
                        // the black table and then the white table.
                        g4String = "001" + this.getBlackG4(black1.length()) + this.getWhiteG4(black2.length());
                    }
                }
                break;
            case Vertical_0:
                // Each vertical mode writes one fixed code chosen by the distance between a1 and
                // b1; no run lengths follow.
                g4String = "1";
                break;
            case Vertical_L1:
                g4String = "010";
                break;
            case Vertical_L2:
                g4String = "000010";
                break;
            case Vertical_L3:
                g4String = "0000010";
                break;
            case Vertical_R1:
                g4String = "011";
                break;
            case Vertical_R2:
                g4String = "000011";
                break;
            case Vertical_R3:
                g4String = "0000011";
                break;
            case White:
                // White mode writes the same single bit as Vertical_0.
                g4String = "1";
                break;
        }
        return g4String;
    }

    /**
     * パターンを判定します。
     *
     * @param pMap 変動点マップ
     * @return - 判定結果
     * @throws Exception 指定したモードコードがない場合
     */
    private Mode checkPattern(Map<String, Integer> pMap) throws Exception {
        // The tests run in a fixed order, so the first test that matches sets the mode; for
        // example a map with both b2 < a1 and |a1 - b1| <= 3 gives Pass.
        int a0, a1, a2, b1, b2;
        a0 = pMap.get(A0);
        a1 = pMap.get(A1);
        a2 = pMap.get(A2);
        b1 = pMap.get(B1);
        b2 = pMap.get(B2);
        // すべて変化しなかった場合はWhiteパターン
        if (a0 == 0 && a1 == -1 && a2 == -1 && b1 == -1 && b2 == -1) {
            return Mode.White;
        }
        // b2 lying left of a1 means the reference line changes twice before the coding line
        // changes once.
        if (b2 != -1 && b2 < a1) {
            return Mode.Pass;
        }
        // A gap larger than 3 in either direction cannot be coded vertically, so horizontal mode
        // is used; for example a1 = 2 and b1 = 8 gives a gap of 6.
        if (a1 != -1 && b1 != -1 && ((b1 - a1) > 3 || (a1 - b1) > 3)) {
            return Mode.Horizontal;
        }
        // b1 - a1 may be negative and still pass this test, but then no branch returns and the
        // check falls through to the a1 - b1 test below; example a1 = 5 and b1 = 7 gives
        // Vertical_L2.
        if (a1 != -1 && b1 != -1 && (b1 - a1) <= 3) {
            int num = b1 - a1;
            if (num == 0) {
                return Mode.Vertical_0;
            } else if (num == 1) {
                return Mode.Vertical_L1;
            } else if (num == 2) {
                return Mode.Vertical_L2;
            } else if (num == 3) {
                return Mode.Vertical_L3;
            }
        }
        // Example: a1 = 9 and b1 = 8 gives a1 - b1 = 1, which is Vertical_R1.
        if (a1 != -1 && b1 != -1 && (a1 - b1) <= 3) {
            int num = a1 - b1;
            if (num == 0) {
                return Mode.Vertical_0;
            } else if (num == 1) {
                return Mode.Vertical_R1;
            } else if (num == 2) {
                return Mode.Vertical_R2;
            } else if (num == 3) {
                return Mode.Vertical_R3;
            }
        }
        // 他のパターン以外で
        if (a0 == 0 && a1 != -1 && a2 != -1 && b1 == -1 && b2 == -1) {
            // 水平モード
            return Mode.Horizontal;
        }
        // Any other combination of positions makes conversion of the whole file fail with this
        // exception.
        throw new Exception("パターン不一致");
    }

    /**
     * a0, a1, a2, b1, b2の位置を取得します。
     *
     * @param ref       比較元ライン
     * @param cd        圧縮ライン
     * @return 変動点の位置マップ
     */
    private Map<String, Integer> getPositionMap(String ref, String cd) {
        // Every key starts as 0 for a0 and -1 for the others, so a change point that is not found
        // keeps -1.
        Map<String, Integer> m = new HashMap<>();
        m.put(A0, 0);
        m.put(A1, -1);
        m.put(A2, -1);
        m.put(B1, -1);
        m.put(B2, -1);
        // a0の色を取得 白 または 黒が入っているので反転させておく
        int a0Color = cd.charAt(0);
        char a1Color;
        if (a0Color == WHITE_NUM) a1Color = BLACK_NUM;
        else a1Color = WHITE_NUM;
        // a0とは異なる色を探索 a0が0始まりのため、0を指定
        int a1Index = cd.indexOf(a1Color, 0);
        int a2Index = NO_INDEX;
        int b2Index = NO_INDEX;
        // a1とは異なる色を探索
        if (a1Index != NO_INDEX) {
            int a2Color;
            if (a1Color == WHITE_NUM) a2Color = BLACK_NUM;
            else a2Color = WHITE_NUM;
            // Searching from a1 for a0's colour finds the end of the run that starts at a1.
            a2Index = cd.indexOf(a2Color, a1Index);
            m.put(A2, a2Index);
        }
        // b1とb2を求める
        // a0の色を反転させた色をb1の色とする
        int b1Index;
        char b1Color;
        if (a0Color == WHITE_NUM) b1Color = BLACK_NUM;
        else b1Color = WHITE_NUM;
        // When ref does not start with a0's colour, b1 is searched only after the first pixel of
        // that colour, so the opposite-colour run at the very start of ref is skipped.
        int a0ColorRefIndex = ref.indexOf(a0Color, 0);
        if (a0Color == ref.charAt(0)) {
            b1Index = ref.indexOf(b1Color, 0);
        } else if (a0ColorRefIndex != -1) {
            b1Index = ref.indexOf(b1Color, a0ColorRefIndex);
        } else {
            // ref holds no pixel of a0's colour at all, so no b1 exists.
            b1Index = -1;
        }
        m.put(B1, b1Index);
        if (b1Index != NO_INDEX) {
            int b2Color;
            if (b1Color == WHITE_NUM) b2Color = BLACK_NUM;
            else b2Color = WHITE_NUM;
            // b2 is the first pixel of b1's opposite colour at or after b1, which is the end of
            // the run that starts at b1.
            b2Index = ref.indexOf(b2Color, b1Index);
            m.put(B2, b2Index);
        }
        // Both lines are padded and cut at the same positions, so their lengths are normally equal
        // and these last indexes match.
        int refEndIndex = ref.length() - 1;
        int cdEndIndex = cd.length() - 1;
        // These fallbacks use the locally found indexes, not the values already stored in the map,
        // so a later check can overwrite B1 set here.
        if ((a1Index == refEndIndex
                || a2Index == cdEndIndex)
                && b1Index == NO_INDEX) {
            // a1またはa2がラインの終端でb1がない場合、b1を比較ラインの終端にする
            m.put(B1, refEndIndex);
        }
        if (a1Index != NO_INDEX
                && a2Index == NO_INDEX
                && b1Index == NO_INDEX) {
            // a2もb1も見つからない場合、b1を比較ラインの終端にする
            m.put(B1, refEndIndex);
        }
        // When the reference changes but the coding line has no change, A1 is placed on the last
        // pixel of cd.
        if (b1Index != NO_INDEX && a1Index == NO_INDEX) {
            // a1が見つからなければ圧縮ラインの終端をa1とする
            m.put(A1, cdEndIndex);
        }
        return m;
    }

    /**
     * byte配列を2進数文字列表現に変換します。
     *
     * @param bytes byte配列
     * @return 2進数文字列表現
     */
    private String toBinaryString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255, giving "11111111" and
            // not 32 ones.
            String binaryString = Integer.toBinaryString(b & 0xFF);
            int binaryLength = binaryString.length();
            // Left-pads to 8 digits; byte 5 gives "101", which becomes "00000101".
            for (int i = 0; i < 8 - binaryLength; i++) {
                binaryString = "0" + binaryString;
            }
            sb.append(binaryString);
        }
        return sb.toString();
    }

    /**
     * 白画素用のMH符号を取得します。
     *
     * @param count 白画素ラン長
     * @return MH符号
     */
    private String getWhiteG4(int count) {
        // Holds the optional repeated 2560 make-up codes, followed by the make-up and terminating
        // codes.
        StringBuilder data = new StringBuilder();

        // Runs longer than 2560 are emitted as repeated 2560 make-up codes before the remainder
        // is coded.
        if (count > 2560) {
            int num = count / 2560;
            count = count % 2560;
            for (int i = 0; i < num; i++) {
                data.append(this.whiteMap.get(2560));
            }
        }
        // A make-up code must be followed by a terminating code, so a run of exactly 64 ends with
        // the code for 0.
        if (count == 64) {
            return data.append(whiteMap.get(count)).append(this.whiteMap.get(0))
                    .toString();
        } else if (count < 64) {
            return data.append(this.whiteMap.get(count)).toString();
        } else {
            // Example: 130 gives make-up 128 and terminating 2; 192 gives make-up 192 and
            // terminating 0.
            int makeup = (count / 64) * 64;
            int term = count % 64;
            if (term == 0) {
                return data.append(whiteMap.get(makeup)).append(whiteMap.get(0))
                        .toString();
            } else {
                return data.append(whiteMap.get(makeup)).append(whiteMap.get(term))
                        .toString();
            }
        }
    }

    /**
     * 黒画素用のMH符号を取得します。
     *
     * @param count 黒画素ラン長
     * @return MH符号
     */
    private String getBlackG4(int count) {
        StringBuilder data = new StringBuilder();

        // ラン長が2560を超える場合、2560単位の数だけ追加する
        if (count > 2560) {
            int num = count / 2560;
            count = count % 2560;
            for (int i = 0; i < num; i++) {
                data.append(this.blackMap.get(2560));
            }
        }
        // ラン長が64のときは0のデータを追加
        if (count == 64) {
            // A run of exactly 64 ends with the terminating code for 0 after its make-up code.
            return data.append(this.blackMap.get(count)).append(this.blackMap.get(0))
                    .toString();
        } else if (count < 64) {
            // 63まではそのまま追加
            return data.append(this.blackMap.get(count)).toString();
        } else {
            // 64より大きい場合は64単位を追加
            int makeup = (count / 64) * 64;
            // 64単位で割った余りが0の場合は0のデータを追加、そうでない場合は余りのデータを追加
            int term = count % 64;
            if (term == 0) {
                return data.append(this.blackMap.get(makeup)).append(this.blackMap.get(0))
                        .toString();
            } else {
                return data.append(this.blackMap.get(makeup)).append(this.blackMap.get(term))
                        .toString();
            }
        }
    }

    /**
     * 白画素、黒画素の符号マップをセットします。
     */
    private void setMap() {
        // Modified Huffman tables: terminating codes for runs 0..63 and make-up codes for
        // multiples of 64 up to 2560, for white and for black. getWhiteG4 and getBlackG4 look up
        // only these keys.
        whiteMap = new HashMap<>();
        // Keys 0..63 are terminating codes and the multiples of 64 up to 1728 are make-up codes;
        // getWhiteG4 only ever asks for these keys or for the extended ones added later.
        whiteMap.put(0, "00110101");
        whiteMap.put(1, "000111");
        whiteMap.put(2, "0111");
        whiteMap.put(3, "1000");
        whiteMap.put(4, "1011");
        whiteMap.put(5, "1100");
        whiteMap.put(6, "1110");
        whiteMap.put(7, "1111");
        whiteMap.put(8, "10011");
        whiteMap.put(9, "10100");
        whiteMap.put(10, "00111");
        whiteMap.put(11, "01000");
        whiteMap.put(12, "001000");
        whiteMap.put(13, "000011");
        whiteMap.put(14, "110100");
        whiteMap.put(15, "110101");
        whiteMap.put(16, "101010");
        whiteMap.put(17, "101011");
        whiteMap.put(18, "0100111");
        whiteMap.put(19, "0001100");
        whiteMap.put(20, "0001000");
        whiteMap.put(21, "0010111");
        whiteMap.put(22, "0000011");
        whiteMap.put(23, "0000100");
        whiteMap.put(24, "0101000");
        whiteMap.put(25, "0101011");
        whiteMap.put(26, "0010011");
        whiteMap.put(27, "0100100");
        whiteMap.put(28, "0011000");
        whiteMap.put(29, "00000010");
        whiteMap.put(30, "00000011");
        whiteMap.put(31, "00011010");
        whiteMap.put(32, "00011011");
        whiteMap.put(33, "00010010");
        whiteMap.put(34, "00010011");
        whiteMap.put(35, "00010100");
        whiteMap.put(36, "00010101");
        whiteMap.put(37, "00010110");
        whiteMap.put(38, "00010111");
        whiteMap.put(39, "00101000");
        whiteMap.put(40, "00101001");
        whiteMap.put(41, "00101010");
        whiteMap.put(42, "00101011");
        whiteMap.put(43, "00101100");
        whiteMap.put(44, "00101101");
        whiteMap.put(45, "00000100");
        whiteMap.put(46, "00000101");
        whiteMap.put(47, "00001010");
        whiteMap.put(48, "00001011");
        whiteMap.put(49, "01010010");
        whiteMap.put(50, "01010011");
        whiteMap.put(51, "01010100");
        whiteMap.put(52, "01010101");
        whiteMap.put(53, "00100100");
        whiteMap.put(54, "00100101");
        whiteMap.put(55, "01011000");
        whiteMap.put(56, "01011001");
        whiteMap.put(57, "01011010");
        whiteMap.put(58, "01011011");
        whiteMap.put(59, "01001010");
        whiteMap.put(60, "01001011");
        whiteMap.put(61, "00110010");
        whiteMap.put(62, "00110011");
        whiteMap.put(63, "00110100");
        whiteMap.put(64, "11011");
        whiteMap.put(128, "10010");
        whiteMap.put(192, "010111");
        whiteMap.put(256, "0110111");
        whiteMap.put(320, "00110110");
        whiteMap.put(384, "00110111");
        whiteMap.put(448, "01100100");
        whiteMap.put(512, "01100101");
        whiteMap.put(576, "01101000");
        whiteMap.put(640, "01100111");
        whiteMap.put(704, "011001100");
        whiteMap.put(768, "011001101");
        whiteMap.put(832, "011010010");
        whiteMap.put(896, "011010011");
        whiteMap.put(960, "011010100");
        whiteMap.put(1024, "011010101");
        whiteMap.put(1088, "011010110");
        whiteMap.put(1152, "011010111");
        whiteMap.put(1216, "011011000");
        whiteMap.put(1280, "011011001");
        whiteMap.put(1344, "011011010");
        whiteMap.put(1408, "011011011");
        whiteMap.put(1472, "010011000");
        whiteMap.put(1536, "010011001");
        whiteMap.put(1600, "010011010");
        whiteMap.put(1664, "011000");
        whiteMap.put(1728, "010011011");

        // Same layout as whiteMap, with the black code table.
        blackMap = new HashMap<>();
        blackMap.put(0, "0000110111");
        blackMap.put(1, "010");
        blackMap.put(2, "11");
        blackMap.put(3, "10");
        blackMap.put(4, "011");
        blackMap.put(5, "0011");
        blackMap.put(6, "0010");
        blackMap.put(7, "00011");
        blackMap.put(8, "000101");
        blackMap.put(9, "000100");
        blackMap.put(10, "0000100");
        blackMap.put(11, "0000101");
        blackMap.put(12, "0000111");
        blackMap.put(13, "00000100");
        blackMap.put(14, "00000111");
        blackMap.put(15, "000011000");
        blackMap.put(16, "0000010111");
        blackMap.put(17, "0000011000");
        blackMap.put(18, "0000001000");
        blackMap.put(19, "00001100111");
        blackMap.put(20, "00001101000");
        blackMap.put(21, "00001101100");
        blackMap.put(22, "00000110111");
        blackMap.put(23, "00000101000");
        blackMap.put(24, "00000010111");
        blackMap.put(25, "00000011000");
        blackMap.put(26, "000011001010");
        blackMap.put(27, "000011001011");
        blackMap.put(28, "000011001100");
        blackMap.put(29, "000011001101");
        blackMap.put(30, "000001101000");
        blackMap.put(31, "000001101001");
        blackMap.put(32, "000001101010");
        blackMap.put(33, "000001101011");
        blackMap.put(34, "000011010010");
        blackMap.put(35, "000011010011");
        blackMap.put(36, "000011010100");
        blackMap.put(37, "000011010101");
        blackMap.put(38, "000011010110");
        blackMap.put(39, "000011010111");
        blackMap.put(40, "000001101100");
        blackMap.put(41, "000001101101");
        blackMap.put(42, "000011011010");
        blackMap.put(43, "000011011011");
        blackMap.put(44, "000001010100");
        blackMap.put(45, "000001010101");
        blackMap.put(46, "000001010110");
        blackMap.put(47, "000001010111");
        blackMap.put(48, "000001100100");
        blackMap.put(49, "000001100101");
        blackMap.put(50, "000001010010");
        blackMap.put(51, "000001010011");
        blackMap.put(52, "000000100100");
        blackMap.put(53, "000000110111");
        blackMap.put(54, "000000111000");
        blackMap.put(55, "000000100111");
        blackMap.put(56, "000000101000");
        blackMap.put(57, "000001011000");
        blackMap.put(58, "000001011001");
        blackMap.put(59, "000000101011");
        blackMap.put(60, "000000101100");
        blackMap.put(61, "000001011010");
        blackMap.put(62, "000001100110");
        blackMap.put(63, "000001100111");
        blackMap.put(64, "0000001111");
        blackMap.put(128, "000011001000");
        blackMap.put(192, "000011001001");
        blackMap.put(256, "000001011011");
        blackMap.put(320, "000000110011");
        blackMap.put(384, "000000110100");
        blackMap.put(448, "000000110101");
        blackMap.put(512, "0000001101100");
        blackMap.put(576, "0000001101101");
        blackMap.put(640, "0000001001010");
        blackMap.put(704, "0000001001011");
        blackMap.put(768, "0000001001100");
        blackMap.put(832, "0000001001101");
        blackMap.put(896, "0000001110010");
        blackMap.put(960, "0000001110011");
        blackMap.put(1024, "0000001110100");
        blackMap.put(1088, "0000001110101");
        blackMap.put(1152, "0000001110110");
        blackMap.put(1216, "0000001110111");
        blackMap.put(1280, "0000001010010");
        blackMap.put(1344, "0000001010011");
        blackMap.put(1408, "0000001010100");
        blackMap.put(1472, "0000001010101");
        blackMap.put(1536, "0000001011010");
        blackMap.put(1600, "0000001011011");
        blackMap.put(1664, "0000001100100");
        blackMap.put(1728, "0000001100101");

        // Adds keys 1792..2560, which both tables need for long runs and for the repeated 2560
        // codes.
        putExtendedMakeUpCodes(whiteMap, blackMap);
    }

    /**
     * Adds the extended make-up codes (1792 to 2560), the same for white and black, to the code
     * tables of a G3 or G4 coder.
     */
    static void putExtendedMakeUpCodes(Map<Integer, String> whiteMap, Map<Integer, String> blackMap) {
        // Thirteen keys from 1792 to 2560 in steps of 64 are added to whiteMap first.
        whiteMap.put(1792, "00000001000");
        whiteMap.put(1856, "00000001100");
        whiteMap.put(1920, "00000001101");
        whiteMap.put(1984, "000000010010");
        whiteMap.put(2048, "000000010011");
        whiteMap.put(2112, "000000010100");
        whiteMap.put(2176, "000000010101");
        whiteMap.put(2240, "000000010110");
        whiteMap.put(2304, "000000010111");
        whiteMap.put(2368, "000000011100");
        whiteMap.put(2432, "000000011101");
        whiteMap.put(2496, "000000011110");
        whiteMap.put(2560, "000000011111");
        // The loop reads back the white entries just added, so it must run after them; both tables
        // end up with the same strings for these keys.
        for (int i = 1792; i <= 2560; i += 64) {
            blackMap.put(i, whiteMap.get(i));
        }
    }

    /**
     * ファイルを読み込みByteで取得します。
     *
     * @param filePath ファイルパス
     * @return byte
     */
    private byte[] readFileToByte(String filePath) throws IOException {
        FileInputStream inputStream;
        // A one-byte buffer means read() returns 1 per byte and -1 at the end, so the loop copies
        // byte by byte until the end of file.
        byte[] buffer = new byte[1];
        ByteArrayOutputStream bos;
        // ファイルを順に読み込む
        inputStream = new FileInputStream(filePath);
        bos = new ByteArrayOutputStream();
        while (true) {
            if (inputStream.read(buffer) > 0) {
                bos.write(buffer);
            } else {
                break;
            }
        }
        // Closing the ByteArrayOutputStream has no effect on its contents, so toByteArray still
        // returns every byte read.
        bos.close();
        inputStream.close();
        return bos.toByteArray();
    }

    /**
     * byte配列からファイルを生成します。
     *
     * @param filePath ファイルパス
     * @param writeBuffer byte配列
     */
    private void writeFileFromByteArray(String filePath, byte[] writeBuffer) throws IOException {
        // 出力ストリームを開く
        FileOutputStream outPutStream = new FileOutputStream(filePath);
        try {
            // ファイルに書き込む
            outPutStream.write(writeBuffer);
        } catch (IOException e) {
            // The trace is printed and the same exception is rethrown, and the finally block
            // closes the stream in both cases.
            e.printStackTrace();
            throw e;
        } finally {
            // ストリームを閉じる
            outPutStream.close();
        }
    }

    /**
     * 2値文字列をbyte配列に変換します。
     *
     * @param data 2値文字列
     * @return byte配列
     */
    private byte[] toG4ByteArray(String data) {
        // Each '0' or '1' character becomes one byte, so the loop below groups 8 characters per
        // output byte.
        byte[] dataBytes = data.getBytes();
        List<String> g4List = new ArrayList<>();
        byte[] byteBuffer = new byte[8];
        int num = 0;
        for (int i = 0; i < dataBytes.length; i++) {
            // At every multiple of 8 except 0, the full buffer is saved and a new buffer starts
            // with the current character.
            if ((i % 8 == 0) && (i != 0)) {
                g4List.add(new String(byteBuffer));
                byteBuffer = new byte[8];
                byteBuffer[0] = dataBytes[i];
                num = 1;
            } else {
                byteBuffer[num] = dataBytes[i];
                num++;
            }
        }
        // A final group of fewer than 8 characters still holds zero bytes in its unused slots.
        if (num != 0) {
            g4List.add(new String(byteBuffer));
        }
        byte[] g4Bytes = new byte[g4List.size()];
        for (int i = 0; i < g4List.size(); i++) {
            // trim removes the zero-byte characters left in unused slots, and the loop then
            // appends '0's; a final group "10" becomes "10000000".
            String str = g4List.get(i).trim();
            int strLength = str.length();
            for (int l = 0; l < 8 - strLength; l++) {
                str = str + "0";
            }
            // parseInt gives 0..255, and the cast to byte keeps the low 8 bits, so "11111111"
            // becomes -1.
            g4Bytes[i] = (byte) Integer.parseInt(str.trim(), 2);
        }
        return g4Bytes;
    }

    /**
     * モード一覧
     */
    enum Mode {
        /**
         * White is chosen by checkPattern when no change point is found; the other constants each
         * select one code in getG4String and one cut point in cutRecord.
         */
        White,
        Pass,
        Horizontal,
        Vertical_0,
        Vertical_L1,
        Vertical_L2,
        Vertical_L3,
        Vertical_R1,
        Vertical_R2,
        Vertical_R3;
    }

}
