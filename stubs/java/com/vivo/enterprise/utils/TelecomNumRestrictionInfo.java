// Stand-in for the vivo enterprise (EMM) SDK's TelecomNumRestrictionInfo (missing from the SDK
// sources in the project): an entry of the call/SMS white and black lists, only named as a list
// element type by DeviceCallManager and DeviceSmsManager.
package com.vivo.enterprise.utils;

public class TelecomNumRestrictionInfo {
}
