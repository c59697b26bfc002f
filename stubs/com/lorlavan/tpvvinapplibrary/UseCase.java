// Stand-in for the card-payment SDK's UseCase: one request of the SDK, answered through its
// callback (SignatureRequest is one).
package com.lorlavan.tpvvinapplibrary;

public abstract class UseCase {

    public interface RequestValues {
    }

    public interface ResponseValue {
    }

    public interface UseCaseCallback {
        void onSuccess(ResponseValue response);

        void onError(ResponseValue response);
    }

    private UseCaseCallback useCaseCallback;

    public void setUseCaseCallback(UseCaseCallback useCaseCallback) {
        this.useCaseCallback = useCaseCallback;
    }

    public UseCaseCallback getUseCaseCallback() {
        return useCaseCallback;
    }

    public abstract void sendSignatureRequest(RequestValues requestValues);
}
