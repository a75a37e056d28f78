/*
 * Payment channels of a payment bill (paymentchannel): over the counter, online bank, or the bank
 * enterprise interface.
 */
package kd.fi.cas.enums;

public enum PaymentChannelEnum {

    COUNTER("counter"),
    ONLINEBANK("onlinebank"),
    BEI("bei");

    private final String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
