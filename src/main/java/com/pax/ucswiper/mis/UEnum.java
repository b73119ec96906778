/*
 * Groups the package's enumerations: key types, PBOC outcomes, parameter types and command types.
 */
package com.pax.ucswiper.mis;

public class UEnum {
    public enum UKeyType {
        PED_TLK,
        PED_TMK,
        PED_TPK,
        PED_TAK,
        PED_TDK
    }

    public enum UPBOCResultOption {
        APPROVED,
        DENIAL,
        FALLBACK,
        ONLINE
    }

    public enum UParamType {
        PAX_PUK, PAX_AID
    }

    /**
     * Each constant has an entry in UCmd.cmdTable; a new constant without a matching put there
     * looks up as null.
     */
    public enum UCmdType {
        GET_DEVICE_INFO, FIRMWARE_UPDATE, WAITING_CARD, GET_TRACKINFO, START_PBOC, INPUT_PIN, PBOC_ONLINE_PROCESS, PBOC_END, PARAM_DOWNLOAD, WRITE_KEY, CAL_MAC, GET_RANDOM, GET_PINBLOCK, CANCEL
    }
}
