package lib.analytics.kit.core.common.context.callback;

/**
 * A stand-in for the HMS Analytics kit's API callbacks: a callback notes when it was made and
 * complete() reports success to it.
 */
public class ApiCallbacks {

    public static void complete(Callback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public static class Callback {
        private final long startTime = System.currentTimeMillis();

        public void onSuccess() {
        }

        public void onFailure() {
        }

        public long getStartTime() {
            return startTime;
        }
    }
}
