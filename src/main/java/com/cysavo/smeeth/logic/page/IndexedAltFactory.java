package com.cysavo.smeeth.logic.page;

/** Income page; arg is the page index. */
public class IndexedAltFactory extends PageFactory {

    @Override
    public String build(String baseUrl, String arg) {
        return baseUrl + "/page/income/" + arg;
    }
}
