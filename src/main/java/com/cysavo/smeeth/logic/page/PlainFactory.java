/*
 * Returns baseUrl with a fixed download path appended.
 */
package com.cysavo.smeeth.logic.page;

/** App download page. */
public class PlainFactory extends PageFactory {

    @Override
    public String build(String baseUrl, String arg) {
        return baseUrl + "/page/download";
    }
}
