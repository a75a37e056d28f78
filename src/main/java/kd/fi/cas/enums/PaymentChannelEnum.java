/*
 * Payment channels of a payment bill (paymentchannel): paid at the counter, through the
 * bank-enterprise connection, or in online banking.
 */
package kd.fi.cas.enums;

public enum PaymentChannelEnum {

    COUNTER("counter"),
    BEI("bei"),
    ONLINEBANK("onlinebank");

    private final String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
