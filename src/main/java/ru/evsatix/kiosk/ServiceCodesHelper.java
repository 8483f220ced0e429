/*
 * Keeps, in one shared instance, a map from each service code to a checked flag, plus a separate
 * queue of codes to check that is read from its head. Codes are trimmed before they are stored or
 * looked up, so " A1 " and "A1" are the same key.
 */
package ru.evsatix.kiosk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceCodesHelper {
    private static ServiceCodesHelper instance = null;
    private Map<String, Boolean> serviceCodes = new HashMap<>();
    private List<String> checkServiceCodes = new ArrayList<>();
    public static ServiceCodesHelper getInstance() {
        if(instance == null) {
            instance = new ServiceCodesHelper();
        }
        return instance;
    }
    public void addCode(String serviceCode) {
        // Null or empty codes are ignored, and an existing code keeps its flag, so adding a code
        // already set true leaves it true.
        if(!TextUtils.isEmpty(serviceCode)) {
            serviceCode = serviceCode.trim();
            if(!serviceCodes.containsKey(serviceCode)) {
                serviceCodes.put(serviceCode, false);
            }
        }
    }
    public void setCodeChecked(String serviceCode, boolean checked) {
        if(!TextUtils.isEmpty(serviceCode)) {
            serviceCode = serviceCode.trim();
            if(!serviceCodes.containsKey(serviceCode)) {
                addCode(serviceCode);
            }
            serviceCodes.put(serviceCode, checked);
        }
    }
    /**
     * Returns null both for an empty code and for one never added, so callers must tell null apart
     * from false.
     */
    public Boolean getCodeStatus(String serviceCode) {
        if(!TextUtils.isEmpty(serviceCode)) {
            serviceCode = serviceCode.trim();
            if (serviceCodes.containsKey(serviceCode)) {
                return serviceCodes.get(serviceCode);
            } else {
                // such key doesn't exist
                return null;
            }
        } else {
            return null;
        }
    }
    public List<String> getCheckServiceCodes() {
        return checkServiceCodes;
    }
    public boolean isCheckServiceCodesEmpty() {
        return checkServiceCodes == null || checkServiceCodes.isEmpty();
    }
    public String getFirstServiceCode() {
        if(!isCheckServiceCodesEmpty()) {
            // The head code is returned trimmed and stays in the queue until
            // removeFirstServiceCode is called.
            return checkServiceCodes.get(0).trim();
        } else {
            return null;
        }
    }
    public void removeFirstServiceCode() {
        if(!isCheckServiceCodesEmpty()) {
            checkServiceCodes.remove(0);
        }
    }
    public void clearCheckServiceCodes() {
        if(checkServiceCodes != null && !checkServiceCodes.isEmpty()) {
            checkServiceCodes.clear();
        }
    }
    public void setCheckServiceCodes(List<String> checkServiceCodes) {
        // The list is copied, so later changes to the caller's list do not alter the queue; a null
        // argument leaves the queue null, which the empty checks treat as empty.
        if(checkServiceCodes != null) {
            this.checkServiceCodes = new ArrayList<>(checkServiceCodes);
        } else {
            this.checkServiceCodes = checkServiceCodes;
        }
    }
    /**
     * Returns true as soon as one listed code is stored true, false if some listed code is known
     * but none is true, and null for a null or empty list or when no code is known. For ["a", "b"]
     * with a false and b unknown the result is false; with b true it is true.
     */
    public Boolean isAnyCodeSubscribed(List<String> codesList) {
        Boolean result = false;
        boolean noKeys = true;
        if(codesList != null && !codesList.isEmpty()) {
            if(!codesList.isEmpty()) {
                for(String str: codesList) {
                    Boolean k = getCodeStatus(str);
                    if(k != null) {
                        noKeys = false;
                    }
                    if (k != null && k) {
                        result = k;
                        break;
                    }
                }
            }
        }
        if(!noKeys && !result) {
            return false;
        } else if(noKeys) {
            return null;
        } else {
            return true;
        }
    }
}
