package com.cysavo.smeeth.logic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStoreTest {

    /** The login token "7:tok-42" as the server scrambles it (2nd/4th swapped, letter C appended). */
    @Test
    public void decodePayloadStoresTheRequestToken() {
        SessionStore.decodePayload("N0pzb2stNDI=C");
        // "7:tok-42" + map(C)=P + 2nd char ":" + second-to-last "4", re-encoded, swapped, P appended
        assertEquals("N0pzb2stNDJQOjQ=P", SessionStore.getDecodedPayload());
    }

    @Test
    public void decodePayloadKeepsThePreviousPayloadOnShortInput() {
        SessionStore.decodePayload("N0pzb2stNDI=C");
        try {
            SessionStore.decodePayload("ab");
        } catch (StringIndexOutOfBoundsException expected) {
            // input too short to slice
        }
        assertEquals("N0pzb2stNDJQOjQ=P", SessionStore.getDecodedPayload());
    }
}
