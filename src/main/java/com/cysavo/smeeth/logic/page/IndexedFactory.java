package com.cysavo.smeeth.logic.page;

/** Income details page; arg is the page index. */
public class IndexedFactory extends PageFactory {

    @Override
    public String build(String baseUrl, String arg) {
        return baseUrl + "/page/income_detail/" + arg;
    }
}
