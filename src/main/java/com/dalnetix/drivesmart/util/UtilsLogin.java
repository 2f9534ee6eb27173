/*
 * Validates a new password's length and, optionally, its mix of letters and digits, answering with
 * a string resource id.
 */
package com.dalnetix.drivesmart.util;

import com.dalnetix.drivesmart.gu.R;

public class UtilsLogin {

    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Checks a new password: at least MIN_PASSWORD_LENGTH characters and, when checkFormat is
     * set, at least one letter and one digit.
     *
     * @return 0 when the password is valid, else the id of the string that tells what is wrong
     */
    public static int isCorrectPassword(String password, boolean checkFormat) {
        // A null password is treated like a too-short one.
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return R.string.create_account_error_password_validation;
        }
        if (checkFormat) {
            boolean letter = false;
            boolean digit = false;
            for (char c : password.toCharArray()) {
                // The flags only ever turn on: "abcdef" ends with digit false and fails, "abc123"
                // passes.
                letter |= Character.isLetter(c);
                digit |= Character.isDigit(c);
            }
            if (!letter || !digit) {
                return R.string.create_account_check_password_format;
            }
        }
        // 0 is never a valid resource id, so it can mean success.
        return 0;
    }
}
