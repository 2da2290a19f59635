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
 * Turns uncompressed 1-bit pixel data into a one-dimensional G3 bit stream. The data passes
 * through strings of '0' and '1' characters, so the whole file is held in memory at eight
 * characters per input byte.
 */
class ConvertNocompToG3 {
    /**
     * Holds a map containing the G3 codes for Black.
     */
    private Map<Integer, String> blackMap;

    /**
     * Holds a map containing the G3 codes for White.
     */
    private Map<Integer, String> whiteMap;

    /**
     * End-of-line code.
     */
    private static final String EOL = "000000000001";

    /**
     * Constant representing show number of white.
     * Changed according to file type.
     */
    private final char whiteNum;

    /**
     * Constant representing show number of black.
     * Changed according to file type.
     */
    private final char blackNum;

    /**
     * Holds the width of G3-convertable file.
     */
    private int width = 0;

    /**
     * Any type other than TIFF is coded like PDF, where '0' is black.
     */
    public ConvertNocompToG3(Common.FILE_TYPE fileType){
        // build the code tables
        setMap();
        // Due to file type, number of white and black will be different.
        if (fileType == Common.FILE_TYPE.TIFF) {
            whiteNum = '0';
            blackNum = '1';
        } else { // for PDF
            whiteNum = '1';
            blackNum = '0';
        }
    }

    /**
     * This is a G3 conversion method of uncompressed binary.
     * @param inPath filePath of input file.
     * @param outPath filePath of output file.
     * @param width width of input file
     * @return true when the conversion is done
     * @throws IOException when reading or writing fails
     */
    public boolean convertG3(String inPath, String outPath, int width) throws IOException {
        // toG3Str cuts rows every width bits of the continuous stream; no per-row byte alignment
        // is applied.
        this.width = width;

        byte[] buf;
        // Read all data in byte stream.
        try {
            buf = readFileToByte(inPath);
        } catch (IOException e) {
            System.out.println("IOException=" + e.getMessage());
            throw e;
        }

        // Write binary stream from String to file.
        // Read String from byte stream and convert it into binary (1,0) string and convert it into G3 string.
        writeFileFromByteArray(outPath, toG3ByteArray(toG3Str(toBinaryString(buf))));

        // Failures surface only as IOException; this never returns false.
        return true;
    }

    private byte[] toG3ByteArray(String binaryCode) {
        byte[] binary = binaryCode.getBytes();
        // Divide into 8bit each.
        List<String> buffStr = new ArrayList<>();
        byte[] oneByte = new byte[8];
        int numOfOneByte = 0;
        for (int i = 0; i < binary.length; i++) {
            // A group is flushed when the next multiple of 8 starts, so each group holds at most 8
            // characters.
            if ((i % 8 == 0) && (i != 0)) {
                buffStr.add(new String(oneByte));
                oneByte = new byte[8];
                oneByte[0] = binary[i];
                numOfOneByte = 1;
            } else {
                oneByte[numOfOneByte] = binary[i];
                numOfOneByte++;
            }
        }
        // The last group may be partial; its unused slots are still zero bytes.
        if (numOfOneByte != 0) {
            buffStr.add(new String(oneByte));
        }

        // Fill the 8bit with 0 to match.
        byte[] out = new byte[buffStr.size()];
        for (int i = 0; i < buffStr.size(); i++) {
            // trim removes the zero bytes left in a partial group, since they sort below a space,
            // so only real digits remain before the right-hand padding. For "10110" the padded
            // group is "10110000", which is 176.
            String str = buffStr.get(i).trim();
            int digit = str.length();
            for (int j = 0; j < 8 - digit; j++) {
                str += "0";
            }
            // Values 128 to 255 wrap to negative bytes in the cast, keeping the same bit pattern.
            out[i] = (byte) Integer.parseInt(str.trim(), 2);
        }
        return out;
    }

    /**
     * From the input string,
     * Confirm white / black and add white / black and eol as needed to create G3 string.
     * @param readBinary Binary (1,0) string
     * @return G3 string
     */
    private String toG3Str(String readBinary) {
        int length = readBinary.length();
        char white = whiteNum;
        char black = blackNum;
        StringBuilder g3String = new StringBuilder();
        // The stream starts with an EOL; later EOLs go only between rows.
        g3String.append(EOL); // EOL at first line

        boolean isNewLineFlag = true;
        int blackCount = 0;
        int totalWidth = 0;
        int whiteCount = 0;

        // Judge one character position
        for (int i = 0; i < length; i++) {
            char c = readBinary.charAt(i);
            // Every row has to begin with a white run, so a row starting with black gets a
            // zero-length white code first. i is stepped back so the same pixel is then counted as
            // black with the flag cleared.
            if (isNewLineFlag && black == c) {
                //When black appears on the first index, add zero pixel and process from same index.
                g3String.append(getWhiteG3(0));
                i--; //decrement i for processing same index.
                isNewLineFlag = false;
                continue;
            }

            totalWidth += 1;
            // Any character other than the white digit counts as black.
            if (white == c) {
                if (blackCount > 0) {
                    g3String.append(getBlackG3(blackCount));
                    blackCount = 0;
                }
                whiteCount++;
            }
            else {
                if (whiteCount > 0) {
                    g3String.append(getWhiteG3(whiteCount));
                    whiteCount = 0;
                }
                blackCount++;
            }

            // The current pixel was just counted, so one count is nonzero here and isNewLineFlag
            // always ends up true for the next row. Switching colour flushes the other count, so
            // at most one is pending.
            if (totalWidth == width) {
                if (whiteCount != 0) {
                    g3String.append(getWhiteG3(whiteCount));
                    isNewLineFlag = true;
                    whiteCount = 0;
                } else {
                    isNewLineFlag = false;
                }
                if (blackCount != 0) {
                    g3String.append(getBlackG3(blackCount));
                    isNewLineFlag = true;
                    blackCount = 0;
                }

                // add EOL in new line (except the last line)
                if (i + 1 < length) {
                    g3String.append(EOL);
                }
                totalWidth = 0;
                continue;
            }
            // Only the first pixel of a row may trigger the zero-length white code.
            isNewLineFlag = false;
        }
        // Counts are reset at each row end, so these fire only when the data ends in a partial
        // row.
        if (blackCount > 0) {
            g3String.append(getBlackG3(blackCount));
        }
        if (whiteCount > 0) {
            g3String.append(getWhiteG3(whiteCount));
        }

        return g3String.toString();
    }

