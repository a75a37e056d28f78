/*
 * A change of the link between a payment schedule and a payment bill entry, as the release of
 * scheduled amounts reports it back (ReleaseAmountService.getChangedLinkInfoList).
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;

public class ChangeLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
