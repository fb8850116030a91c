/*
 * Decrypt input: a mask code and a cipher type name such as EMAIL.
 */
package com.calnelor.sec.vibranium.request;

import lombok.Data;

@Data
public class DecryptRequestDTO {
    private String maskCode;
    private String cipherType;
}
