package ru.garnetix.migration.entity.retrofit.response;

import ru.garnetix.migration.common.core.error.ApiError;

/**
 * The envelope of every answer: {isError, error, data}. Java, because callers read the error both
 * as the property and through getError().
 */
public class BaseResponse<T> {
    protected boolean isError;
    protected ApiError error;
    protected T data;

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public ApiError getError() {
        return error;
    }

    public void setError(ApiError error) {
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
