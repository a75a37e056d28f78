/*
 * Stand-in for the host platform's message: title, content, receiving users, type, tag and the
 * notify channel.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A plain holder of six message fields, with getters and setters that make no checks; the user id
 * list is kept and returned as given.
 */
public class MessageInfo {

    private String title;
    private String content;
    private List<Long> userIds;
    private String type;
    private ILocaleString messageTag;
    private String notifyType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
