/*
 * Holds a secret key string paired with a cipher string; Lombok derives toString, equals and
 * hashCode from both fields, so instances with equal fields are equal.
 */
package com.calnelor.sec.vibranium.service.vo;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class CipherSecretKey {
    private String secretKey;
    private String cipher;

    public String getSecretKey() {
        return secretKey;
    }

    public String getCipher() {
        return cipher;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }
}
