/*
 * Appends a fixed path to baseUrl and ignores arg.
 */
package com.cysavo.smeeth.logic.page;

/** FAQ page. */
public class CodeFactory extends PageFactory {

    @Override
    public String build(String baseUrl, String arg) {
        return baseUrl + "/page/faq";
    }
}
