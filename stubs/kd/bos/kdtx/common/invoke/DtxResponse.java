/*
 * Stand-in for the host platform's eventual-consistency response: what a registered service
 * returns from execute.
 */
package kd.bos.kdtx.common.invoke;

public interface DtxResponse {
}
