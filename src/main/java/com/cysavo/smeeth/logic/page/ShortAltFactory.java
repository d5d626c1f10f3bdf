/*
 * Appends a fixed path to baseUrl, and the result depends on nothing else.
 */
package com.cysavo.smeeth.logic.page;

/** Privacy policy page. */
public class ShortAltFactory extends PageFactory {

    @Override
    public String build(String baseUrl, String arg) {
        return baseUrl + "/page/privacy";
    }
}
