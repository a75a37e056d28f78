/*
 * The parameter of the receipt write-back eventual-consistency service: the receipt bill ids and
 * the operation ("rec", ...) they are written back to receivables with.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

public class RecParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> ids;

    private String operate;

    public List<Long> getIds() {
        return ids;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
