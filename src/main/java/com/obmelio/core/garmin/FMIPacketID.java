/*
 * Maps each 16-bit fleet-management subtype to a named constant, looked up from the value
 * getFMPacketID assembles.
 */
package com.obmelio.core.garmin;

public enum FMIPacketID
{
    /**
     * 0xFFFF is -1 as a short. convert also returns Empty for any id it does not match, so a real
     * -1 and an unknown id look the same to callers.
     */
    Empty(                                  (short)0xFFFF),
    /**
     * EnableFleetManagement uses 0x0000, which keeps it distinct from Empty.
     */
    EnableFleetManagement(                  (short)0x0000),
    ProductIDRequest(                       (short)0x0001),
    ProductID(                              (short)0x0002),
    ProtocolSupport(                        (short)0x0003),
    UnicodeSupport(                         (short)0x0004),
    UnicodeSupportResponse(                 (short)0x0005),
    TextMessageAck(                         (short)0x0020),
    OpenTextMessageToServerOld(             (short)0x0024),
    OpenTextMessageToServerReceipt(         (short)0x0025),
    OpenTextMessageToServer(                (short)0x0026),
    CannedResponseList(                     (short)0x0028),
    CannedResponseListReceipt(              (short)0x0029),
    OpenTextMessageToClient(                (short)0x002A),
    OpenTextMessageToClientReceipt(         (short)0x002B),
    TextMessageAckReceipt(                  (short)0x002C),
    SetCannedResponse(                      (short)0x0030),
    SetCannedResponseReceipt(               (short)0x0032),
    RefreshCannedResponseList(              (short)0x0034),
    SetCannedMessage(                       (short)0x0050),
    SetCannedMessageReceipt(                (short)0x0051),
    MessageStatus(                          (short)0x0041),
    RefreshCannedMessageList(               (short)0x0054),
    /**
     * Constants are not in ascending id order. For example, MessageStatus 0x0041 comes after
     * 0x0054, and SetDriverStatusListItem 0x0800 comes after 0x0823. Because convert checks every
     * value, the order does not affect lookup.
     */
    StopOld(                                (short)0x0100),
    Stop(                                   (short)0x0101),
    WaypointDeleted(                        (short)0x0134),
    ETARequest(                             (short)0x0200),
    ETAData(                                (short)0x0201),
    ETAReceipt(                             (short)0x0202),
    StopStatusRequest(                      (short)0x0210),
    StopStatus(                             (short)0x0211),
    StopStatusReceipt(                      (short)0x0212),
    DataDeletion(                           (short)0x0230),
    UserInterfaceText(                      (short)0x0240),
    UserInterfaceTextReceipt(               (short)0x0241),
    MessageThrottlingControl(               (short)0x0250),
    MessageThrottlingControlResponse(       (short)0x0251),
    MessageThrottlingQuery(                 (short)0x0252),
    MessageThrottlingQueryResponse(         (short)0x0253),
    Ping(                                   (short)0x0260),
    PingResponse(                           (short)0x0261),
    RefreshDriverStatusList(                (short)0x0804),
    DriverIDUpdateOld(                      (short)0x0811),
    DriverIDReceipt(                        (short)0x0812),
    DriverIDUpdate(                         (short)0x0813),
    DriverStatusUpdateOld(                  (short)0x0821),
    DriverStatusReceipt(                    (short)0x0822),
    DriverStatusUpdate(                     (short)0x0823),
    SetDriverStatusListItem(                (short)0x0800),
    SetDriverStatusListItemReceipt(         (short)0x0802),
    DeleteTextMessage(                      (short)0x002D),
    DeleteTextMessageResponse(              (short)0x002E),
    AutoArrivalData(                        (short)0x0220),
    SafeMode(                               (short)0x0900),
    SafeModeResponse(                       (short)0x0901),
    /**
     * The largest ids here are around 0x1000. Every listed id except Empty is below 0x8000, so
     * each one stays positive as a short.
     */
    SpeedLimitConfig(                       (short)0x1000),
    SpeedLimitConfigReceipt(                (short)0x1001),
    SpeedLimitAlert(                        (short)0x1002),
    SpeedLimitAlertReceipt(                 (short)0x1003),
    Reboot(                                 (short)0x1010);


    /**
     * Kept as a short so it compares directly with the value getFMPacketID builds from two bytes
     * and casts to short.
     */
    private final short id;
    FMIPacketID(short id) { this.id = id; }
    public short getId() { return id; }

    /**
     * Linear scan over the 60 constants. values() returns a new array on each call, so every
     * lookup allocates a small copy.
     */
    public static FMIPacketID convert(short id)
    {
        for (FMIPacketID value : FMIPacketID.values()) {
            if (value.getId() == id)
                return value;
        }
        // Unknown or future subtypes fall back to Empty instead of throwing.
        return FMIPacketID.Empty;
    }
}
