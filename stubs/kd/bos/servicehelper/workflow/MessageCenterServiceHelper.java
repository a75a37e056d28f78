/*
 * Stand-in for the host platform's message center: a sent message is recorded
 * (Registry, "message/send") instead of being delivered to its users.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.standin.Registry;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static void sendMessage(MessageInfo info) {
        Registry.record("message/send", info);
    }
}
