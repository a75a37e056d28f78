/*
 * Bill queues that automatic matching of bank flows used to build. Matching is retired
 * (AutoMatchHelper.autoMatch, AutoMatchCalHelper.autoMatchCal), so no queue remains.
 */
package kd.fi.cas.enums;

public enum MatchBizTypeEnum {
}
