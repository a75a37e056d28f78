/*
 * A bill's journals prepared for booking: the bill's entity, its id and the journal objects.
 */
package kd.fi.cas.pojo.book;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class BookInfo {

    private String bizBillType;
    private Long bizId;
    private List<DynamicObject> bookObjs = new ArrayList<>();

    public BookInfo(String bizBillType, Long bizId, List<DynamicObject> bookObjs) {
        this.bizBillType = bizBillType;
        this.bizId = bizId;
        this.bookObjs = bookObjs;
    }

    public String getBizBillType() {
        return bizBillType;
    }

    public Long getBizId() {
        return bizId;
    }

    public List<DynamicObject> getBookObjs() {
        return bookObjs;
    }
}
