// Stand-in for the sansec mobile-shield SDK's ICertInfoReturnListener.
package sansec.saas.mobileshield.sdk.postinfo.listener;

import sansec.saas.mobileshield.sdk.postinfo.bean.CertInfoDataBean;

public interface ICertInfoReturnListener {
    void onSuccess(CertInfoDataBean result);
    void onError(String message);
}
