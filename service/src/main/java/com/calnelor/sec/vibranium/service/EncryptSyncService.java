/*
 * Contract for encrypting the existing rows of an external table, driven by one request.
 */
package com.calnelor.sec.vibranium.service;

import com.calnelor.sec.vibranium.request.EncryptOldDateRequestDTO;

public interface EncryptSyncService {
    void encryptOldData(EncryptOldDateRequestDTO encryptOldDateRequestDTO);
}
