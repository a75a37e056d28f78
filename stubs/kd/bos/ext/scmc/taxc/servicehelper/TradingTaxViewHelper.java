/*
 * Stand-in for the host platform's trading-tax view helper: the refresh of a form's tax panel is
 * recorded (kd.bos.standin.Registry, "taxview/refresh").
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import kd.bos.form.IFormView;
import kd.bos.standin.Registry;

public class TradingTaxViewHelper {

    public static void invokeRefreshTax(IFormView view) {
        Registry.record("taxview/refresh", view);
    }
}
