/*
 * Status codes of an RpcResult: the call succeeded, or it failed and the message says why.
 */
package kd.fi.cas.enums;

public enum RpcResultStatusCode {

    SUCCESS,
    ERROR
}
