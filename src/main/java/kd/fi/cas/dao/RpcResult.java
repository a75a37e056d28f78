/*
 * Result of a service call of the cash module that is handed back as JSON: a status code (success
 * unless set otherwise) and a message.
 */
package kd.fi.cas.dao;

import java.io.Serializable;

import kd.fi.cas.enums.RpcResultStatusCode;

public class RpcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private RpcResultStatusCode statusCode = RpcResultStatusCode.SUCCESS;
    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
