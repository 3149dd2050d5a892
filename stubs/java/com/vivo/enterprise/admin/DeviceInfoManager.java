// Stand-in for the vivo enterprise (EMM) SDK's device information manager (missing from the SDK sources in the project).
// It is only named as a type; VivoEnterpriseFactory returns no instance of it, as on a device
// without vivo's enterprise service.
package com.vivo.enterprise.admin;

public interface DeviceInfoManager {
}