    /**
     * Convert byte [] to binary (1,0) string.
     * @param readByte byte array
     * @return binary string
     */
    private String toBinaryString(byte[] readByte) {
        StringBuilder buf = new StringBuilder();
        for (byte b : readByte) {
            // The & 0xFF keeps negative bytes from giving a 32-digit string, so -1 yields
            // "11111111". The left padding turns 5 into "00000101", most significant bit first.
            String binaryString = Integer.toBinaryString(b & 0xFF);
            int digit = binaryString.length();
            for (int i = 0; i < 8 - digit; i++) {
                binaryString = "0" + binaryString;
            }
            buf.append(binaryString);
        }
        return buf.toString();
    }

    /**
     * Add white code.
     * @param whiteCount Number of continuation of white pixels
     * @return Converted G3
     */
    private String getWhiteG3(int whiteCount) {
        StringBuilder ret = new StringBuilder();
        if (whiteCount > 2560) {
            int multiple = whiteCount / 2560;
            int remainder = whiteCount % 2560;
            for (int i = 0; i < multiple; i++) {
                ret.append(whiteMap.get(2560));
            }
            whiteCount = remainder;
        }
        // A run of exactly 64 is the make-up code followed by the terminating code for 0
        if (whiteCount == 64) {
            return ret.append(whiteMap.get(whiteCount)).append(whiteMap.get(0)).toString();
        } else if (whiteCount < 64) {
            return ret.append(whiteMap.get(whiteCount)).toString();
        } else {
            // Runs of 65 to 2560 split into a make-up code for the multiple of 64 and a
            // terminating code for the rest; 200 becomes 192 plus 8.
            int hightStr = (whiteCount / 64) * 64;
            int lowStr = whiteCount % 64;
            // A make-up code is always followed by a terminating code, so an exact multiple such
            // as 128 ends with the code for 0.
            if (lowStr == 0) {
                return ret.append(whiteMap.get(hightStr)).append(whiteMap.get(0)).toString();
            } else {
                return ret.append(whiteMap.get(hightStr)).append(whiteMap.get(lowStr)).toString();
            }
        }
    }

    /**
     * Add black code.
     * @param blackCount Number of continuation of black pixels
     * @return Converted G3
     */
    private String getBlackG3(int blackCount) {
        // Same splitting as getWhiteG3, using the black table.
        StringBuilder ret = new StringBuilder();
        if (blackCount > 2560) {
            int multiple = blackCount / 2560;
            int remainder = blackCount % 2560;
            for (int i = 0; i < multiple; i++) {
                ret.append(blackMap.get(2560));
            }
            blackCount = remainder;
        }
        // A run of exactly 64 is the make-up code followed by the terminating code for 0
        if (blackCount == 64) {
            return ret.append(blackMap.get(blackCount)).append(blackMap.get(0)).toString();
        } else if (blackCount < 64) {
            return ret.append(blackMap.get(blackCount)).toString();
        } else {
            int hightStr = (blackCount / 64) * 64;
            int lowStr = blackCount % 64;

            if (lowStr == 0) {
                return ret.append(blackMap.get(hightStr)).append(blackMap.get(0)).toString();
            } else {
                return ret.append(blackMap.get(hightStr)).append(blackMap.get(lowStr)).toString();
            }
        }
    }

    /**
     * Keys 0 to 63 hold terminating codes and the multiples of 64 up to 2560 hold make-up codes.
     * getWhiteG3 and getBlackG3 look up no other keys.
     */
    private void setMap() {
        // make code tables for white pixel G3
        whiteMap = new HashMap<>();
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

        // make code table for black pixel G3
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

        ConvertNocompToG4.putExtendedMakeUpCodes(whiteMap, blackMap);
    }


    private byte[] readFileToByte(String filePathStr) throws IOException {
        byte[] buff = new byte[1];
        FileInputStream is = new FileInputStream(filePathStr);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // read returns -1 at end of file, which ends the loop; with a one-byte buffer it otherwise
        // returns 1.
        try {
            while(is.read(buff)>0){
                bos.write(buff);
            }
            bos.close();
        } finally {
            is.close();
        }
        return bos.toByteArray();
    }

    private void writeFileFromByteArray(String file_path, byte[] in) throws IOException {
        FileOutputStream fos = new FileOutputStream(file_path);
        try {
            fos.write(in);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closed whether or not the write fails; a write failure is printed and rethrown.
            fos.close();
        }
    }

}
