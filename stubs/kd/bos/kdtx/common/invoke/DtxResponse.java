/*
 * Stand-in for the host platform's distributed-transaction response of an eventual-consistency
 * service.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
