// Stand-in for the sansec mobile-shield SDK's PostModelimpl. The vendor's CA service is not
// available, so registration, certificate lookup and the registration check are all refused
// through onError.
package sansec.saas.mobileshield.sdk.postinfo.define;

import android.content.Context;

import sansec.saas.mobileshield.sdk.postinfo.listener.ICertInfoReturnListener;
import sansec.saas.mobileshield.sdk.postinfo.listener.ILoginReturnListener;

public class PostModelimpl implements PostModel {
    private static final String REFUSED = "CA服务不可用";

    public PostModelimpl(Context context, String clientId, String clientSecret) {
    }

    @Override
    public void register(String user, String password, String enterpriseName, String phone, String email, ILoginReturnListener l) { l.onError(REFUSED); }
    @Override
    public void getCert(String user, int algLength, String algType, ICertInfoReturnListener l) { l.onError(REFUSED); }
    @Override
    public void canRegisterUser(String user, ILoginReturnListener l) { l.onError(REFUSED); }
}
