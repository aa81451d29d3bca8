package lib.analytics.async.result;

/**
 * A stand-in for the HMS Analytics kit's task result (the Task returned for the AAID): a result
 * that is already complete and holds its value.
 */
public class AsyncResult<T> {
    private final T result;

    public AsyncResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
