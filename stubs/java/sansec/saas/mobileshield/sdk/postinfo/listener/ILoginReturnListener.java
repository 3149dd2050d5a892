// Stand-in for the sansec mobile-shield SDK's ILoginReturnListener.
package sansec.saas.mobileshield.sdk.postinfo.listener;

public interface ILoginReturnListener {
    void onSuccess();
    void onError(String message);
}
