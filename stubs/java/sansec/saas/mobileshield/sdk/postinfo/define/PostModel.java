// Stand-in for the sansec mobile-shield SDK's PostModel: user registration and certificate lookup
// on the vendor's CA service.
package sansec.saas.mobileshield.sdk.postinfo.define;

import sansec.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import sansec.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;

public interface PostModel {
    void register(String user, String password, String enterpriseName, String phone, String email, ILoginReturnListener listener);
    void getCert(String user, int algLength, String algType, ICertInfoReturnListener listener);
    void canRegisterUser(String user, ILoginReturnListener listener);
}
