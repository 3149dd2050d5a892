// Stand-in for the sansec mobile-shield SDK's BusinessModelSM2impl. The vendor's secured key store
// and SM2/SM3 engine are not present, so no key exists and nothing can be generated, hashed or
// signed: every operation is refused through onError (SM3Data throws).
package sansec.saas.mobileshield.sdk.business.define;

import android.content.Context;

import sansec.saas.mobileshield.sdk.business.listener.BaseListener;

public class BusinessModelSM2impl implements BusinessModel {
    private static final String REFUSED = "手机盾不可用";

    public BusinessModelSM2impl(Context context, String clientId, String clientSecret) {
    }

    @Override
    public void generateKey(int algLength, String user, String password, String extra, BaseListener l) { l.onError(REFUSED); }
    @Override
    public void generateCSR(int algLength, String user, String password, String issuerDN, String signAlg, BaseListener l) { l.onError(REFUSED); }
    @Override
    public byte[] SM3Data(byte[] data) { throw new UnsupportedOperationException(REFUSED); }
    @Override
    public void sign(int algLength, String user, String password, byte[] digest, BaseListener l) { l.onError(REFUSED); }
    @Override
    public void keyExist(int algLength, String user, BaseListener l) { l.onError("密钥不存在"); }
    @Override
    public void signPKCS7(int algLength, String user, String password, byte[] data, String cert, String digestAlg, BaseListener l) { l.onError(REFUSED); }
}
