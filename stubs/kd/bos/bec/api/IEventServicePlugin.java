/*
 * Stand-in for the host platform's business event center: a plug-in the event center calls with
 * each event it delivers.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent evt);
}
