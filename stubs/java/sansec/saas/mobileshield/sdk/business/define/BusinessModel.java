// Stand-in for the sansec mobile-shield SDK's BusinessModel: SM2 key generation, CSR, SM3 hash and
// P1/P7 signing in the vendor's secured key store.
package sansec.saas.mobileshield.sdk.business.define;

import sansec.saas.mobileshield.sdk.business.listener.BaseListener;

public interface BusinessModel {
    String VERSION = "stand-in 0";

    static String getVersion() {
        return VERSION;
    }

    void generateKey(int algLength, String user, String password, String extra, BaseListener listener);
    void generateCSR(int algLength, String user, String password, String issuerDN, String signAlg, BaseListener listener);
    byte[] SM3Data(byte[] data);
    void sign(int algLength, String user, String password, byte[] digest, BaseListener listener);
    void keyExist(int algLength, String user, BaseListener listener);
    void signPKCS7(int algLength, String user, String password, byte[] data, String cert, String digestAlg, BaseListener listener);
}
