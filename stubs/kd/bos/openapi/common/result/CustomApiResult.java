/*
 * Stand-in for the host platform's open-API result of a custom API: status, message and data.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean status;
    private String message;
    private T data;

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
