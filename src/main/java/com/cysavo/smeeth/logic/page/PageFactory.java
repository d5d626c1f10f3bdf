package com.cysavo.smeeth.logic.page;

/** One kind of web page the app opens; ApiConfig.resolveUrl builds its address under the API base. */
public abstract class PageFactory {

    public abstract String build(String baseUrl, String arg);
}
