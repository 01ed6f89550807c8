/*
 * Turns a date string such as "2017-12-25" into Chinese numerals, "二零一七年十二月二十五日". The year's first
 * four characters are mapped digit by digit. Month and day are chosen by how many characters lie
 * between and after the two hyphens, with tens written using 十 and leading zeros dropped. One- and
 * two-character months and days are handled, and a month part of any other length gives only the
 * year followed by 年.
 */
package com.sys.sysphoto.util;

/**
 * ChineseDateConverter
 * 将 "yyyy-M-d" 形式的日期转换为中文数字日期
 */
public class ChineseDateConverter {
    /**
     * Any character other than '0' to '9' comes back unchanged.
     */
    public static char digitToChinese(char ch) {
        if (ch == '0') ch = '零';
        if (ch == '1') ch = '一';
        if (ch == '2') ch = '二';
        if (ch == '3') ch = '三';
        if (ch == '4') ch = '四';
        if (ch == '5') ch = '五';
        if (ch == '6') ch = '六';
        if (ch == '7') ch = '七';
        if (ch == '8') ch = '八';
        if (ch == '9') ch = '九';
        return ch;
    }

    /**
     * Counts the characters after index i; for "2017-3-15" with the last hyphen at 6 it returns 2.
     */
    public static int lengthAfter(String str, int i) {
        return str.substring(i + 1).length();
    }

    /**
     * Counts the characters strictly between i and j, here the month's length; for "2017-3-15"
     * with hyphens at 4 and 6 it returns 1.
     */
    public static int lengthBetween(String str, int i, int j) {
        return str.substring(i + 1, j).length();
    }

    public static String formatChineseDate(String date) {
        StringBuilder newDate = new StringBuilder();
        // The fixed offsets below assume a four-character year, so the first hyphen sits at index
        // 4; a date without two hyphens, or shorter than these offsets, makes substring or charAt
        // throw.
        int firstHyphenIndex = date.indexOf("-");
        int lastHyphenIndex = date.lastIndexOf("-");
        for (int i = 0; i < 4; i++) {
            newDate.append(digitToChinese(date.charAt(i)));
        }
        newDate.append('年');
        // With a one-character month at index 5, the day starts at index 7.
        if (lengthBetween(date, firstHyphenIndex, lastHyphenIndex) == 1) {
            newDate.append(digitToChinese(date.charAt(5))).append("月");
            // A day written as "0d" skips the 十 logic and uses index 8 alone, so "2017-3-05" ends
            // in 五日.
            if (date.charAt(7) != '0') {
                if (lengthAfter(date, lastHyphenIndex) == 1) {
                    newDate.append(digitToChinese(date.charAt(7))).append("日");
                }
                if (lengthAfter(date, lastHyphenIndex) == 2) {
                    // For a two-digit day, a tens digit other than 1 is written before 十 ("25"
                    // gives 二十五, "30" gives 三十), while a tens digit of 1 gives 十 alone ("15" gives
                    // 十五, "10" gives 十).
                    if (date.charAt(7) != '1' && date.charAt(8) != '0') {
                        newDate.append(digitToChinese(date.charAt(7))).append("十").append(digitToChinese(date.charAt(8))).append("日");
                    } else if (date.charAt(7) != '1' && date.charAt(8) == '0') {
                        newDate.append(digitToChinese(date.charAt(7))).append("十日");
                    } else if (date.charAt(7) == '1' && date.charAt(8) != '0') {
                        newDate.append("十").append(digitToChinese(date.charAt(8))).append("日");
                    } else if (date.charAt(7) == '1' && date.charAt(8) == '0') {
                        newDate.append("十日");
                    }
                }
            } else {
                newDate.append(digitToChinese(date.charAt(8))).append("日");
            }
        }
        // With a two-character month at indices 5 and 6, the day starts at index 8.
        if (lengthBetween(date, firstHyphenIndex, lastHyphenIndex) == 2) {
            // A month with neither digit zero, such as "12", becomes 十 plus the units digit, 十二月.
            if (date.charAt(5) != '0' && date.charAt(6) != '0') {
                newDate.append("十").append(digitToChinese(date.charAt(6))).append("月");
                if (lengthAfter(date, lastHyphenIndex) == 1) {
                    newDate.append(digitToChinese(date.charAt(8))).append("日");
                }
                if (lengthAfter(date, lastHyphenIndex) == 2) {
                    // A day written as "0d" uses index 9 alone, so "2017-12-05" ends in 五日.
                    if (date.charAt(8) != '0') {
                        if (date.charAt(8) != '1' && date.charAt(9) != '0') {
                            newDate.append(digitToChinese(date.charAt(8))).append("十").append(digitToChinese(date.charAt(9))).append("日");
                        } else if (date.charAt(8) != '1' && date.charAt(9) == '0') {
                            newDate.append(digitToChinese(date.charAt(8))).append("十日");
                        } else if (date.charAt(8) == '1' && date.charAt(9) != '0') {
                            newDate.append("十").append(digitToChinese(date.charAt(9))).append("日");
                        } else if (date.charAt(8) == '1' && date.charAt(9) == '0') {
                            newDate.append("十日");
                        }
                    } else {
                        newDate.append(digitToChinese(date.charAt(9))).append("日");
                    }
                }
            } else if (date.charAt(5) != '0' && date.charAt(6) == '0') {
                newDate.append("十月");
                if (lengthAfter(date, lastHyphenIndex) == 1) {
                    newDate.append(digitToChinese(date.charAt(8))).append("日");
                }
                if (lengthAfter(date, lastHyphenIndex) == 2) {
                    if (date.charAt(8) != '0') {
                        if (date.charAt(8) != '1' && date.charAt(9) != '0') {
                            newDate.append(digitToChinese(date.charAt(8))).append("十").append(digitToChinese(date.charAt(9))).append("日");
                        } else if (date.charAt(8) != '1' && date.charAt(9) == '0') {
                            newDate.append(digitToChinese(date.charAt(8))).append("十日");
                        } else if (date.charAt(8) == '1' && date.charAt(9) != '0') {
                            newDate.append("十").append(digitToChinese(date.charAt(9))).append("日");
                        } else if (date.charAt(8) == '1' && date.charAt(9) == '0') {
                            newDate.append("十日");
                        }
                    } else {
                        newDate.append(digitToChinese(date.charAt(9))).append("日");
                    }
                }
            } else {
                newDate.append(digitToChinese(date.charAt(6))).append("月");
                if (lengthAfter(date, lastHyphenIndex) == 1) {
                    newDate.append(digitToChinese(date.charAt(8))).append("日");
                }
                if (lengthAfter(date, lastHyphenIndex) == 2) {
                    if (date.charAt(8) != '0') {
                        if (date.charAt(8) != '1' && date.charAt(9) != '0') {
                            newDate.append(digitToChinese(date.charAt(8))).append("十").append(digitToChinese(date.charAt(9))).append("日");
                        } else if (date.charAt(8) != '1' && date.charAt(9) == '0') {
                            newDate.append(digitToChinese(date.charAt(8))).append("十日");
                        } else if (date.charAt(8) == '1' && date.charAt(9) != '0') {
                            newDate.append("十").append(digitToChinese(date.charAt(9))).append("日");
                        } else if (date.charAt(8) == '1' && date.charAt(9) == '0') {
                            newDate.append("十日");
                        }
                    } else {
                        newDate.append(digitToChinese(date.charAt(9))).append("日");
                    }
                }
            }
        }
        return String.valueOf(newDate);
    }
}
