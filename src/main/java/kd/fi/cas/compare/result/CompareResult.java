/*
 * One result of comparing a bank flow with a bill when match queues were built; the retired
 * AutoMatchCalHelper.autoMatchCal still names it in its return type.
 */
package kd.fi.cas.compare.result;

public class CompareResult {
}
