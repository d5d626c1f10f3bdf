package com.cysavo.smeeth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.cysavo.smeeth.R;
import com.cysavo.smeeth.logic.ApiClient;
import com.cysavo.smeeth.logic.ApiConfig;
import com.cysavo.smeeth.logic.SessionStore;
import com.cysavo.smeeth.logic.xmltool.HLNoScrollViewPager;
import com.cysavo.smeeth.stubserver.StubServer;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The main screen as the login opens it: tabs, start page, start-up dialogs. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty(ApiConfig.CONFIG_URL_PROPERTY, server.getBaseUrl());
        SessionStore.setRoomLabel("");
        SessionStore.setVipLevel("0");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ApiConfig.CONFIG_URL_PROPERTY);
    }

    @Test
    public void fiveTabsWithTheExplorePageFirstAndChoosingATabShowsIt() throws Exception {
        MainScreen.login(server, "912000001");
        HLMainActivity main = MainScreen.openMain(null);

        TabLayout tabs = main.findViewById(R.id.main_tab);
        HLNoScrollViewPager pager = main.findViewById(R.id.main_viewpager);
        assertEquals(5, tabs.getTabCount());
        assertEquals(3, pager.getCurrentItem());
        tabs.getTabAt(0).select();
        MainScreen.settle(300);
        assertEquals(0, pager.getCurrentItem());
        Fragment page = main.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page.getClass().getName(), page instanceof com.cysavo.smeeth.ui.dynamic.DynamicListFragment
                || main.getSupportFragmentManager().getFragments().size() > 1);
    }
}
