/*
 * Pushes its payment schedules to payment bills by running its chain of actions, reading base data
 * from the shared resource; the context it returns holds the bills (not saved) and the links.
 */
package kd.fi.cas.business.paysche.push;

import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;

public interface IPushPayBillExecutor {

    PushContext execute(ExecutorCommonResource commonResource);
}
