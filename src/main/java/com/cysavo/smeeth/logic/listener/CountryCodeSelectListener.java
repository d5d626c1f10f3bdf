package com.cysavo.smeeth.logic.listener;

/**
 * A country-code pick, as the country list reports it through ResultCallback: country, dialling
 * code and the phone number's length.
 */
public interface CountryCodeSelectListener extends ResultCallback {

    void onCountryCodeSelect(String country, String code, int length);

    @Override
    default void onResult(String country, String code, int length) {
        onCountryCodeSelect(country, code, length);
    }
}
