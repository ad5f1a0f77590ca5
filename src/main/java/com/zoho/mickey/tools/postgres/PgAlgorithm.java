package com.zoho.mickey.tools.postgres;

import org.postgresql.util.PasswordUtil;

/**
 * Few utility methods used to compute hashed password in case of MD5 and SCRAM
 *
 */
public final class PgAlgorithm {

    /**
     * These strings match the values Postgres accepts for password_encryption and are also written
     * as the configured auth mode.
     */
    public static final String MD5 = "md5";
    public static final String SCRAM = "scram-sha-256";

    /**
     *
     * @param plainPassword password to be hashed
     * @return hashed password
     */
    public static String getScramPassword(String plainPassword) {
        // SCRAM uses a random salt, so two calls with the same password produce different strings.
        return PasswordUtil.encodeScramSha256(plainPassword.toCharArray());
    }

    /**
     * Hash the password based on md5
     *
     * @param userName username
     * @param password password of the user
     * @return hashed password of the user
     */
    public static String getMD5Password(String userName, String password) {
        // The user name is part of the MD5 hash, so renaming the role makes this hash stop
        // matching.
        return PasswordUtil.encodeMd5(userName, password.toCharArray());
    }
}
