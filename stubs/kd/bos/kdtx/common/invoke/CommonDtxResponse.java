/*
 * Stand-in for the host platform's eventual-consistency response that carries named values.
 */
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class CommonDtxResponse extends HashMap<String, Object> implements DtxResponse {

    private static final long serialVersionUID = 1L;
}
