/*
 * Appends a fixed terms path to baseUrl, and the result depends on nothing else.
 */
package com.cysavo.smeeth.logic.page;

/** Terms of service page. */
public class ShortFactory extends PageFactory {

    @Override
    public String build(String baseUrl, String arg) {
        return baseUrl + "/page/terms";
    }
}
